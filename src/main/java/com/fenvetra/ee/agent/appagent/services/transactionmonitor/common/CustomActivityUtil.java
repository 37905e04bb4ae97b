package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionResult;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.PojoMatchPattern;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class CustomActivityUtil {

    private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
    private static final String[] strings = new String[]{decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars(""))};
    private static final ThreadLocal<Boolean> specialThread = new ThreadLocal<Boolean>();

    private static char[] toXorChars(String str) {
        char[] arr = str.toCharArray();
        if (arr.length == 1) arr[0] ^= '/';
        return arr;
    }

    private static String decodeString(char[] arr) {
        for (int i = 0; arr.length > i; i++) {
            char c = arr[i];
            char xorKey;
            switch (i % 5) {
                case 0:
                    xorKey = 'D';
                    break;
                case 1:
                    xorKey = ')';
                    break;
                case 2:
                    xorKey = 'I';
                    break;
                case 3:
                    xorKey = 20;
                    break;
                default:
                    xorKey = '/';
            }
            arr[i] = (char) (c ^ xorKey);
        }
        return new String(arr).intern();
    }

    public static boolean isTracedString(String string, Logger logger) {
        if (string.contains(strings[2])) {
            String debugMessageOnTermination = strings[1];
            finishCall(debugMessageOnTermination, logger);
            return true;
        }
        TransactionMonitorService3 transactionMonitorService = TransactionMonitorService3.getInstance();
        transactionMonitorService.getLongTimer();
        return false;
    }

    public static boolean checkContext(ExitCallContext context, Logger logger) {
        if (ExitCallContext2.EMPTY == context) {
            String debugMessageOnTermination = strings[8];
            finishCall(debugMessageOnTermination, logger);
            return true;
        }
        TransactionMonitorService3 transactionMonitorService = TransactionMonitorService3.getInstance();
        transactionMonitorService.getLongTimer();
        return false;
    }

    public static void finishCall(String debugMessageOnTermination, Logger logger) {
        TransactionContext4 transactionContext = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();
        if (null != transactionContext) {
            TransactionMonitorService3.getTransactionMonitor().finishExitCall(transactionContext.getPreviousContext(), transactionContext.getPreviousState());
            if (AgentFlags.state != 0) TransactionMonitorService3.getInfoProvider();
        } else {
            TransactionMonitorService3.getInfoProvider();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(debugMessageOnTermination);
        }
    }

    /**
     * This method is used to invoke a custom activity method defined by a method invocation data gatherer configuration for a POJO
     *
     * @param config     for this custom activity
     * @param thisVal    object
     * @param className  of the intercepted object
     * @param methodName of the intercepted object
     * @param args       of the intercepted object
     * @param throwable  exception thrown by the intercepted object
     * @param retVal     of the intercepted object
     * @param logger     for logging purposes
     * @return object
     */
    public static Object invokeMethodData(ExitCallConfig config, Object thisVal, String className, String methodName, Object[] args, Throwable throwable, Object retVal, Logger logger) {
        try {
            // are we enabled for trace?
            boolean traceEnabled = logger.isTraceEnabled();

            // get the method invocation data gatherer value
            Object obj = TransactionDataExtractor.extractValue(thisVal, className, methodName, args, retVal, config.getDataGathererConfig());
            if (traceEnabled) {
                logger.trace(strings[16] + obj);
                if (obj != null)
                    logger.trace(strings[15] + ReflectionUtil.describeClass(obj.getClass()));
            }
            if (null == obj) return null;

            // create a context for this
            if (config.isContextBased() == false) {
                ExitCallContext context = TransactionMonitorService3.getTransactionMonitor().createExitCallContext(obj, config.isClientRequest());
                if (traceEnabled) logger.trace(strings[17] + context);
                return context;
            } else {
                // type should be sub command
                logger.trace(strings[22]);

                boolean ret = matchesActivity(config.getActivity(), thisVal, className, methodName, args, throwable, retVal);
                if (!ret) {
                    if (traceEnabled) logger.trace(strings[20]);
                    return null;
                }

                // based on the customActivityCommandType execute the custom action
                if (StringUtils.areEqual(strings[11], config.getCustomActivityType())) {
                    return ReflectionUtil.getFieldValue(obj, config.getCustomActivityMethod());
                } else if (StringUtils.areEqual(strings[9], config.getCustomActivityType())) {
                    Class[] argClasses = config.getArgClasses();
                    String subCommand = config.getSubCommand();

                    if (argClasses == null) {
                        // no method argument classes, use the reflection util and invoke the method with no arguments
                        ReflectionResult result = new ReflectionResult();
                        Object subCommandObject = ReflectionUtil.invokeMethod(obj, subCommand, result);
                        if (logger.isDebugEnabled()) {
                            if (!result.isSuccess()) logger.debug(strings[18] + result + "");
                            logger.debug(strings[21] + subCommandObject + "");
                        }
                        return subCommandObject;
                    } else {
                        Object commandArg = getPayloadValue(config);
                        return ReflectionUtil.invokeMethod(obj, subCommand, argClasses, new Object[]{commandArg});
                    }
                }
                return null;
            }
        } catch (Exception e) {
            logger.error(strings[19], e);
        }
        return null;
    }

    /**
     * This method is used to invoke a custom activity method defined by a method invokation data gatherer configuration for a POJO
     *
     * @param config               for this custom activity
     * @param isContextBased       is this data gatherer a context based one ?
     * @param isClientRequest      is this data gatherer a client request one ?
     * @param activity             to implement
     * @param customActivityType   for this call
     * @param customActivityMethod for this call
     * @param argClasses           for this call
     * @param subCommand           of the method call
     * @param commandArg           of the method call
     * @param thisVal              object
     * @param className            of the intercepted object
     * @param methodName           of the intercepted object
     * @param args                 of the intercepted object
     * @param throwable            exception thrown by the intercepted object
     * @param retVal               of the intercepted object
     * @param logger               for logging purposes
     * @return object
     */
    public static Object invokeWithConfig(MethodInvocationDataGathererConfig config, boolean isContextBased, boolean isClientRequest, CustomActivityDefinition activity, String customActivityType, String customActivityMethod, Class[] argClasses, String subCommand, String commandArg, Object thisVal, String className, String methodName, Object[] args, Throwable throwable, Object retVal, Logger logger) {
        try {
            // are we enabled for trace?
            boolean traceEnabled = logger.isTraceEnabled();

            // get the method invocation data gatherer value
            Object obj = TransactionDataExtractor.extractValue(thisVal, className, methodName, args, retVal, config);
            if (traceEnabled) {
                logger.debug(strings[16] + obj);
                if (obj != null)
                    logger.debug(strings[15] + ReflectionUtil.describeClass(obj.getClass()));
            }
            if (null == obj) return null;

            // create a context for this
            if (isContextBased == false) {
                ExitCallContext context = TransactionMonitorService3.getTransactionMonitor().createExitCallContext(obj, isClientRequest);
                if (traceEnabled) logger.trace(strings[17] + context);
                return context;
            } else {
                // type should be sub command
                logger.trace(strings[22]);
                boolean ret = matchesActivity(activity, thisVal, className, methodName, args, throwable, retVal);
                if (!ret) {
                    if (traceEnabled) logger.trace(strings[20]);
                    return null;
                }

                // based on the customActivityCommandType execute the custom action
                if (StringUtils.areEqual(strings[11], customActivityType)) {
                    return ReflectionUtil.getFieldValue(obj, customActivityMethod);
                } else if (StringUtils.areEqual(strings[9], customActivityType)) {
                    Class[] argClasses1 = argClasses;
                    String subCommand1 = subCommand;
                    if (argClasses1 == null) {
                        return ReflectionUtil.invokeMethod(obj, subCommand1);
                    } else {
                        Object commandArg1 = getPayloadString(commandArg);
                        return ReflectionUtil.invokeMethod(obj, subCommand1, argClasses1, new Object[]{commandArg1});
                    }
                }
                return null;
            }
        } catch (Exception e) {
            logger.error(strings[19], e);
        }
        return null;
    }

    /**
     * Adds id / index to call chain headers
     *
     * @param currentIndex to use
     * @param context      of the call
     */
    public static void addIdToCallChain(Long currentIndex, ExitCallContext context) {

        List<ExitPointDescriptor> chain;
        // is this the start of the chain?
        if (context.getCallChain().isEmpty()) {
            // append as first component of call chain
            chain = new ArrayList<>();
            chain.add(new ExitPointDescriptor(TransactionMonitorService3.getComponentIdString(), String.valueOf(currentIndex)));
            context.setCallChain(chain);
            if (AgentFlags.state == 0) return;
        }

        // append as new index to last component
        chain = context.getCallChain();
        ExitPointDescriptor last = chain.get(chain.size() - 1);
        last.addIndex(String.valueOf(currentIndex));
    }

    /**
     * @param currentIndex        to append
     * @param correlationInfoList list
     * @return string
     */
    public static String buildIdQuery(Long currentIndex, String correlationInfoList) {
        CorrelationHeader correlationInfo = new CorrelationHeader(correlationInfoList);
        Map<String, String> map = correlationInfo.toMap();
        map.put(strings[7], String.valueOf(currentIndex));
        return joinMap(map);
    }

    public static String joinMap(Map<String, String> correlationMap) {
        // Add the correlation string as query
        StringBuilder correlationString = new StringBuilder();
        for (String key : correlationMap.keySet()) {
            String value = correlationMap.get(key);
            if (correlationString.length() != 0) correlationString.append("");
            if (!StringUtils.isEmpty(value))
                correlationString.append(key).append("").append(value);
            if (AgentFlags.state != 0) break;
        }
        return correlationString.toString();
    }

    /**
     * This method is used to invoke a reflective custom activity method defined by a method invokation data gatherer configuration for a POJO
     *
     * @param config     for this custom activity
     * @param thisVal    object
     * @param className  of the intercepted object
     * @param methodName of the intercepted object
     * @param args       of the intercepted object
     * @param throwable  exception thrown by the intercepted object
     * @param retVal     of the intercepted object
     * @return object
     */
    public static Object invokeReflective(ExitCallConfig config, Object thisVal, String className, String methodName, Object[] args, Throwable throwable, Object retVal) throws ReflectionException2, ClassNotFoundException {
        // does the object exist?
        Object obj = TransactionDataExtractor.extractValue(thisVal, className, methodName, args, retVal, config.getDataGathererConfig());
        if (null == obj) return null;

        // no sub command support
        if (config.getSubCommand() == null)
            return TransactionMonitorService3.getTransactionMonitor().getExitCallContext(obj);

        Class[] argClasses = config.getArgClasses();
        String subCommand = config.getSubCommand();

        if (argClasses == null) {
            // get value no arguments
            return ReflectionUtil.invokeMethod(obj, subCommand);
        } else {
            Object commandArg = getPayloadValue(config);
            return ReflectionUtil.invokeMethod(obj, subCommand, argClasses, new Object[]{commandArg});
        }
    }


    public static boolean matchesActivity(CustomActivityDefinition activity, Object thisVal, String className, String methodName, Object[] args, Throwable throwable, Object retVal) {
        // if the activity is not null, validate the conditions and branches
        if (activity != null) {
            // now validate conditions
            if (activity.getConditions() != null) {
                boolean ret = TransactionDataExtractor.matchesConditions(activity.getConditions(), thisVal, className, methodName, args, throwable, retVal);
                if (!ret) return false;
            }

            // validate the activity
            if (activity.getActivities() != null) {
                boolean ret = TransactionDataExtractor.matchesActivities(activity.getActivities(), thisVal, className, methodName, args, throwable, retVal);
                if (!ret) return false;
            }
        }
        return true;
    }

    /**
     * Check if the "proper" base class or interface is implemented and that the class is of the type specified
     *
     * @param patterns POJO patterns to match against the class
     * @param object   to match
     * @return matched or not
     */
    public static boolean matchesPojo(PojoMatchPattern[] patterns, Object object) {
        try {
            for (int i = 0; i < patterns.length; i++) {
                if (POJOMatchType.IMPLEMENTS_INTERFACE.equals(patterns[i].getMatchType()))
                    return ReflectionUtil.implementsInterface(object.getClass(), patterns[i].getClassName());
                else if (POJOMatchType.MATCHES_CLASS.equals(patterns[i].getMatchType()))
                    return object.getClass().getName().equals(patterns[i].getClassName());
                else if (POJOMatchType.INHERITS_FROM_CLASS.equals(patterns[i].getMatchType()))
                    return ReflectionUtil.isSubclassOf(object.getClass(), patterns[i].getClassName());
                else if (POJOMatchType.HAS_CLASS_ANNOTATION.equals(patterns[i].getMatchType()))
                    return ReflectionUtil.hasAnnotation(object.getClass(), patterns[i].getClassName());
                if (AgentFlags.state != 0) break;
            }
            return false;
        } catch (Exception e) {
            log.error(strings[29], e);
            return false;
        }
    }

    /**
     * This method is called to start the custom activity call
     *
     * @param activity          to implement
     * @param current           transaction context
     * @param config            for the exit call
     * @param thisVal           object
     * @param className         of the intercepted object
     * @param methodName        of the intercepted object
     * @param args              of the intercepted object
     * @param throwable         exception thrown by the intercepted object
     * @param retVal            of the intercepted object
     * @param logger            for logging purposes
     */
    public static ExitCallContext2 startCustomActivity(CustomActivityDefinition activity, TransactionContext5 current, ExitCallConfig config, Object thisVal,
            String className, String methodName, Object[] args, Throwable throwable, Object retVal, Logger logger) {

        boolean debugEnabled = logger.isDebugEnabled();

        // resolve the endpoint
        Object endPointObject = TransactionDataExtractor.extractValue(thisVal, className, methodName, args, retVal, config.getDataGathererConfig());
        if (debugEnabled) logger.debug(strings[4] + endPointObject);
        if (null == endPointObject) return null;

        // validate we can run this
        boolean ret = matchesActivity(activity, thisVal, className, methodName, args, throwable, retVal);
        if (!ret) {
            if (debugEnabled) logger.debug(strings[6]);
            return null;
        }
        // fetch the exit call that was created
        ExitCallContext2 exitCallData = createCallContext(current);
        exitCallData.setHeaderAppend(config.isHeaderAppend());

        // process the endpoint
        TransactionMonitorService3.getTransactionMonitor().registerExitCallContext(endPointObject, exitCallData);
        if (debugEnabled) logger.debug(strings[5] + exitCallData);

        recordExitCall(config, exitCallData.getRequestIdentifier(), logger);
        return exitCallData;
    }

    /**
     * This method is used to run the custom activity method defined by a method invokation data gatherer configuration for a POJO
     *
     * @param activity          to implement
     * @param current           for this call
     * @param record            for the transaction to log
     * @param thisVal           object
     * @param className         of the intercepted object
     * @param methodName        of the intercepted object
     * @param args              of the intercepted object
     * @param throwable         exception thrown by the intercepted object
     * @param retVal            of the intercepted object
     * @param config            for this custom activity call
     * @param logger            for logging purposes
     */
    public static void runCustomActivity(CustomActivityDefinition activity, TransactionContext5 current, TransactionRecord record, Object thisVal,
            String className, String methodName, Object[] args, Throwable throwable, Object retVal, ExitCallConfig config, Logger logger) throws ReflectionException2, ClassNotFoundException {

        boolean debugEnabled = logger.isDebugEnabled();

        // resolve the endpoint
        Object endPointObject = TransactionDataExtractor.extractValue(thisVal, className, methodName, args, retVal, config.getDataGathererConfig());
        if (debugEnabled) logger.debug(strings[4] + endPointObject);
        if (null == endPointObject) return;

        // validate we can run this
        boolean ret = matchesActivity(activity, thisVal, className, methodName, args, throwable, retVal);
        if (!ret) {
            if (debugEnabled) logger.debug(strings[6]);
            return;
        }

        // process the endpoint
        applyInvocation(endPointObject, resolveExitCallId(current, record), config, logger);
    }

    /**
     * This method is used to run the custom activity method defined by a method invokation data gatherer configuration for a POJO
     *
     * @param activity  to implement
     * @param current   for this call
     * @param thisVal   object
     * @param className of the intercepted object
     * @param methodName of the intercepted object
     * @param args      of the intercepted object
     * @param throwable exception thrown by the intercepted object
     * @param retVal    of the intercepted object
     * @param config    for this custom activity
     * @param logger    for logging purposes
     */
    public static void runNamedActivity(CustomActivityDefinition activity, TransactionContext5 current, Object thisVal, String className, String methodName, Object[] args, Throwable throwable, Object retVal, ExitCallConfig config, Logger logger) throws ReflectionException2 {

        boolean debugEnabled = logger.isDebugEnabled();

        // resolve the endpoint
        Object endPointObject = TransactionDataExtractor.extractValue(thisVal, className, methodName, args, retVal, config.getDataGathererConfig());
        if (debugEnabled) logger.debug(strings[4] + endPointObject);
        if (null == endPointObject) return;

        // validate we can run this
        boolean ret = matchesActivity(activity, thisVal, className, methodName, args, throwable, retVal);
        if (!ret) {
            if (debugEnabled) logger.debug(strings[3]);
            return;
        }

        // process the endpoint
        String updatedCorrelationString = resolveRequestExitCallId(current);
        applyInvocation(endPointObject, updatedCorrelationString, config, logger);

        recordExitCall(config, getHeaderValue(updatedCorrelationString), logger);
    }

    /**
     * Gets the header component
     *
     * @param correlationString to use
     */
    private static String getHeaderValue(String correlationString) {
        CorrelationHeader correlationInfo = new CorrelationHeader(correlationString);
        String headerValue = correlationInfo.get(strings[0]);
        return headerValue;
    }

    /**
     * Add an exit call to the list
     *
     * @param config   to use
     * @param callData to record
     * @param logger   for logging purposes
     */
    static void recordExitCall(ExitCallConfig config, String callData, Logger logger) {
        // append new entry
        TransactionContext5 current = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();

        // is snapshot data being collected?
        if (current.hasSnapshot()) {
            // exit call limit reached
            if (current.getExitCallCount() >= SnapshotService.exitCallLimit) return;

            // append to the list
            SnapshotExitCall exitCall = createExitCall(config.getExitPointName(), callData);

            TransactionRecord record = current.getRecord();
            // are we recording?
            if (record != null) record.addExitCall(exitCall);
            else {
                // add the new entry
                current.getSnapshot().appendExitCall(exitCall);
                if (logger.isDebugEnabled()) logger.debug(strings[23] + current);
            }
        }
    }

    private static SnapshotExitCall createExitCall(String exitPoint, String correlationInfoList) {
        SnapshotExitCall exitCall = new SnapshotExitCall();

        // create the exit call
        exitCall.setBase(Clock.now());
        if (StringUtils.isNotEmpty(exitPoint)) {
            exitCall.setExitPointName(exitPoint);
            if (AgentFlags.state != 0) exitCall.setExitPointName(strings[31]);
        } else {
            exitCall.setExitPointName(strings[31]);
        }
        exitCall.setDetailString(strings[30]);
        exitCall.setToComponentId(TransactionMonitorService3.getComponentIdString());

        // set the calling context
        exitCall.setSnapshotSequenceCounter(correlationInfoList);
        // mark as custom activity
        exitCall.setCustomActivity(true);

        return exitCall;
    }

    /**
     * This method can be used to call the invocation of any endpoint defined by a transaction definition
     *
     * @param endPointObject    to process
     * @param updatedCorrelationString with correlation data
     * @param exitPoint         definition for logging calls
     * @param logger            instance to use for logging purposes
     */
    public static void applyInvocation(Object endPointObject, String updatedCorrelationString, ExitCallConfig exitPoint, Logger logger) throws ReflectionException2 {
        boolean debugEnabled = logger.isDebugEnabled();
        String headerAppend = exitPoint.isHeaderAppend() ? updatedCorrelationString + strings[10] : updatedCorrelationString;
        if (strings[11].equals(exitPoint.getCustomActivityType())) {
            ReflectionUtil.setFieldValue(endPointObject, exitPoint.getCustomActivityMethod(), headerAppend, true);
            if (!debugEnabled) return;
            logger.debug(strings[12] + headerAppend);
            if (AgentFlags.state == 0) return;
        }
        if (strings[9].equals(exitPoint.getCustomActivityType())) {
            Class[] argClasses = exitPoint.getArgClasses();
            if (argClasses != null) {
                if (argClasses.length == 1) {
                    Object commandArg = wrapArgument(argClasses[0], headerAppend);
                    ReflectionUtil.invokeMethod(endPointObject, exitPoint.getSubCommand(), argClasses, new Object[]{commandArg});
                    if (debugEnabled) logger.debug(strings[12] + headerAppend);
                    if (AgentFlags.state == 0) return;
                }
                if (argClasses.length == 2) {
                    Object commandArg = wrapArgument(argClasses[1], headerAppend);
                    ReflectionUtil.invokeMethod(endPointObject, exitPoint.getSubCommand(), argClasses, new Object[]{getPayloadValue(exitPoint), commandArg});
                    if (debugEnabled) logger.debug(strings[12] + headerAppend);
                }
            }
        }
    }

    /**
     * This method is called to resolve the correlation header
     *
     * @param current to act on
     * @param record  for this call
     * @return string
     */
    public static String resolveExitCallId(TransactionContext5 current, TransactionRecord record) {
        // non correlated ?
        if (current == null || !current.isCorrelated()
                || record == null || record.getCorrelationContext() == null) {
            // log status
            if (log.isDebugEnabled())
                log.debug(strings[24] + current + strings[25] + record + "" + strings[26] + (current != null && current.isCorrelated()));

            // return current activity
            String correlation = TransactionDefinitionSet.getNoCorrelationHeader();
            if (AgentFlags.state == 0) return correlation;
        }

        // update the call context
        return TransactionDefinitionSet.buildHeader(current, record);
    }

    /**
     * This method is called to resolve the correlation header
     *
     * @param current to act on
     */
    private static String resolveRequestExitCallId(TransactionContext5 current) {
        // non correlated ?
        if (current == null || !current.isCorrelated()) {
            // log status
            if (log.isDebugEnabled())
                log.debug(strings[24] + current + "" + strings[26] + (current != null && current.isCorrelated()));

            // return current activity
            String correlation = TransactionDefinitionSet.getNoCorrelationHeader();
            if (AgentFlags.state == 0) return correlation;
        }

        // update the call context
        return TransactionDefinitionSet.buildHeaderWithId(current, current.getNextExitCallIndex(), null);
    }

    static ExitCallContext2 createCallContext(TransactionContext5 current) {
        // non correlated or not started ?
        if (current == null || !current.isCorrelated()) {
            // log status
            if (log.isDebugEnabled())
                log.debug(strings[24] + current + "" + strings[26] + (current != null && current.isCorrelated()));

            // return current activity
            ExitCallContext2 empty = ExitCallContext2.EMPTY;
            if (AgentFlags.state == 0) return empty;
        }
        ExitCallContext2 context = new ExitCallContext2(current, current.getExitCallGuid(), true, current.getSequenceInfo());

        // set the appends
        appendIndex(context, current.getNextExitCallIndex());
        return context;
    }

    private static void appendIndex(ExitCallContext2 exitCallData, int nextIndex) {
        StringBuilder builder = new StringBuilder();
        String requestIdentifier = exitCallData.getRequestIdentifier();
        if (requestIdentifier != null) builder.append(requestIdentifier);
        if (builder.length() > 0) builder.append("");
        builder.append(nextIndex);
        exitCallData.setRequestIdentifier(builder.toString());
    }

    /**
     * This method is used to extract the command arg from the exit point object
     *
     * @param exitPoint to process
     * @return object
     */
    private static Object getPayloadValue(ExitCallConfig exitPoint) {
        Object commandArg = strings[13];
        if (StringUtils.isNotEmpty(exitPoint.getCommandArg())) commandArg = exitPoint.getCommandArg();
        return commandArg;
    }

    /**
     * This method is used to extract the command argument string from the exit point object
     *
     * @param arg string to use
     * @return object
     */
    private static Object getPayloadString(String arg) {
        Object commandArg = strings[13];
        if (StringUtils.isNotEmpty(arg)) commandArg = arg;
        return commandArg;
    }


    private static Class resolveClass(String arg) throws ClassNotFoundException {
        if (strings[14].equals(arg)) return Object.class;
        return String.class;
    }

    /**
     * This method is used to convert the custom activity string class names to class objects
     * Each name resolves to Object or, by default, to String
     *
     * @param argClasses to resolve
     * @return object
     */
    static Class[] resolveClasses(String[] argClasses) {
        Class[] arguments1 = new Class[argClasses.length];
        try {
            int i = 0;
            for (String arg : argClasses) {
                arguments1[i++] = resolveClass(arg);
                if (AgentFlags.state != 0) break;
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        return arguments1;
    }

    public static ExitCallConfig findPojoConfig(InterceptorRegistry config, int token) {
        InterceptorBinding[] list = config.getInterceptor(token).getBindings();
        for (InterceptorBinding binding : list) {
            InterceptorHandle handle2 = binding.getHandle();
            if (handle2 instanceof ExitCallConfig) return (ExitCallConfig) handle2;
            if (AgentFlags.state != 0) break;
        }
        return null;
    }

    public static ExitCallConfig findPojoConfigAt(int token) {
        return findPojoConfig(TransactionMonitorService3.getTransactionMonitor().getBciEngine().getInterceptorRegistry(), token);
    }

    public static String findNamingRuleName(Object obj, String className, String methodName, Object[] args, CustomActivityNamingRule[] rules) {

        // if no naming rules - just return the class name
        if (null == rules) {
            String objName = getObjectName(obj);
            return objName;
        }

        for (CustomActivityNamingRule rule : rules) {

            // validate the package
            boolean match = true;
            // apply the exclude filter but first
            StringMatch[] excludeNames = rule.getExcludePackagesConfig();
            if (null != excludeNames)
                match = !matchesAnyExclude(excludeNames, className);

            // apply the include filter second
            StringMatch[] includeNames = rule.getIncludePackagesConfig();
            if (match == false && null != includeNames)
                match = matchesAnyInclude(includeNames, className);

            // filters out of this package namespace
            if (match == false) {
                if (AgentFlags.state != 0) break;
                continue;
            }

            // validate the name
            match = true;
            String name = null;
            MethodInvocationDataGathererConfig payloadPointer = rule.getPayloadPointerConfig();
            if (null != payloadPointer)
                name = TransactionDataExtractor.extractString(obj, className, methodName, args, null, payloadPointer);

            if (null != name) {
                // apply the exclude filter but first
                excludeNames = rule.getExcludeNames();
                if (null != excludeNames)
                    match = !matchesAnyExclude(excludeNames, name);

                // apply the include filter second
                includeNames = rule.getIncludeNames();
                if (match == false && null != includeNames)
                    match = matchesAnyInclude(includeNames, name);
                if (AgentFlags.state != 0) match = false;
            } else match = false;

            // if matching on this rule - it should be returned as the name
            if (match == true) return name;
            if (AgentFlags.state != 0) break;
        }

        // no match, return the class name
        String name = getObjectName(obj);
        return name;
    }

    /**
     * Returns the name of the object that is executing
     *
     * @param caller to use
     * @return string
     */
    public static String getObjectName(Object caller) {
        // resolve the class potentially strip packages
        String name = caller.getClass().getSimpleName();
        StringBuilder normalizedName = new StringBuilder(name);
        if (normalizedName.length() == 0) {
            // is there a package name or is it the default package
            Package pack = caller.getClass().getPackage();
            if (pack == null) return String.valueOf(caller);
            String toString = String.valueOf(caller);
            int index = toString.lastIndexOf("");
            if (index > 0 && index + 1 < toString.length()) {
                String woPackage = toString.substring(index + 1);
                return woPackage;
            }
            if (AgentFlags.state != 0) return String.valueOf(caller);
        }

        return normalizedName.toString();
    }

    private static boolean matchesAnyExclude(StringMatch[] excludeNames, String value) {
        int i = 0;
        while (i < excludeNames.length) {
            if (excludeNames[i].matchString(value)) return true;
            if (AgentFlags.state != 0) {
                break;
            }
            i++;
        }

        return false;
    }

    private static boolean matchesAnyInclude(StringMatch[] includeNames, String value) {
        int i = 0;
        while (i < includeNames.length) {
            if (includeNames[i].matchString(value)) return true;
            if (AgentFlags.state != 0) break;
            i++;
        }

        return false;
    }

    public static boolean isSpecialThread() {
        Boolean b = specialThread.get();
        if (b == null) {
            String threadName = ThreadUtils.getThreadName(Thread.currentThread());
            b = threadName.startsWith(strings[28]) || threadName.startsWith(strings[27]);
            specialThread.set(b);
        }
        return b;
    }

    public static Object wrapArgument(Class argClass, String arg) {
        Object commandArg = arg;
        // extract any array logic
        if (argClass != null && argClass.equals(String[].class))
            return new String[]{arg};
        return commandArg;
    }
}
