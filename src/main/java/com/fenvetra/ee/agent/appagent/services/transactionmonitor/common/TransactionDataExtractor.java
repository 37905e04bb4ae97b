/*
 * Pulls a value out of an intercepted method call, turns it into an object or text, and tests
 * calls against match conditions. gatherObject picks the invoked object, one argument or the
 * return value, according to the config's gatherer type. transform or transformSafely then reads a
 * field, runs a getter chain, takes the class name, passes the object through, or gives a
 * user-defined name. The extractString and extractValue overloads chain gathering and
 * transforming, and matchesConditions feeds extractString results into StringMatch checks. A
 * ReflectionResult supplied by the caller is only marked failed, with a message, on a gather or
 * transform error, and matchesConditions reads it after each extraction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ExtractionException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionResult;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import org.apache.log4j.Logger;

/**
 * TransactionDataExtractor - Contains the delegate methods for extracting data defined in a method invocation data
 * gatherer configuration
 */
public class TransactionDataExtractor
{
    /**
     * These message and type-name constants are built once at class load, and the code below picks
     * them by fixed index, so the order of entries must not change.
     */
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    /**
     * log carries warnings, errors and the match debug output, while traceLog carries the
     * type-check tracing in extractValueOfType.
     */
    private static final Logger log = Logger.getLogger(decode(prepare("")));
    private static final Logger traceLog = Logger.getLogger(decode(prepare("")));

    /**
     * This is the shortest text overload: there is no result holder, and Boolean results are
     * converted as they are.
     */
    public static String extractString(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       Object returnValue, MethodInvocationDataGathererConfig config)
    {
        return TransactionDataExtractor.extractString(invokedObject, className, methodName, paramValues, returnValue,
                config, (ReflectionResult) null, false);
    }

    public static String extractString(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, Object returnValue, MethodInvocationDataGathererConfig config, boolean defaultBooleansAsEmpty)
    {
        return TransactionDataExtractor.extractString(invokedObject, className, methodName, paramValues, returnValue,
                config, (ReflectionResult) null, defaultBooleansAsEmpty);
    }

    public static String extractString(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, Object returnValue, MethodInvocationDataGathererConfig config, ReflectionResult destReflectionResult)
    {
        return TransactionDataExtractor.extractString(invokedObject, className, methodName, paramValues, returnValue,
                config, destReflectionResult, false);
    }

    /**
     * Gathers the raw object, transforms it, then converts it to text. A null gathered object
     * returns null without any transform, but a failed field read or getter chain returns the
     * empty string from transform instead of null. destReflectionResult is only written on
     * failure, so a caller that needs a reliable flag must set it to success first, as
     * matchesConditions does.
     */
    public static String extractString(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, Object returnValue, MethodInvocationDataGathererConfig config, ReflectionResult destReflectionResult, boolean defaultBooleansAsEmpty)
    {
        String extractedData = null;
        Object dataObject = TransactionDataExtractor.gatherObject(invokedObject, className, methodName, paramValues,
                returnValue, config, destReflectionResult);

        if (dataObject != null)
        {
            Object outputObject = TransactionDataExtractor.transform(dataObject, config.getObjectDataTransformer(),
                    destReflectionResult);

            if (defaultBooleansAsEmpty && outputObject instanceof Boolean)
            {
                outputObject = ((Boolean) outputObject).booleanValue() ? "" : "";
            }

            extractedData = TransactionDataExtractor.toText(outputObject);
        }
        return extractedData;
    }

    /**
     * Works like the eight-argument extractString but returns the transformed object without
     * converting it to text; the result is null when nothing was gathered or when the transform
     * itself gives null.
     */
    public static Object extractValue(Object invokedObject, String className, String methodName, Object[] paramValues,
                                      Object returnValue, MethodInvocationDataGathererConfig config, ReflectionResult destReflectionResult)
    {
        Object extractedValue = null;
        Object dataObject = TransactionDataExtractor.gatherObject(invokedObject, className, methodName, paramValues,
                returnValue, config, destReflectionResult);

        if (dataObject != null)
        {
            extractedValue = TransactionDataExtractor.transform(dataObject, config.getObjectDataTransformer(),
                    destReflectionResult);
        }
        return extractedValue;
    }

