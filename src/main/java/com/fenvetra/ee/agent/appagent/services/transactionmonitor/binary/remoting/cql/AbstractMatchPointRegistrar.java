/*
 * Builds the detail text for a snapshot exit call by inspecting an arbitrary runtime value through
 * reflection. setDetailString hands the value to buildDetail, which asks classifyValue for a kind
 * and then reads a string by the getter call or chain that fits that kind. Collection values are
 * walked item by item. Each item adds its own name/value pair to the caller's list, and the list
 * is capped by SnapshotService.maxStackFrames. All class, method and message strings are computed
 * once in the static initializer through toChars and decode. A per-thread boolean flag is kept
 * alongside for other callers to set and read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * All members shown are static, so the class is used through its static methods rather than
 * through instances.
 */
public abstract class AbstractMatchPointRegistrar {
    public static final String METHOD_NAME_A;
    public static final String NULL_SLOT;
    static final String KEY_NAME_C;
    private static final String KEY_NAME_D;
    static final String[] KEY_NAMES_E;
    static final String FIELD_NAME_F;
    static final String FIELD_NAME_G;
    static final String FIELD_NAME_H;
    static final String FIELD_NAME_I;
    static final String[] FIELD_NAMES_J;
    static final String FIELD_NAME_K;
    static final String FIELD_NAME_L;
    static final String MARKER_CLASS_NAME;
    static final String TYPE_NAME_N;
    static final String TYPE_NAME_O;
    static final String FIELD_NAME_P;
    static final String FIELD_NAME_Q;
    static final String[] METHOD_NAMES_R;
    static final String TYPE_NAME_S;
    static final String FIELD_NAME_T;
    static final String FIELD_NAME_U;
    static final String FIELD_NAME_V;
    static final String[] FIELD_NAMES_W;
    static final String SPECIAL_CLASS_NAME;
    static final String FIELD_NAME_Y;
    static final String FIELD_NAME_Z;
    static final String FIELD_NAME_A2;
    static final String FIELD_NAME_B2;
    static final String GETTER_TYPE_NAME;
    static final String FIELD_NAME_D2;
    static final String WRAPPER_TYPE_NAME;
    static final String COLLECTION_TYPE_NAME;
    static final String MAP_TYPE_NAME;
    static final String FIELD_NAME_H2;
    static final String FIELD_NAME_I2;
    static final String FIELD_NAME_J2;
    static final String FIELD_NAME_K2;
    static final String FIELD_NAME_L2;
    static final String FIELD_NAME_M2;
    static final String FIELD_NAME_N2;
    static final String FIELD_NAME_O2;
    static final String FIELD_NAME_P2;
    static final String FIELD_NAME_Q2;
    static final String FIELD_NAME_R2;
    static final String FIELD_NAME_S2;
    public static final String FIELD_NAME_T2;
    static final String FIELD_NAME_U2;
    static final String FIELD_NAME_V2;
    static final String FIELD_NAME_W2;
    static final String FIELD_NAME_X2;
    static final String FIELD_NAME_Y2;
    static final String FIELD_NAME_Z2;
    static final String FIELD_NAME_AB;
    static final String FIELD_NAME_BB;
    static final String FIELD_NAME_CB;
    static final String[] FIELD_NAMES_DB;
    /**
     * Getter chain that readStringField walks from the given object to reach a String.
     */
    static final String[] STRING_GETTER_PATH;
    static final String FIELD_NAME_FB;
    static final String FIELD_NAME_GB;
    static final String FIELD_NAME_HB;
    static final String FIELD_NAME_IB;
    public static final String FIELD_NAME_JB;
    public static final String FIELD_NAME_KB;
    public static final String FIELD_NAME_LB;
    public static final String FIELD_NAME_MB;
    public static final String FIELD_NAME_NB;
    static final String HOLDER_CLASS_NAME;
    private static final int KIND_GETTER = 0;
    private static final int KIND_WRAPPER = 1;
    private static final int KIND_STRING = 2;
    private static final int KIND_COLLECTION = 3;
    private static final int KIND_MAP = 4;
    private static final String STRING_GETTER_NAME;
    /**
     * Chain used for kind 0 values; its last step is the same getter name used directly for kind 1
     * values.
     */
    private static final String[] DETAIL_GETTER_PATH;
    private static final String COLLECTION_GETTER_NAME;
    /**
     * Chain applied to the separate aData argument, not to the value itself, when the value is
     * kind 4.
     */
    private static final String[] DATA_GETTER_PATH;
    public static final String FIELD_NAME_YB;
    public static final String FIELD_NAME_ZB;
    /**
     * Returned by buildDetail for collections in place of a single detail, because each item has
     * already added its own pair.
     */
    private static final String EMPTY_RESULT;
    private static final Logger LOG;
    /**
     * Holds one Boolean per thread, so enableFlag on one thread leaves every other thread's value
     * unchanged.
     */
    private static final ThreadLocal<Boolean> SUPPRESS_FLAG;
    static final int SEED = -1091568946;
    /**
     * Index roles, as used below: 7 is readStringField's fallback result, 6 and 0 are error
     * prefixes, 1 is the debug text, 5 and 4 wrap the size limit, 2 prefixes an unknown class
     * name, and 3 names each added pair.
     */
    private static final String[] MESSAGES;

