/*
 * Static facade that routes JDBC statement events to one swappable JdbcDelegate: SQL text,
 * parameters, enter, exit, error, and thread attach and detach. It also keeps two per-connection
 * caches, one for tags and one for labels. resolveTag first reads a tag by reflection through a
 * fixed chain of fields on known types, and falls back to the delegate's SQL text. A single
 * failure of that chain sets disabled and stops further reflection. The delegate starts as
 * DefaultJdbcDelegate and is replaced through switchImplementation, useWrapperMode, useDefaultMode
 * or setDelegate; the two mode switches carry over the current delegate's thread-local cache.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.sql.Connection;
import java.util.Map;

public class JdbcTransactionContext {

    private static final Logger log;
    /**
     * Connection-to-tag cache built by CacheBuilder; only clearAll empties it.
     */
    private static final Map<Connection,String> connectionTags;
    /**
     * Separate label cache, where a stored emptyLabelMarker separates a label set to null from one
     * never set.
     */
    private static final Map<Connection,String> connectionLabels;

    private static final String wrapperTypeName;
    private static final String targetTypeName;
    private static final String wrappedFieldName;
    private static final String innerFieldName;
    private static final String valueFieldName;
    private static final String emptyLabelMarker;

    /**
     * Volatile, so a delegate swapped in by one thread is seen by threads dispatching events. Each
     * dispatch method reads it once per call without locking.
     */
    private static volatile JdbcDelegate delegate;
    // set once reading the tag through reflection has failed
    private static volatile boolean disabled;
    private static final String[] decodedStrings = new String[16];

    static {
        // These fixed type and field names steer resolveFromField, readTagFromWrapper and
        // readTagFromTarget; decodedStrings holds fragments of log messages.
        wrapperTypeName = decodeString(toXorChars(""));
        targetTypeName = decodeString(toXorChars(""));
        emptyLabelMarker = decodeString(toXorChars(""));
        wrappedFieldName = decodeString(toXorChars(""));
        innerFieldName = decodeString(toXorChars(""));
        valueFieldName = decodeString(toXorChars(""));
        decodedStrings[0] = decodeString(toXorChars(""));
        decodedStrings[1] = decodeString(toXorChars(""));
        decodedStrings[2] = decodeString(toXorChars(""));
        decodedStrings[3] = decodeString(toXorChars(""));
        decodedStrings[4] = decodeString(toXorChars(""));
        decodedStrings[5] = decodeString(toXorChars(""));
        decodedStrings[6] = decodeString(toXorChars(""));
        decodedStrings[7] = decodeString(toXorChars(""));
        decodedStrings[8] = decodeString(toXorChars(""));
        decodedStrings[9] = decodeString(toXorChars(""));
        decodedStrings[10] = decodeString(toXorChars(""));
        decodedStrings[11] = decodeString(toXorChars(""));
        decodedStrings[12] = decodeString(toXorChars(""));
        decodedStrings[13] = decodeString(toXorChars(""));
        decodedStrings[14] = decodeString(toXorChars(""));
        decodedStrings[15] = decodeString(toXorChars(""));
        log = Logger.getLogger(decodeString(toXorChars("")));
        connectionTags = (new CacheBuilder()).withGroup(decodeString(toXorChars(""))).withName(decodeString(toXorChars(""))).build();
        connectionLabels = (new CacheBuilder()).withGroup(decodeString(toXorChars(""))).withName(decodeString(toXorChars(""))).build();
        // Initial delegate, kept until a mode switch or switchImplementation replaces it.
        delegate = new DefaultJdbcDelegate();
        log.info(decodeString(toXorChars("")));
    }

    public static void dispatchEvent(Object target, String value, boolean flag) {
        delegate.trackName(target, value, flag);
    }

    public static void dispatchFlag(Object target, boolean flag) {
        delegate.untrack(target, flag);
    }

    public static void dispatchIndexed(Object target, Integer index, Object value) {
        delegate.setParameter(target, index, value);
    }

    public static void dispatch(Object target, String value) {
        delegate.setSql(target, value);
    }

    public static void onEnter(Object target) {
        delegate.clear(target);
    }

    public static void onExit(Object target) {
        delegate.reset(target);
    }

    public static void onError(Object target) {
        delegate.remove(target);
    }

    public static String resolveTag(Object target, String typeName) {
        // A non-null tag from reflection wins. The delegate's SQL text is used only when
        // reflection yields null, is disabled, or typeName is neither of the two known names.
        String tag = resolveFromField(target, typeName);
        if (tag == null) {
            tag = delegate.getSqlText(target);
        }

        return tag;
    }

    public static Object[] getArguments(Object target) {
        return delegate.getParameters(target);
    }

    public static StatementStats getContext(Object target) {
        return delegate.getState(target);
    }

    public static String getConnectionTag(Connection connection) {
        return connectionTags.get(connection);
    }

    public static void setConnectionTag(Connection connection, String tag) {
        connectionTags.put(connection, tag);
    }

    public static void clearAll() {
        // Clears only the tag cache, not labels. A failure while clearing is logged and does not
        // stop delegate.register from running.
        try {
            connectionTags.clear();
        } catch (Exception e) {
            log.error(decodedStrings[6], e);
        }

        delegate.register();
    }

    public static void attachThread(Thread thread) {
        delegate.untrackThread(thread);
    }

    public static void detachThread() {
        delegate.finish();
    }

    public static void switchImplementation(String reason) {
        // The current delegate picks its successor; the log line and the swap happen only when it
        // returns a different object.
        JdbcDelegate selected = delegate.createContext();
        if (selected != delegate) {
            log.info(decodedStrings[15] + delegate + decodedStrings[14] + selected + decodedStrings[12] + decodedStrings[13] + reason + "");
            delegate = selected;
        }

    }

    static void setDelegate(JdbcDelegate newDelegate) {
        delegate = newDelegate;
    }

    public static JdbcDelegate getDelegate() {
        return delegate;
    }

    public static boolean isActive() {
        return delegate.isSupported();
    }

    public static void flush() {
        delegate.clearAll();
    }

    private static String resolveFromField(Object target, String typeName) {
        String tag = null;
        if (!disabled) {
            try {
                // Handles only two type names. A wrapper is unwrapped one level and then read as a
                // target; any other name yields null with a debug note.
                if (typeName.equals(wrapperTypeName)) {
                    tag = readTagFromWrapper(target);
                } else if (typeName.equals(targetTypeName)) {
                    tag = readTagFromTarget(target);
                } else if (log.isDebugEnabled()) {
                    log.debug(decodedStrings[11] + typeName + decodedStrings[10]);
                }
            } catch (Throwable e) {
                // Catching Throwable means any failure, runtime errors included, is logged once
                // and sets disabled. After that this method returns null every time and resolveTag
                // relies on the delegate alone.
                log.error(decodedStrings[4] + e.toString() + decodedStrings[0] + target.toString(), e);
                disabled = true;
            }
        }

        return tag;
    }

    private static String readTagFromWrapper(Object wrapper) throws ReflectionException2 {
        String tag = null;
        // Follows the chain wrapper, then wrappedFieldName, then innerFieldName, then
        // valueFieldName; a null at any link yields null with a warning.
        Object wrapped = ReflectionUtil.getFieldValue(wrapper.getClass(), wrapper, wrappedFieldName);
        if (wrapped != null) {
            try {
                Class wrappedClass = wrapped.getClass();
                // Loads targetTypeName from the wrapped object's own class loader and accepts that
                // type or any subtype. A ClassNotFoundException is logged and gives null without
                // setting disabled.
                if (ReflectionUtil.loadClass(targetTypeName, false, wrappedClass.getClassLoader()).isAssignableFrom(wrappedClass)) {
                    tag = readTagFromTarget(wrapped);
                } else {
                    log.warn(decodedStrings[5] + wrapper.toString() + decodedStrings[9] + targetTypeName);
                }
            } catch (ClassNotFoundException e) {
                log.error(decodedStrings[4] + e.toString() + decodedStrings[0] + wrapper.toString(), e);
            }
        } else {
            log.warn(decodedStrings[5] + wrapper.toString() + decodedStrings[8]);
        }

        if (tag != null && log.isDebugEnabled()) {
            log.debug(decodedStrings[1] + tag + decodedStrings[7]);
        }

        return tag;
    }

    private static String readTagFromTarget(Object target) throws ReflectionException2 {
        String tag = null;
        Object inner = ReflectionUtil.getFieldValue(target.getClass(), target, innerFieldName);
        if (inner != null) {
            try {
                // A non-String field value throws ClassCastException. It is logged here and
                // returns null instead of reaching resolveFromField, so it does not set disabled.
                tag = (String) ReflectionUtil.getFieldValue(inner.getClass(), inner, valueFieldName);
            } catch (ClassCastException e) {
                log.error(decodedStrings[4] + e.toString() + decodedStrings[0] + target.toString(), e);
            }
        } else {
            log.warn(decodedStrings[5] + target.toString() + decodedStrings[3]);
        }

        if (tag != null && log.isDebugEnabled()) {
            log.debug(decodedStrings[1] + tag + decodedStrings[2]);
        }

        return tag;
    }

    public static void useWrapperMode() {
        // Replaces the delegate only when it is not already a ConnectionTracker, so repeated calls
        // keep the existing tracker and its cache.
        if (!(delegate instanceof ConnectionTracker)) {
            ThreadLocalHolder pool = fetchPool();
            setDelegate(new ConnectionTracker(pool));
        }

    }

    public static void useDefaultMode() {
        // A JdbcStatsCollector delegate is also left in place, so this call does not replace it
        // with a plain DefaultJdbcDelegate.
        if (!(delegate instanceof DefaultJdbcDelegate) && !(delegate instanceof JdbcStatsCollector)) {
            ThreadLocalHolder pool = fetchPool();
            setDelegate(new DefaultJdbcDelegate(pool));
        }

    }

    private static ThreadLocalHolder<StatementCache> fetchPool() {
        // Reuses the current delegate's thread-local cache so per-thread statement state survives
        // a mode switch. A new empty holder is made only when the delegate returns null.
        ThreadLocalHolder pool = delegate.getCache();
        if (pool == null) {
            pool = new ThreadLocalHolder();
        }

        return pool;
    }

    public static void setConnectionLabel(Connection connection, String label) {
        // Stores emptyLabelMarker in place of null, so the connection still counts as labelled:
        // getConnectionLabel then returns null while hasConnectionLabel returns true.
        if (label == null) {
            label = emptyLabelMarker;
        }

        connectionLabels.put(connection, label);
    }

    public static String getConnectionLabel(Connection connection) {
        String label = connectionLabels.get(connection);
        // A real label equal to emptyLabelMarker also reads back as null.
        if (label != null && !label.equals(emptyLabelMarker)) {
            return label;
        } else {
            return null;
        }
    }

    public static boolean hasConnectionLabel(Connection connection) {
        return connectionLabels.containsKey(connection);
    }

    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        // Only single-char arrays are XORed with 104 here, before decodeString applies its own
        // cycle.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 104);
        }

        return chars;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;

        // Keys 115, 50, 4, 84 and 104 repeat by index modulo 5. For example, index 9 gives 9 % 5 =
        // 4, the default key 104.
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 104;
            }

            chars[index] = (char) (chars[index] ^ key);
        }

        return (new String(chars)).intern();
    }
}