    /**
     * Strings pass through unchanged, and anything else, null included, is handed to
     * CollectionUtils2.toDisplayString.
     */
    private static String toText(Object obj)
    {
        String text = null;

        if (obj instanceof String)
        {
            text = (String) obj;
        } else
        {
            text = CollectionUtils2.toDisplayString(obj);
        }

        return text;
    }

    /**
     * This is the join-point variant: it reads the call's pieces from the
     * MethodExecutionEnvironment through gatherValue, then transforms with no result holder.
     */
    public static String extractString(MethodExecutionEnvironment currentJoinPoint, MethodInvocationDataGathererConfig config)
    {
        String outputString = null;
        Object outputObject = TransactionDataExtractor.gatherValue(currentJoinPoint, config);

        if (outputObject != null)
        {
            outputString = TransactionDataExtractor.transformToString(outputObject, config.getObjectDataTransformer());
        }

        return outputString;
    }

    /**
     * Passes no expected type, so any gathered object goes on to transformSafely rather than
     * transform.
     */
    public static Object extractValue(Object invokedObject, String className, String methodName, Object[] paramValues,
                                      Object returnValue, MethodInvocationDataGathererConfig config)
    {
        return TransactionDataExtractor.extractValueOfType(invokedObject, className, methodName, paramValues,
                returnValue, config, (String) null);
    }

    /**
     * Unlike extractValue, this uses transformSafely, so a failed field read or getter chain
     * returns the gathered object itself instead of an empty string. When expectedType is given,
     * the class name from ReflectionUtil.getClassName must equal it exactly. For example, a
     * non-null expectedType and an object of another class leave newValue null, and only a debug
     * line is logged.
     */
    public static Object extractValueOfType(Object invokedObject, String className, String methodName,
                                            Object[] paramValues, Object returnValue, MethodInvocationDataGathererConfig config, String expectedType)
    {
        Object newValue = null;
        Object dataObject = TransactionDataExtractor.gatherObject(invokedObject, className, methodName, paramValues, returnValue, config);
        if (traceLog.isTraceEnabled())
        {
            traceLog.trace(STRINGS[27] + dataObject + STRINGS[25] + expectedType);
        }
        if (dataObject != null)
        {
            if (expectedType == null || ReflectionUtil.getClassName(dataObject.getClass()).equals(expectedType))
            {
                newValue = TransactionDataExtractor.transformSafely(dataObject, config.getObjectDataTransformer());
            } else if (expectedType != null && traceLog.isDebugEnabled())
            {
                traceLog.debug(STRINGS[26] + dataObject + STRINGS[24] + expectedType + STRINGS[23] + dataObject.getClass());
            }
        }

        return newValue;
    }

    public static Object gatherObject(Object invokedObject, String className, String methodName, Object[] paramValues,
                                      Object returnValue, MethodInvocationDataGathererConfig config)
    {
        return TransactionDataExtractor.gatherObject(invokedObject, className, methodName, paramValues, returnValue,
                config, null);
    }

    /**
     * Chooses the source by comparing the gatherer type with three constants: invoked object,
     * argument at the config position, or return value. An unrecognised type falls through and
     * returns null with no message. A missing invoked object or an out-of-range position logs a
     * warning with an ExtractionException for the stack trace, marks destReflectionResult failed
     * when one is supplied, and returns null.
     */
    public static Object gatherObject(Object invokedObject, String className, String methodName, Object[] paramValues,
                                      Object returnValue, MethodInvocationDataGathererConfig config,
                                      ReflectionResult destReflectionResult)
    {
        Object outputObject = null;
        String dataGathererType = config.getGathererType();

        if (dataGathererType.equals(STRINGS[4]))
        {
            if (invokedObject == null)
            {
                if (destReflectionResult != null)
                {
                    destReflectionResult.setSuccess(false);
                    destReflectionResult.setMessage(STRINGS[3]);
                }
                // The format fills in class and method name so the warning identifies the
                // intercepted call.
                String message = String.format(STRINGS[1], className, methodName);
                log.warn(message, new ExtractionException(message));
                return null;
            }
            outputObject = invokedObject;
        } else if (dataGathererType.equals(STRINGS[6]))
        {
            int argPosition = config.getPosition();

            // The guard covers a null array and any position at or past the end. For example,
            // position 2 with two arguments fails, because the valid indexes are 0 and 1.
            if (paramValues == null || paramValues.length <= argPosition)
            {
                if (destReflectionResult != null)
                {
                    destReflectionResult.setSuccess(false);
                    destReflectionResult.setMessage(STRINGS[7]);
                }

                // Zero is reported when the array is null so the format call still receives a
                // number.
                int paramValuesLength = paramValues != null ? paramValues.length : 0;
                String message = String.format(STRINGS[5], argPosition, methodName, paramValuesLength);
                log.warn(message, new ExtractionException(message));
                return null;
            }

            outputObject = paramValues[config.getPosition()];
        } else if (dataGathererType.equals(STRINGS[0]))
        {
            if (log.isDebugEnabled())
            {
                log.debug(STRINGS[2] + returnValue);
            }
            // A null return value is passed on as null, and callers then skip the transform step.
            outputObject = returnValue;
        }
        return outputObject;
    }