    static {
        // Filled slot by slot and assigned to MESSAGES only once all eight entries are set.
        String[] messages = new String[8];
        FIELD_NAME_JB = decode(toChars(""));
        FIELD_NAME_L = decode(toChars(""));
        MAP_TYPE_NAME = decode(toChars(""));
        FIELD_NAME_V = decode(toChars(""));
        FIELD_NAME_HB = decode(toChars(""));
        FIELD_NAME_U = decode(toChars(""));
        COLLECTION_GETTER_NAME = decode(toChars(""));
        TYPE_NAME_O = decode(toChars(""));
        FIELD_NAME_H2 = decode(toChars(""));
        FIELD_NAME_Z2 = decode(toChars(""));
        FIELD_NAME_MB = decode(toChars(""));
        TYPE_NAME_S = decode(toChars(""));
        TYPE_NAME_N = decode(toChars(""));
        FIELD_NAME_NB = decode(toChars(""));
        FIELD_NAME_GB = decode(toChars(""));
        GETTER_TYPE_NAME = decode(toChars(""));
        FIELD_NAME_Z = decode(toChars(""));
        MARKER_CLASS_NAME = decode(toChars(""));
        FIELD_NAME_J2 = decode(toChars(""));
        FIELD_NAME_CB = decode(toChars(""));
        FIELD_NAME_T2 = decode(toChars(""));
        FIELD_NAME_X2 = decode(toChars(""));
        FIELD_NAME_K = decode(toChars(""));
        FIELD_NAME_S2 = decode(toChars(""));
        SPECIAL_CLASS_NAME = decode(toChars(""));
        FIELD_NAME_K2 = decode(toChars(""));
        STRING_GETTER_NAME = decode(toChars(""));
        FIELD_NAME_A2 = decode(toChars(""));
        FIELD_NAME_LB = decode(toChars(""));
        FIELD_NAME_N2 = decode(toChars(""));
        FIELD_NAME_G = decode(toChars(""));
        FIELD_NAME_IB = decode(toChars(""));
        FIELD_NAME_Y = decode(toChars(""));
        FIELD_NAME_M2 = decode(toChars(""));
        FIELD_NAME_YB = decode(toChars(""));
        FIELD_NAME_U2 = decode(toChars(""));
        FIELD_NAME_P = decode(toChars(""));
        FIELD_NAME_F = decode(toChars(""));
        FIELD_NAME_O2 = decode(toChars(""));
        METHOD_NAME_A = decode(toChars(""));
        FIELD_NAME_Y2 = decode(toChars(""));
        FIELD_NAME_H = decode(toChars(""));
        FIELD_NAME_D2 = decode(toChars(""));
        FIELD_NAME_R2 = decode(toChars(""));
        FIELD_NAME_L2 = decode(toChars(""));
        FIELD_NAME_V2 = decode(toChars(""));
        FIELD_NAME_BB = decode(toChars(""));
        WRAPPER_TYPE_NAME = decode(toChars(""));
        FIELD_NAME_W2 = decode(toChars(""));
        FIELD_NAME_B2 = decode(toChars(""));
        KEY_NAME_C = decode(toChars(""));
        FIELD_NAME_AB = decode(toChars(""));
        FIELD_NAME_KB = decode(toChars(""));
        FIELD_NAME_T = decode(toChars(""));
        FIELD_NAME_I2 = decode(toChars(""));
        FIELD_NAME_FB = decode(toChars(""));
        KEY_NAME_D = decode(toChars(""));
        FIELD_NAME_P2 = decode(toChars(""));
        FIELD_NAME_Q = decode(toChars(""));
        HOLDER_CLASS_NAME = decode(toChars(""));
        FIELD_NAME_Q2 = decode(toChars(""));
        COLLECTION_TYPE_NAME = decode(toChars(""));
        EMPTY_RESULT = decode(toChars(""));
        FIELD_NAME_I = decode(toChars(""));
        FIELD_NAME_ZB = decode(toChars(""));
        messages[0] = decode(toChars(""));
        messages[1] = decode(toChars(""));
        messages[2] = decode(toChars(""));
        messages[3] = decode(toChars(""));
        messages[4] = decode(toChars(""));
        messages[5] = decode(toChars(""));
        messages[6] = decode(toChars(""));
        messages[7] = decode(toChars(""));
        MESSAGES = messages;
        NULL_SLOT = null;
        // These arrays read constants assigned above, so they must stay after those assignments;
        // moving them earlier would store null elements, for example a null second step in
        // DETAIL_GETTER_PATH.
        KEY_NAMES_E = new String[] { KEY_NAME_C, KEY_NAME_D };
        FIELD_NAMES_J = new String[] { FIELD_NAME_F, FIELD_NAME_G, FIELD_NAME_H };
        METHOD_NAMES_R = new String[] { decode(toChars("")) };
        FIELD_NAMES_W = new String[] { FIELD_NAME_V };
        FIELD_NAMES_DB = new String[] { FIELD_NAME_AB };
        STRING_GETTER_PATH = new String[] { decode(toChars("")), decode(toChars("")),
                decode(toChars("")) };
        DETAIL_GETTER_PATH = new String[] { decode(toChars("")), STRING_GETTER_NAME };
        DATA_GETTER_PATH = new String[] { decode(toChars("")) };
        LOG = Logger.getLogger(decode(toChars("")));
        SUPPRESS_FLAG = new FlagThreadLocal();
    }

