/*
 * Adapts an arbitrary JMS message object, and the object that handled it, through reflection. One
 * of three init methods stores the message, the owner or delegate, the destination name and a
 * payload object, then updateClassName derives a class name through JmsDestinationNames. When the
 * base class first needs the destination, loadProperties passes all of these to
 * JmsMessageProperties.resolveDestination. getNetworkCall picks a resolver by testing the
 * message's class against two class names, and reset clears every field for reuse.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkExitPointSource;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class ReflectiveJmsMessage extends JmsMessageBase implements TransactionContext2, NetworkExitPointSource {

    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));

    private Object owner;
    private Object payload;
    private Object delegate;
    private String className = null;
    private String destination;

    /**
     * An exact class-name match is checked first, then assignability through ReflectionUtil; obj
     * must not be null.
     */
    public static boolean isInstanceOf(Object obj, String cls) {
        String clsName = obj.getClass().getName();
        if (clsName.equals(cls)) {
            return true;
        }
        return ReflectionUtil.isAssignableTo(obj.getClass(), cls);
    }

    @Override
    public void reset() {
        this.owner = null;
        this.payload = null;
        this.delegate = null;
        this.className = null;
        this.destination = null;
        super.reset();
    }

    /**
     * Sets the owner but not the delegate, so updateClassName can only use the payload or the
     * message; a failed payload lookup is logged unless suppressed and leaves payload unchanged.
     */
    public void initFromReflection(Object msg, Object ownr, String destinationName, Logger logger) {
        JmsMessageProperties.assertJmsMessage(msg);
        this.message = msg;
        this.owner = ownr;
        this.destination = destinationName;

        try {
            payload = ReflectionUtil.invokeMethod(message, strings[5]);
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                logger.warn(strings[6] + e.getMessage(), e);
            }
        }
        updateClassName();
    }

    public void initFromObject(Object msg, Object instrumented, String destinationName, Logger logger) {
        JmsMessageProperties.assertJmsMessage(msg);
        resolveMessage(msg, instrumented, destinationName, logger);
        updateClassName();
    }
   
    protected void resolveMessage(Object msg, Object instrumented,
            String destinationName, Logger logger) {
        // Tries each accessor name on the delegate and stops at the first non-null payload; when
        // branchFlag is set only the first accessor is tried; if none yields a payload, the
        // strings[5] method on the message is used instead.
        boolean flag = AgentFlags.branchFlag;
         this.message = msg;
         this.delegate = instrumented;
         this.destination = destinationName;

        for (int i = 0; i < JmsClassNames.accessorNames.length; ++i) {
            String accessor = JmsClassNames.accessorNames[i];
            payload = lookupAccessor(this.delegate, accessor, logger);
            if (payload != null) {
                return;
            }
            if (flag) {
                break;
            }
        }

        try {
            payload = ReflectionUtil.invokeMethod(this.message, strings[5]);
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                logger.warn(strings[6] + ReflectionUtil.describeClass(this.message.getClass()), e);
            }
        }
    }

    /**
     * Returns null without invoking anything when the delegate has no no-argument method of that
     * name.
     */
    private Object lookupAccessor(Object delegate, String accessor, Logger logger) {
        if (ReflectionUtil.findMethod(delegate.getClass(), accessor, ReflectionConstants.NO_PARAM_TYPES) == null) {
            if (logger.isTraceEnabled()) {
                logger.trace(accessor + strings[0]);
            }
            return null;
        }

        if (logger.isTraceEnabled()) {
            logger.trace(accessor + strings[1]);			
        }
        return invokeAccessor(delegate, accessor, logger);
    }

	/**
	 * Any reflection failure yields null; a missing-method cause is also logged at info level, and
	 * any unsuppressed failure is logged as a warning naming the class of the delegate field,
	 * which is this same object when reached from resolveMessage.
	 */
	private Object invokeAccessor(Object delegate, String accessor, Logger logger) {
		Object value = null;
		try {
		    value = ReflectionUtil.invokeMethod(delegate, accessor);
		} catch (ReflectionException2 rex) {
		    if (rex.getCause() instanceof NoSuchMethodException) {
		        logger.info(strings[14] + accessor + strings[12] + ReflectionUtil.describeClass(delegate.getClass()) +
		                strings[15]);
		    }
		    if (!rex.isSuppressed()) {
		        logger.warn(strings[13] + ReflectionUtil.describeClass(this.delegate.getClass()), rex);
		    }
		}
		return value;
	}

    /**
     * The caller supplies the payload, so no reflective lookup is made.
     */
    public void initWithPayload(Object msg, Object instrumented, Object payload, String destinationName) {
        JmsMessageProperties.assertJmsMessage(msg);
        this.message = msg;
        this.delegate = instrumented;
        this.payload = payload;
        this.destination = destinationName;
        updateClassName();
    }

    /**
     * With branchFlag clear, the first non-null of payload, delegate and message decides the name;
     * with it set, each non-null one overwrites the last, so the message's class wins. For
     * example, with payload and message present, a clear flag gives the payload's class and a set
     * flag gives the message's class. If all three are null, className keeps its previous value.
     */
    private void updateClassName() {
        boolean flag = AgentFlags.branchFlag;
        if (payload != null) {
            className = JmsDestinationNames.resolve(payload.getClass().getName());
            if (!flag) {
                return;
            }
        }

        if (delegate != null) {
            className = JmsDestinationNames.resolve(delegate.getClass().getName());
            if (!flag) {
                return;
            }
        }

        if (message != null) {
            className = JmsDestinationNames.resolve(message.getClass().getName());
        }
    }

    public String getClassName() {
        return className;
    }

    @Override
    protected void loadProperties() {
        JmsMessageProperties.resolveDestination(owner, payload, properties, className, destination);
    }

    public Object getOwner() {
        return owner;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
          // When toggleFlag is set, branchFlag becomes the inverse of its value at entry; because
          // updateClassName and resolveMessage read branchFlag, calling toString can change how
          // later messages resolve.
          boolean flag = AgentFlags.branchFlag;
          StringBuilder sb = new StringBuilder();
          sb.append(strings[2]);
          sb.append(strings[3]).append(getMessageType());
          sb.append(strings[4]).append(getDestination());
          sb.append(']');
          sb.append(']');

          String str = sb.toString();

          if (AgentFlags.toggleFlag) {
              AgentFlags.branchFlag = !flag;
          }

          return str;
    }

    public NetworkCall getNetworkCall() {
        // The strings[8] class is tested before the strings[7] class, so a message matching both
        // goes to NetworkSocketResolver; other classes are logged at debug and give null, as does
        // a reflection failure.
        try {
            if (message == null) {
                return null;
            }

            if (isInstanceOf(message, strings[8])) {
                return NetworkSocketResolver.resolve(message);
            }

            if (isInstanceOf(message, strings[7])) {
		return JmsConnectionResolver.resolve(message);
            }

            log.debug(strings[11] + message.getClass() + strings[10]);
            return null;
        } catch (ReflectionException2 rex) {
            if (!rex.isSuppressed()) {
                log.warn(strings[9], rex);
            }
            return null;
        }
    }

    private static final String fallbackNames[] = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

      /**
       * Log messages and member names used above, decoded at class load; indexes match the
       * trailing numbers.
       */
      private static final String strings[] = {
        decodeString(decodeChars("")), //0
        decodeString(decodeChars("")), //1
        decodeString(decodeChars("")), //2
        decodeString(decodeChars("")), //3
        decodeString(decodeChars("")), //4
        decodeString(decodeChars("")), //5
        decodeString(decodeChars("")), //6
        decodeString(decodeChars("")), //7
        decodeString(decodeChars("")), //8
        decodeString(decodeChars("")), //9
        decodeString(decodeChars("")), //10
        decodeString(decodeChars("")), //11
        decodeString(decodeChars("")), //12
        decodeString(decodeChars("")), //13
        decodeString(decodeChars("")), //14
        decodeString(decodeChars(""))  //15
    };

    /**
     * Only a one-character input changes here, XORed with this class's own value.
     */
    private static char[] decodeChars(String encoded) {
        char decoded[] = encoded.toCharArray();
        if (decoded.length == 1) {
            decoded[0] ^= (char) ((8 * 4)+2);
        }
        return decoded;
    }

    /**
     * In-place XOR over five keys chosen by index mod 5, then interned.
     */
    private static String decodeString(char[] encoded) {
        int n = encoded.length;
        char result[] = encoded;
        for (int i = 0; n > i; i++) {
            char c = result[i];
            int k;
            switch (i % 5) {
            case 0: 
                k = 23;
                break;
            case 1: 
                k = 119;
                break;
            case 2: 
                k = 92;
                break;
            case 3: 
                k = (16 * 2);
                break;
            default:
                k = ((5 * 14) - 36);
                break;
            }
            result[i] = (char) (c ^ k);
        }
        return new String(result).intern();
    }
}