    /**
     * Unpacks the join point into the explicit-argument gatherObject, with no result holder.
     */
    public static Object gatherValue(MethodExecutionEnvironment currentJoinPoint, MethodInvocationDataGathererConfig config)
    {
        return TransactionDataExtractor.gatherObject(currentJoinPoint.getInvokedObject(),
                currentJoinPoint.getClassName(), currentJoinPoint.getMethodName(),
                currentJoinPoint.getParamValues(), currentJoinPoint.getReturnValue(), config);
    }

    /**
     * There is no result holder here, so failures show up only in the logs and as the empty-string
     * fallback.
     */
    public static String transformToString(Object dataObject, ObjectDataTransformer config)
    {
        return TransactionDataExtractor.toText(TransactionDataExtractor.transform(dataObject, config, null));
    }

    /**
     * Dispatches on the transformer type string. Field and getter-chain failures mark
     * destReflectionResult failed and return the empty string, so a caller that checks only for
     * null cannot tell a failed reflection from an empty value. A ReflectionException2 flagged as
     * suppressed skips the warning, but any other exception is always logged. The class-name,
     * pass-through and user-defined-name types return without reflection, and an unknown type also
     * returns the empty string.
     */
    public static Object transform(Object dataObject, ObjectDataTransformer config, ReflectionResult destReflectionResult)
    {
        if (config.getTransformerType().equals(STRINGS[20]))
        {
            try
            {
                return ReflectionUtil.getFieldValue(dataObject, config.getFieldName());
            } catch (ReflectionException2 te)
            {
                if (destReflectionResult != null)
                {
                    destReflectionResult.setSuccess(false);
                    destReflectionResult.setMessage(STRINGS[19] + config.getFieldName() + "");
                }
                if (!te.isSuppressed())
                {
                    log.warn(STRINGS[17] + config.getFieldName() + "", te);
                }
            } catch (Exception e)
            {
                if (destReflectionResult != null)
                {
                    destReflectionResult.setSuccess(false);
                    destReflectionResult.setMessage(STRINGS[19] + config.getFieldName() + "");
                }
                log.warn(STRINGS[17] + config.getFieldName() + "", e);
            }

            // This is reached only after a caught failure while reading the field.
            return "";
        } else if (config.getTransformerType().equals(STRINGS[13]))
        {
            try
            {
                // The configured getters are applied in order, each to the previous result,
                // starting from the data object.
                return ReflectionUtil.invokeMethodChain(dataObject, config.getObjectStateGetterMethods());
            } catch (ReflectionException2 te)
            {
                if (destReflectionResult != null)
                {
                    destReflectionResult.setSuccess(false);
                    destReflectionResult.setMessage(STRINGS[16]);
                }
                if (!te.isSuppressed())
                {
                    // The warning lists the getter names and describes the object's class, which
                    // helps show why the chain did not resolve.
                    log.warn(STRINGS[14] + CollectionUtils2.toDisplayString(config.getObjectStateGetterMethods()) + STRINGS[11] + STRINGS[12] + ReflectionUtil.describeClass(dataObject.getClass()), te);
                }
            } catch (Exception e)
            {
                if (destReflectionResult != null)
                {
                    destReflectionResult.setSuccess(false);
                    destReflectionResult.setMessage(STRINGS[16]);
                }
                log.warn(STRINGS[14] + CollectionUtils2.toDisplayString(config.getObjectStateGetterMethods()) + STRINGS[11] + STRINGS[12] + ReflectionUtil.describeClass(dataObject.getClass()), e);
            }

            return "";
        } else if (config.getTransformerType().equals(STRINGS[18]))
        {
            return ReflectionUtil.getClassName(dataObject.getClass());
        } else if (config.getTransformerType().equals(STRINGS[10]))
        {
            return dataObject;
        } else if (config.getTransformerType().equals(STRINGS[15]))
        {
            // The user-defined name ignores the data object entirely.
            return config.getUserDefinedName();
        }

        return "";
    }