    /**
     * Affects only the calling thread's copy of the flag.
     */
    static void enableFlag() {
        SUPPRESS_FLAG.set(Boolean.TRUE);
    }

    static void disableFlag() {
        SUPPRESS_FLAG.set(Boolean.FALSE);
    }

    static boolean isFlagSet() {
        // Unboxes the current thread's value, so it depends on FlagThreadLocal supplying a
        // non-null initial value.
        return SUPPRESS_FLAG.get().booleanValue();
    }

    public static boolean isSpecialType(Object obj) {
        // Compares the exact runtime class name, so a subclass of either named class does not
        // match; a null obj throws NullPointerException.
        return (obj.getClass().getName().equals(SPECIAL_CLASS_NAME)) || (obj.getClass().getName().equals(MARKER_CLASS_NAME));
    }

    public static String readStringField(Object obj, Logger log) {
        // Starts with a fallback so that a failed reflective chain still returns a usable string.
        String result = MESSAGES[7];
        try {
            // A result that is not a String throws ClassCastException, which this catch does not
            // handle; a null result passes the cast and is returned.
            result = (String) ReflectionUtil.invokeMethodChain(obj, STRING_GETTER_PATH);
        } catch (ReflectionException2 re) {
            // Suppressed exceptions are dropped silently; otherwise an error line goes to the
            // caller's logger and the stack trace goes only at debug level.
            if (!re.isSuppressed()) {
                log.error(MESSAGES[6] + re);
                log.debug(MESSAGES[1], re);
            }
        }
        return result;
    }

    private static String buildDetail(Object thisObj, Object aData, ArrayList<NameValuePair> extraData) {
        String detailString = null;
        // The limit counts pairs already in extraData, including those added by earlier recursive
        // calls for collection items.
        int maxSize = SnapshotService.maxStackFrames;
        // For example, with a limit of 20 and 20 pairs already present, this returns the limit
        // message and adds nothing more.
        if (extraData.size() >= maxSize) {
            return MESSAGES[5] + maxSize + MESSAGES[4];
        }
        try {
            int rk = classifyValue(thisObj);
            switch (rk) {
                case 1:
                    detailString = (String) ReflectionUtil.invokeMethod(thisObj, STRING_GETTER_NAME);
                    break;
                case 2:
                    detailString = (String) thisObj;
                    break;
                case 3:
                    // Anything other than a Collection, including null, is skipped, and the method
                    // still returns EMPTY_RESULT.
                    Object result = ReflectionUtil.invokeMethod(thisObj, COLLECTION_GETTER_NAME);
                    if ((result instanceof Collection)) {
                        for (Iterator iterator = ((Collection) result).iterator(); iterator.hasNext();) {
                            Object item = iterator.next();
                            // Each item is classified again, so nested collections recurse
                            // further; the size guard above stops growth once the list is full.
                            buildDetail(item, aData, extraData);
                            // When the control flag is on, only the first item is processed.
                            if (AgentFlags.controlFlag) {
                                break;
                            }
                        }
                    }
                    return EMPTY_RESULT;
                case 4:
                    // With a null aData, detailString stays null and no pair is added for a kind 4
                    // value.
                    if (aData != null) {
                        // String.valueOf turns a null chain result into the text "null" rather
                        // than skipping the pair.
                        detailString = String.valueOf(ReflectionUtil.invokeMethodChain(aData, DATA_GETTER_PATH));
                    }
                    break;
                case 0:
                    detailString = (String) ReflectionUtil.invokeMethodChain(thisObj, DETAIL_GETTER_PATH);
                    break;
                default:
                    // Reached for kind -1, so unrecognised values still record their class name.
                    detailString = MESSAGES[2] + thisObj.getClass().getName();
                    break;
            }
        } catch (ReflectionException2 re) {
            // On a reflection failure, detailString is still null here, because each assignment
            // happens only after its call returns.
            if (!re.isSuppressed()) {
                LOG.error(MESSAGES[0] + re);
                LOG.debug(MESSAGES[1], re);
            }
        }
        // Only non-null details become pairs, so failures and kind 4 values with a null aData
        // leave extraData unchanged.
        if (detailString != null) {
            extraData.add(new NameValuePair(MESSAGES[3], detailString));
        }
        return detailString;
    }

