package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomActivityUtil;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class CorrelationUtils {
    private final static Logger logger = Logger.getLogger(decode(""));
    public final static String correlationHeader = decode("");

    /**
     * This Thread local is used to cache whether we're dealing with a background thread or not
     */
    private final static ThreadLocal<Boolean> asyncThreadFlag = new ThreadLocal<Boolean>();

    private final static String[] messages = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};

    /**
     * Sets the correlation id for the given <i>correlationFieldDefinition</i> on object <i>object</i>.
     *
     * @param object The object for which to set the field.
     * @param correlationFieldDefinition
     *               The definition of the method or field through which the correlation is set.
     *
     * @param correlationString The correlation id to be set.
     *
     * @param businessDataString
     *               The Business data that is to be set on the field as well.
     *
     *
     * @throws Exception In case a field needs to be set but couldn't be found.
     */
    public static void applyCorrelation(Object object, CorrelationFieldDefinition correlationFieldDefinition, String correlationString, String businessDataString) throws Exception {
        int branchFlag = AgentFlags.branchFlag ? 1 : 0;
        if(logger.isDebugEnabled()) {
            logger.debug(messages[10] + correlationFieldDefinition.getCorrelationIdType());
        }
            /*
            Set the appropriate method if present
             */
        if (StringUtils.isNotEmpty(correlationFieldDefinition.getMethodName())) {
            Class serviceCorrelationIdType = correlationFieldDefinition.getCorrelationIdType();

            do {
                if (serviceCorrelationIdType == null) {
                    // no correlation id parameter: pass only the business object
                    Class businessObjectType = correlationFieldDefinition.getBusinessObjectType();
                    Object businessObject = CustomActivityUtil.wrapArgument(businessObjectType, businessDataString);
                    ReflectionUtil.invokeMethod(object,
                            correlationFieldDefinition.getMethodName(),
                            new Class[]{
                                    businessObjectType},
                            new Object[]{
                                    businessObject});

                    if (branchFlag == 0)
                        break;
                }


                Class businessObjectType = correlationFieldDefinition.getBusinessObjectType();
                Object businessObject = CustomActivityUtil.wrapArgument(businessObjectType, businessDataString);
                ReflectionUtil.invokeMethod(object,
                        correlationFieldDefinition.getMethodName(),
                        new Class[]{
                                serviceCorrelationIdType,
                                businessObjectType},
                        new Object[]{
                                correlationString,
                                businessObject});

                if (logger.isDebugEnabled()) {
                    logger.debug(messages[9] + correlationFieldDefinition.getMethodName());
                }
            } while(false);
            if (branchFlag == 0)
                return;
        }
            /*
            Otherwise set the business data on the named field
             */
        if (StringUtils.isNotEmpty(correlationFieldDefinition.getFieldName())) {
            ReflectionUtil.setFieldValue(object,
                    correlationFieldDefinition.getFieldName(),
                    businessDataString,
                    true);

            if (logger.isDebugEnabled()) {
                logger.debug(messages[11] + correlationFieldDefinition.getFieldName());
            }
        }
    }

    /**
     * Reads the correlation from the given object <i>co</i> using the correlation method (with a call argument
     * if a parameter type is specified) or the correlation field.
     *
     * @param co           The object from which the correlation id has to be read.
     * @param correlationFieldDefinition
     *                     The field or method definition from and how to read the correlation id.
     * @return The correlation id. or null if nothing could be read. (e.g. the method could not be
     *         found or the field could not be accessed.)
     */
    @SuppressWarnings("unchecked")
    public static String readCorrelation(Object co, CorrelationFieldDefinition correlationFieldDefinition) throws Exception {
        String correlationString = null;
        if (StringUtils.isNotEmpty(correlationFieldDefinition.getMethodName())) {
            Class typeScabc = correlationFieldDefinition.getCorrelationIdType();
            if (typeScabc == null) {
                try {
                    Object correlationObject = ReflectionUtil.invokeMethod(co, correlationFieldDefinition.getMethodName());

                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[5] + correlationFieldDefinition.getMethodName() + messages[3] + correlationObject);
                    }
                    if (correlationObject != null) {
                        correlationString = correlationObject.toString();
                    }
                }
                catch (Exception e) {
                    logger.error(messages[4] + e);
                    logger.debug(e);
                }
            } else {
                String parameter = messages[7];
                if (StringUtils.isNotEmpty(correlationFieldDefinition.getParameterValue())) {
                    parameter = correlationFieldDefinition.getParameterValue();
                }

                try {
                    Object correlationObject = ReflectionUtil.invokeMethod(co, correlationFieldDefinition.getMethodName(), new Class[] {typeScabc}, new Object[] {parameter});
                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[6] + correlationFieldDefinition.getMethodName() + messages[0] + typeScabc + messages[1] + parameter + messages[3] + correlationObject);
                    }
                    if (correlationObject != null) {
                        correlationString = correlationObject.toString();
                    }
                } catch (Exception e) {
                    logger.error(messages[4] + e);
                    logger.debug(e);
                }
            }
        } else if (StringUtils.isNotEmpty(correlationFieldDefinition.getFieldName())) {
            try {
                String businessDataValue = (String) ReflectionUtil.getFieldValue(co, correlationFieldDefinition.getFieldName());
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[8] + correlationFieldDefinition.getFieldName() + messages[3] + businessDataValue);
                }
                return businessDataValue;
            } catch (Exception e) {
                logger.error(messages[2] + correlationFieldDefinition.getFieldName(), e);
                return null;
            }
        }
        return correlationString;
    }

    public static String invokeStringMethod(Object co, Class typeScabc, String methodName, String arg) throws Exception {
        Object correlationObject = ReflectionUtil.invokeMethod(co, methodName, new Class[]{typeScabc}, new Object[]{arg});
        if(correlationObject != null)
            return correlationObject.toString();
        return null;
    }

    /**
     * Returns true if the running thread is a background thread, judged by the prefix of its name.
     * The result is cached per thread.
     */
    public static boolean isAsyncThread() {
        Boolean isAsyncThread = asyncThreadFlag.get();
        if (isAsyncThread == null) {
            boolean isAThread;
            isAThread = Thread.currentThread().getName().startsWith(messages[13]) || Thread.currentThread().getName().startsWith(messages[12]);
            isAsyncThread = new Boolean(isAThread);
            asyncThreadFlag.set(isAsyncThread);
        }
        return isAsyncThread.booleanValue();
    }

    /** Custom correlation continues transactions: it is off while transactions are not tracked. */
    public static boolean isCorrelationDisabled() {
        return !TransactionMonitorService3.isTrackingEnabled();
    }

    /** The correlation a custom correlation point read (CustomCorrelationInterceptor), as text. */
    public static String toTransactionName(Object value, TrackedMethodContext.CorrelationConfig config) {
        return String.valueOf(value);
    }

    // Restores a string constant stored in masked form.
    private static String decode(String s) {
        char[] underlying = s.toCharArray();
        if(underlying.length == 1)
            underlying[0] ^= 36;
        int j = underlying.length;
        for(int k = 0;k < j;k++)
            underlying[k] = (char)(underlying[k] ^ ((k % 5 != 3) ? ((k % 5 != 2) ? ((k % 5 != 1) ? ((k % 5 != 0) ? 36 : 96) : 95) : 27) : 50));
        return (new String(underlying)).intern();
    }

    static {
        String[] encoded = messages;
        for(int i = 0;i < encoded.length;i++)
            encoded[i] = decode(encoded[i]);
    }
}