    /**
     * Uses the same field and getter-chain dispatch as transform, but with no result holder and
     * falling back to the input object on failure. Every other transformer type, including
     * class-name and user-defined-name, also returns the input unchanged, so the result is never
     * the empty-string fallback.
     */
    public static Object transformSafely(Object dataObject, ObjectDataTransformer config)
    {
        if (config.getTransformerType().equals(STRINGS[20]))
        {
            try
            {
                return ReflectionUtil.getFieldValue(dataObject, config.getFieldName());
            } catch (ReflectionException2 te)
            {
                if (!te.isSuppressed())
                {
                    log.warn(STRINGS[17] + config.getFieldName() + "", te);
                }
            } catch (Exception e)
            {
                log.warn(STRINGS[17] + config.getFieldName() + "", e);
            }

            return dataObject;
        } else if (config.getTransformerType().equals(STRINGS[13]))
        {
            try
            {
                return ReflectionUtil.invokeMethodChain(dataObject, config.getObjectStateGetterMethods());
            } catch (ReflectionException2 te)
            {
                if (!te.isSuppressed())
                {
                    log.warn(STRINGS[14] + CollectionUtils2.toDisplayString(config.getObjectStateGetterMethods()) + STRINGS[11] + STRINGS[12] + ReflectionUtil.describeClass(dataObject.getClass()), te);
                }
            } catch (Exception e)
            {
                log.warn(STRINGS[14] + CollectionUtils2.toDisplayString(config.getObjectStateGetterMethods()) + STRINGS[11] + STRINGS[12] + ReflectionUtil.describeClass(dataObject.getClass()), e);
            }

            return dataObject;
        }

        return dataObject;
    }

    /**
     * The thrown exception and return value are read from the join point, so conditions on the
     * return value can match.
     */
    public static boolean matchesDefinition(POJOMethodDefinition methodDef, MethodExecutionEnvironment currentJoinPoint)
    {

        return matchesDefinition(methodDef, currentJoinPoint.getInvokedObject(), currentJoinPoint.getClassName(),
                currentJoinPoint.getMethodName(), currentJoinPoint.getParamValues(), currentJoinPoint
                        .getThrownException(), currentJoinPoint.getReturnValue());
    }

    /**
     * Null is passed for the exception and the return value, so a return-value gatherer yields
     * null and its condition is matched against null text.
     */
    public static boolean matchesDefinition(POJOMethodDefinition methodDef, Object invokedObject, String className,
                                            String methodName, Object[] paramValues)
    {
        return matchesDefinition(methodDef, invokedObject, className, methodName, paramValues, null, null);
    }

    public static boolean matchesDefinition(POJOMethodDefinition methodDef, Object invokedObject, String className,
                                            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue)
    {
        // Null match conditions on the definition count as a match.
        return TransactionDataExtractor.matchesConditions(methodDef.getMatchConditions(), invokedObject,
                className, methodName, paramValues, thrownException, returnValue);

    }

    /**
     * Every condition must pass: each one gathers an object through extractValue, and so
     * transformSafely, then tests it against the condition's type rule. A null gathered object
     * fails. A null or empty array returns true.
     */
    public static boolean matchesActivities(ActivityMatchCondition[] activityMatchConditions, Object invokedObject,
                                            String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue)
    {
        // The flag is read once per call. When it is set, the loop stops after the first passing
        // condition, so later conditions are not checked.
        int flag = AgentFlags.flowFlag ? 1 : 0;

        if (null == activityMatchConditions)
        {
            return true;
        }

        for (ActivityMatchCondition activityMatchCondition : activityMatchConditions)
        {
            Object objectToMatch = TransactionDataExtractor.extractValue(invokedObject, className, methodName,
                    paramValues, returnValue, activityMatchCondition.getGathererConfig());
            if (null == objectToMatch || !matchesActivity(activityMatchCondition, objectToMatch))
            {
                return false;
            }
            if (flag != 0)
            {
                break;
            }
        }
        return true;
    }

