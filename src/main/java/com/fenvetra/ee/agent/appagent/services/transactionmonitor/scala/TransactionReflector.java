/*
 * Static helpers that walk Scala-side transaction objects by reflection, using field and class
 * names decoded into strings at class init, and turn them into agent values. Most reads follow
 * anObject, then field strings[1] (the exit call), then field strings[0] (the exit point) or
 * strings[4] (the exit call type). Key lookups search the collection in field strings[9] with a
 * KeyMatcher and read the value field strings[22]. Some readers fall back to defaults: strings[14]
 * or strings[16], -1 or 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetail;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Static reflective accessors used by the Scala instrumentation. */
public class TransactionReflector {

    private static final Logger log;

    private static final String className;

    /**
     * This is the key that readIntField looks up through readFieldByName.
     */
    public static final String fieldName;

    private static final String keyName;

    private static final String[] strings;

    public static final ExitCallCollector passThrough;

    /**
     * It is built from strings[11], the same key that applyField passes to invokeLoader, so
     * readFieldMatch finds exactly the entries applyField adds.
     */
    private static final KeyMatcher keyMatcher;

    static {
        className = xorDecode(toCharsXor(""));
        fieldName = xorDecode(toCharsXor(""));
        keyName = xorDecode(toCharsXor(""));
        strings = new String[] { xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor("")), xorDecode(toCharsXor(""))};
        log = Logger.getLogger(xorDecode(toCharsXor("")));
        passThrough = new BaseExitCallCollector();
        // This must follow the strings assignment because it reads strings[11].
        keyMatcher = new KeyMatcher(strings[11]);
    }

    private static final ValueExtractor<Object, String> nameReader = new StringFieldReader();

    private static final ValueExtractor<Object, RequestDetail> requestReader = new RequestDetailExtractor();

    /**
     * Appends one entry with key strings[11] and value key to the collection in field strings[9],
     * but only if readFieldMatch finds none. Repeated calls therefore keep the first value. Any
     * Throwable is logged rather than thrown.
     */
    protected static void applyField(Logger log, Object t, String key) {
        try {
            Object map = ReflectionUtil.getFieldValue(log, t, strings[9]);
            String existing = readFieldMatch(log, t);
            if (existing != null) {
                log.debug(strings[13]);
                return;
            }
            ScalaCollections.append(log, map, invokeLoader(key, strings[11]));
        } catch (Throwable e) {
            log.error(strings[12], e);
        }
    }

    /**
     * The class named by className is loaded through the thread context loader without
     * initializing it, then built with a two-String constructor as (fieldName, key). Here
     * fieldName is the parameter, which shadows the static field.
     */
    protected static Object invokeLoader(String key, String fieldName) throws ClassNotFoundException, ReflectionException2 {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> aClass = Class.forName(className, false, loader);
        Object field = ReflectionUtil.newInstance(aClass, ReflectionConstants.TWO_STRING_PARAMS, new Object[] { fieldName, key });
        return field;
    }

    /**
     * Reads anObject.strings[1].strings[3]. String.valueOf turns a null field value into "null".
     */
    protected static String readNestedString(Logger log, Object t) {
        Object exitCall = ReflectionUtil.getFieldValue(log, t, strings[1]);
        return String.valueOf(ReflectionUtil.getFieldValue(log, exitCall, strings[3]));
    }

    protected static String readString(Logger log, Object anObject) {
        return String.valueOf(ReflectionUtil.getFieldValue(log, anObject, strings[1]));
    }

    /**
     * Builds HttpExitCallInfo from the exit call. The description falls back to strings[14] when
     * empty. The identifier is strings[14] plus the exit point name, id and exitCall.toString(),
     * so name "X" with id 3 gives strings[14] + "X3" + exitCall. A null exit point is only logged
     * at debug before the name and id are read.
     */
    public static HttpExitCallInfo buildInfo(Logger log, Object anObject) {
        int counter = AgentFlags.counter;
        Object exitCall = ReflectionUtil.getFieldValue(log, anObject, strings[1]);
        String description = readStringField(log, exitCall, strings[5]);
        if (StringUtils.isEmpty(description)) {
            description = strings[14];
        }
        Object exitPoint = ReflectionUtil.getFieldValue(log, exitCall, strings[0]);
        if (exitPoint == null) {
            log.debug(strings[2]);
        }
        String exitPointName = readClassName(log, exitPoint);
        int exitPointId = readInteger(log, exitPoint);
        String identifier = strings[14] + exitPointName + "" + exitPointId + exitCall.toString();
        Object exitCallType = ReflectionUtil.getFieldValue(log, exitCall, strings[4]);
        HttpExitCallInfo info = new HttpExitCallInfo(description, exitPointName, exitPointId, identifier, String.valueOf(exitCallType));
        // AgentFlags.flag is flipped only when AgentFlags.counter was non-zero on entry.
        if (counter != 0)
            AgentFlags.flag = !AgentFlags.flag;
        return info;
    }

    /**
     * Follows the same path as buildInfo but returns only the exit point's class name, or
     * strings[16] when it cannot be read.
     */
    protected static String readName(Logger log, Object anObject) {
        Object exitCall = ReflectionUtil.getFieldValue(log, anObject, strings[1]);
        Object exitPoint = ReflectionUtil.getFieldValue(log, exitCall, strings[0]);
        if (exitPoint == null) {
            log.debug(strings[2]);
        }
        return readClassName(log, exitPoint);
    }

    /**
     * Returns the exit point id read by readInteger, which is -1 when missing.
     */
    protected static int readId(Logger log, Object anObject) {
        Object exitCall = ReflectionUtil.getFieldValue(log, anObject, strings[1]);
        Object exitPoint = ReflectionUtil.getFieldValue(log, exitCall, strings[0]);
        if (exitPoint == null) {
            log.debug(strings[2]);
        }
        return readInteger(log, exitPoint);
    }

    /**
     * Parses the value stored under key fieldName, with 0 passed as the fallback; for example,
     * "42" gives 42.
     */
    protected static int readIntField(Logger log, Object anObject) {
        String string = readFieldByName(log, anObject, fieldName);
        return StringUtils.parseInt(string, 0);
    }

    protected static String readValue(Logger log, Object anObject) {
        Object exitCall = ReflectionUtil.getFieldValue(log, anObject, strings[1]);
        return String.valueOf(ReflectionUtil.getFieldValue(log, exitCall, strings[4]));
    }

    /**
     * Invokes method strings[25] with the single String argument methodName on the exit call type
     * and converts the result to String[]. A non-suppressed reflection failure is logged and
     * returns null. A suppressed one continues with a null result into toArray.
     */
    protected static String[] invokeStringArray(Logger log, Object anObject, String methodName) {
        Object exitCall = ReflectionUtil.getFieldValue(log, anObject, strings[1]);
        Object exitCallType = ReflectionUtil.getFieldValue(log, exitCall, strings[4]);
        Class<?>[] argTypes = ReflectionConstants.STRING_PARAM_TYPES;
        Object[] args = { methodName };
        Object result = null;
        try {
            result = ReflectionUtil.invokeMethod(exitCallType, strings[25], argTypes, args);
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                log.error(strings[26], e);
                return null;
            }
        }
        return ScalaCollections.toArray(log, result, String.class);
    }

    /**
     * Copies the label array from field strings[8] of the exit call type into a new HashSet, so
     * duplicate labels collapse. AgentFlags.counter is incremented only when AgentFlags.flag is
     * set.
     */
    protected static Set<String> readSet(Logger log, Object anObject) {
        int counter = AgentFlags.counter;
        Object exitCall = ReflectionUtil.getFieldValue(log, anObject, strings[1]);
        Object exitCallType = ReflectionUtil.getFieldValue(log, exitCall, strings[4]);
        Object labelSet = ReflectionUtil.getFieldValue(log, exitCallType, strings[8]);
        Object labelArray = ReflectiveArrayAccessor.getFieldArray(log, labelSet, String.class);
        @SuppressWarnings("unchecked")
        List<String> lba = Arrays.asList((String[]) labelArray);
        HashSet<String> newSet = new HashSet<String>(lba);
        if (AgentFlags.flag) {
            counter++;
            AgentFlags.counter = counter;
        }
        return newSet;
    }

    /**
     * Reads exitPoint.strings[15].strings[18]. If either step yields null, a debug message is
     * logged and strings[16] is returned.
     */
    private static String readClassName(Logger log, Object exitPoint) {
        Object classType = ReflectionUtil.getFieldValue(log, exitPoint, strings[15]);
        if (classType == null) {
            log.debug(strings[19]);
            return strings[16];
        }
        String className = (String) ReflectionUtil.getFieldValue(log, classType, strings[18]);
        if (className == null) {
            log.debug(strings[17]);
            return strings[16];
        }
        return className;
    }

    /**
     * Returns -1 when the id field is null. Otherwise the field must hold an Integer, or the cast
     * fails.
     */
    private static int readInteger(Logger log, Object exitPoint) {
        Object id = ReflectionUtil.getFieldValue(log, exitPoint, strings[20]);
        if (id == null) {
            log.debug(strings[21]);
            return -1;
        }
        return (Integer) id;
    }

    public static String readDescription(Logger log, Object anObject) {
        Object exitCall = ReflectionUtil.getFieldValue(log, anObject, strings[1]);
        return readStringField(log, exitCall, strings[5]);
    }

    /**
     * Unlike firstArg, this does not check length, so args must have at least two elements.
     */
    protected static Object readArgField(Logger log, Object[] args) {
        Object param = args[1];
        return ReflectionUtil.getFieldValue(log, param, strings[24]);
    }

    /**
     * Returns null, with a debug message, for a null or empty args array.
     */
    protected static Object firstArg(Logger log, Object[] args) {
        if (args != null && args.length >= 1) {
            return args[0];
        }
        log.debug(strings[10]);
        return null;
    }

    protected static String readFieldMatch(Logger log, Object anObject) {
        return readMatchingValue(log, anObject, keyMatcher);
    }

    /**
     * A new KeyMatcher is made per call, unlike readFieldMatch, which reuses the shared one.
     */
    protected static String readFieldByName(Logger log, Object anObject, String k) {
        return readMatchingValue(log, anObject, new KeyMatcher(k));
    }

    /**
     * Maps each element of the strings[9] collection through StringFieldReader, which gives null
     * for elements of the wrong type.
     */
    protected static List<String> readStringList(Logger log, Object anObject) {
        Object callData = ReflectionUtil.getFieldValue(log, anObject, strings[9]);
        return ScalaCollections.mapToList(log, callData, nameReader);
    }

    /**
     * Maps each element of the collection in field strings[6] to a RequestDetail through
     * RequestDetailExtractor.
     */
    protected static List<RequestDetail> readRequests(Logger log, Object anObject) {
        Object callData = ReflectionUtil.getFieldValue(log, anObject, strings[6]);
        return ScalaCollections.mapToList(log, callData, requestReader);
    }

    /**
     * Takes the first element of the strings[9] collection that the matcher accepts and returns
     * its strings[22] field. It returns null, with the matcher logged at debug, when nothing
     * matches.
     */
    private static String readMatchingValue(Logger log, Object anObject, KeyMatcher m) {
        Object callData = ReflectionUtil.getFieldValue(log, anObject, strings[9]);
        Object found = ScalaCollections.findFirst(log, callData, m);
        if (found == null) {
            if (log.isDebugEnabled()) {
                log.debug(strings[23] + m);
            }
            return null;
        }
        return readStringField(log, found, strings[22]);
    }

    protected static String readToken(Logger log, Object anObject) {
        return String.valueOf(ReflectionUtil.getFieldValue(log, anObject, strings[7]));
    }

    /**
     * The cast requires the field to hold a String or null; any other type throws
     * ClassCastException.
     */
    private static String readStringField(Logger log, Object t, String fname) {
        return (String) ReflectionUtil.getFieldValue(log, t, fname);
    }

    /**
     * This is package-private so that StringFieldReader can log through the same logger.
     */
    static Logger getLogger() {
        return log;
    }

    static String readFieldValue(Logger log, Object keyVal, String s) {
        return readStringField(log, keyVal, s);
    }

    /**
     * Keys by index mod 5 are 13, 42, 39, 63, and 53 for the default case. The array is decoded in
     * place and interned.
     */
    private static String xorDecode(char[] chars) {
        int i = 0, len = chars.length;
        while (i < len) {
            char c = chars[i];
            char k = 53;
            switch(i % 5) {
              case 0:
                k = 13;
                break;
              case 1:
                k = 42;
                break;
              case 2:
                k = 39;
                break;
              case 3:
                k = 63;
                break;
            }
            chars[i++] = (char) (c ^ k);
        }
        return new String(chars).intern();
    }

    /**
     * Only a one-char input is pre-XORed with 53 before xorDecode applies the index-0 key 13;
     * longer inputs are returned unchanged.
     */
    private static char[] toCharsXor(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ '\065');
        }
        return c;
    }
}