    public static void setDetailString(Object thisObj, Object aData, ArrayList<NameValuePair> extraData, SnapshotExitCall exit) {
        // details may be null after a failure, or EMPTY_RESULT for a collection, and either is
        // passed to exit as it is.
        String details = buildDetail(thisObj, aData, extraData);
        exit.setDetailString(details);
    }

    // Returns 0 for getter types, 1 for wrapper types, 2 for strings, 3 for collections, 4 for maps, -1 otherwise.
    private static int classifyValue(Object rv) {
        // With the control flag off, the first match in this order wins; with it on, every test
        // runs and the last match wins. For example, a class that passes both the wrapper and the
        // collection tests yields 1 with the flag off and 3 with it on.
        int retVal = -1;
        Class<?> rc = rv.getClass();
        if (rc.equals(String.class)) {
            retVal = 2;
            if (!AgentFlags.controlFlag) {
                return retVal;
            }
        }
        if (ReflectionUtil.isAssignableTo(rc, WRAPPER_TYPE_NAME)) {
            retVal = 1;
            if (!AgentFlags.controlFlag) {
                return retVal;
            }
        }
        // Exact class-name test, unlike the isAssignableTo checks on either side of it.
        if (rv.getClass().getName().equals(HOLDER_CLASS_NAME)) {
            retVal = 1;
            if (!AgentFlags.controlFlag) {
                return retVal;
            }
        }
        if (ReflectionUtil.isAssignableTo(rc, GETTER_TYPE_NAME)) {
            retVal = 0;
            if (!AgentFlags.controlFlag) {
                return retVal;
            }
        }
        if (ReflectionUtil.isAssignableTo(rc, COLLECTION_TYPE_NAME)) {
            retVal = 3;
            if (!AgentFlags.controlFlag) {
                return retVal;
            }
        }
        // Only reached with the flag off when no earlier test matched.
        if ((rv != null) && (rv.getClass().getName().equals(MAP_TYPE_NAME))) {
            retVal = 4;
        }
        return retVal;
    }

    private static char[] toChars(String str) {
        char[] p = str.toCharArray();
        // Only one-character inputs get this extra XOR with 'W'; longer inputs pass through
        // unchanged and are handled by decode alone.
        if (p.length == 1) {
            p[0] = ((char) (p[0] ^ 'W'));
        }
        return p;
    }

    // Reverses the XOR obfuscation of the constant strings.
    private static String decode(char[] p) {
        // n serves first as the loop bound and then as the XOR key for the current index.
        int i = 0;
        int n = p.length;
        while (n > i) {
            char c = p[i];
            // Keys repeat every five positions as 30, 87, 97, 33, 87; for example, index 7 gives 7
            // % 5 = 2, so key 97.
            switch (i % 5) {
            case 0:
                n = 30;
                break;
            case 1:
                n = 87;
                break;
            case 2:
                n = 97;
                break;
            case 3:
                n = 33;
                break;
            default:
                n = 87;
            }
            // Changes the array in place, so the char[] passed in is altered.
            p[i] = ((char) (c ^ n));
            i++;
            // Restores the loop bound after n was used as the key; without this the loop would
            // compare against the key value and stop or run on at the wrong length.
            n = p.length;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(p).intern();
    }
}