    /**
     * Tests one object against one rule: interface implemented, exact class name from getName,
     * subclass, or class annotation. Any other match type returns false. An exception from
     * reflection is logged as an error and gives false, so an error never counts as a match.
     */
    public static boolean matchesActivity(ActivityMatchCondition activityMatchCondition, Object objectToMatch)
    {
        try
        {
            if (POJOMatchType.IMPLEMENTS_INTERFACE.equals(activityMatchCondition.getMatchType()))
            {
                return ReflectionUtil.implementsInterface(objectToMatch.getClass(), activityMatchCondition.getMatchValue());
            } else if (POJOMatchType.MATCHES_CLASS.equals(activityMatchCondition.getMatchType()))
            {
                return objectToMatch.getClass().getName().equals(activityMatchCondition.getMatchValue());
            } else if (POJOMatchType.INHERITS_FROM_CLASS.equals(activityMatchCondition.getMatchType()))
            {
                return ReflectionUtil.isSubclassOf(objectToMatch.getClass(), activityMatchCondition.getMatchValue());
            } else
            {
                return POJOMatchType.HAS_CLASS_ANNOTATION.equals(activityMatchCondition.getMatchType()) && ReflectionUtil.hasAnnotation(objectToMatch.getClass(), activityMatchCondition.getMatchValue());
            }


        } catch (Exception e)
        {
            log.error(STRINGS[22] + activityMatchCondition + STRINGS[21] + objectToMatch + STRINGS[11], e);
        }
        return false;
    }


    /**
     * All conditions must match, and a null array matches. As in matchesActivities,
     * AgentFlags.flowFlag stops the loop after the first passing condition.
     */
    public static boolean matchesConditions(MethodInvocationDataMatchCondition[] matchCondition, Object invokedObject,
                                            String className, String methodName, Object[] paramValues, Throwable thrownException,
                                            Object returnValue)
    {
        int flag = AgentFlags.flowFlag ? 1 : 0;

        if (matchCondition == null)
        {
            return true;
        }

        // One ReflectionResult is shared across all the conditions in this call.
        ReflectionResult rr = new ReflectionResult();

        for (MethodInvocationDataMatchCondition currentCondition : matchCondition)
        {
            StringMatch stringMatch = currentCondition.getMatch();

            MethodInvocationDataGathererConfig dataGathererConfig = currentCondition.getMethodDataGathererConfig();

            // The reset is needed because the extraction path only writes the holder on failure,
            // so each condition must start from success for its own check to mean anything.
            rr.setSuccess(true);

            // A null extracted string, for example from a missing argument, is still passed to
            // matchString, while a reflection failure is caught first through rr.
            String extractedString = TransactionDataExtractor.extractString(invokedObject, className, methodName,
                    paramValues, returnValue, dataGathererConfig, rr);

            if (log.isDebugEnabled())
            {
                log.debug(STRINGS[8] + extractedString + STRINGS[9] + stringMatch + "");
            }

            //
            // If the reflection on object failed or if the text didn't match
            // the defined string match, return false
            //

            if (!rr.isSuccess() || !stringMatch.matchString(extractedString))
            {
                return false;
            }
            if (flag != 0)
            {
                break;
            }
        }

        //
        // unless one of the matches failed, this point will be reached,
        // hence return true.
        //
        return true;
    }

    /**
     * Copies the text into a new char array, which decode then changes in place. A one-character
     * input gets one extra XOR first, on top of decode's key.
     */
    private static char[] prepare(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x76;
        }
        return chars;
    }

    // Reverses the XOR masking applied to the string constants
    private static String decode(char[] chars)
    {
        // The keys repeat every five characters, so characters 0 and 5 share a key; XOR with the
        // same key again restores the text.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal constants share one String instance.
        return new String(chars).intern();
    }
}
