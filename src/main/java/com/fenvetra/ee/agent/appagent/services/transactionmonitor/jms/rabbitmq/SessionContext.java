/*
 * Keeps two reusable instances of a pojo class for one thread and hands one of them out in place
 * of the caller's object. The constructor builds both through the class's fourteen-argument public
 * constructor with all nulls and gives each its own attribute map. It also captures one static
 * field value obtained from ReflectionUtil with the class's loader. resolve returns the secondary
 * instance when handed that exact value; otherwise it copies the caller's fields and attributes
 * onto the primary instance. reset empties the primary's map; until then, attributes from earlier
 * resolve calls keep piling up.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SessionContext {

    private static final Logger logger = Logger.getLogger(decodeString(charsOf("")));

    private static final String[] encodedStrings = new String[]{
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
    };

    /**
     * Names of the fields bindPrimary copies from each incoming pojo onto the primary instance.
     */
    private static final String requiredFields[] = new String[]{
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf(""))
    };
    private final Object primaryInstance;
    /**
     * Owned by this context and set into its instance's map field, so later puts here show up in
     * that instance.
     */
    private final HashMap<String, Object> primaryAttributes;
    private final HashMap<String, Object> secondaryAttributes;

    /**
     * Holds the static field value, not the loader itself. Once the referent is collected, get
     * returns null, and every non-null pojo takes the primary path.
     */
    private final WeakReference<Object> classLoaderRef;
    private final Object secondaryInstance;

    public SessionContext(Class c) throws Exception {
        int mode = AgentFlags.mode;
        this.primaryAttributes = new HashMap<String, Object>();
        this.secondaryAttributes = new HashMap<String, Object>();

        // getConstructor finds only a public constructor with exactly this parameter list;
        // otherwise it throws NoSuchMethodException and no context is built.
        Constructor ctor = c.getConstructor(new Class[]{
                String.class,
                String.class,
                Map.class,
                Integer.class,
                Integer.class,
                String.class,
                String.class,
                String.class,
                String.class,
                Date.class,
                String.class,
                String.class,
                String.class,
                String.class,
        });
        // Both instances start with null arguments; their content comes only from later
        // bindPrimary or bindSecondary calls.
        this.primaryInstance = ctor.newInstance(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        this.secondaryInstance = ctor.newInstance(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        ReflectionUtil.setFieldValue(primaryInstance, encodedStrings[4], primaryAttributes, false);
        ReflectionUtil.setFieldValue(secondaryInstance, encodedStrings[4], secondaryAttributes, false);

        Object classLoader = ReflectionUtil.getStaticFieldValue(encodedStrings[5], c.getClassLoader(), encodedStrings[6]);
        this.classLoaderRef = new WeakReference<Object>(classLoader);
        if (mode != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    public Object resolve(Object pojo, String data) throws ReflectionException2 {
        // Identity comparison: only the very object held in the reference selects the secondary
        // instance, not an equal one.
        if (pojo == classLoaderRef.get()) {
            return bindSecondary(data);
        } else {
            return bindPrimary(pojo, data);
        }
    }

    public void reset(Object pojo) {
        // Because of the identity check, releasing an object that was never handed out, or the
        // secondary instance, clears nothing; the secondary map is never cleared here.
        if (primaryInstance == pojo) {
            primaryAttributes.clear();
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[0]);
            }
        }

    }

    private void copyField(String field, Object fromPojo, Object toPojo) throws ReflectionException2 {
        Object value = ReflectionUtil.getFieldValue(fromPojo, field);
        // Null source values are not copied, so the primary keeps whatever an earlier pojo left in
        // that field.
        if (value != null) {
            ReflectionUtil.setFieldValue(toPojo, field, value, false);
        }
    }

    private Object bindSecondary(String data) {
        // This is the only write to the secondary map, so it holds just the latest data under this
        // one key.
        secondaryAttributes.put(encodedStrings[2], data);
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[1] + data + encodedStrings[3]);
        }
        return secondaryInstance;
    }

    // Copies the known fields and attributes of the given pojo onto the shared primary instance
    private Object bindPrimary(Object pojo, String data) throws ReflectionException2 {
        int mode = AgentFlags.mode;
        for (int i = 0, j = requiredFields.length; i < j; i++) {
            copyField(requiredFields[i], pojo, primaryInstance);
            if (mode != 0) {
                break;
            }
        }
        // Read from the same field name that the constructor set on both instances.
        Map<String, String> fields = (Map<String, String>) ReflectionUtil.getFieldValue(pojo, encodedStrings[4]);
        if (fields != null) {
            // Merged rather than replaced. For example, after two calls whose pojos carry maps
            // with keys a and b, the primary holds a, b and the data key until reset clears it.
            primaryAttributes.putAll(fields);
        }
        // Put after putAll, so data wins if the pojo's map already had this key.
        primaryAttributes.put(encodedStrings[2], data);
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[1] + data + encodedStrings[7]);
        }
        return primaryInstance;
    }

    private static char[] charsOf(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 50;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            // Same position-keyed XOR decoding as the handlers, with this class's own keys.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? (char) 101 : (i % 5 == 1 ? (char) 76 : (i % 5 == 2 ? (char) 84 : (i % 5 == 3 ? (char) 21 : (char) 50)))));
        }
        return new String(chars).intern();
    }

}
