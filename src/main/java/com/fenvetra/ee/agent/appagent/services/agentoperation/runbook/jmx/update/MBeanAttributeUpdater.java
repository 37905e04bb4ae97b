package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxCallExecutor;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxNameFormatter;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxOperation;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Implementation of {@link JmxOperation} that simply runs JMX operations against
 * an MBean server numerically updating JMX attributes when necessary.
 *
 */
public class MBeanAttributeUpdater implements JmxOperation {

    private static final Logger LOG = Logger.getLogger(decodeChars(toXorChars("")));

    /** Reference to the call executor */
    private JmxCallExecutor delegate;

    /**
     * Default constructor: executes all JMX operations directly on the same
     * thread.
     */
    public MBeanAttributeUpdater() {
    }

    /**
     * Constructor that delegates JMX calls to the specified executor.
     * 
     * @param delegate
     */
    public MBeanAttributeUpdater(JmxCallExecutor delegate) {
        this.delegate = delegate;
    }

    /**
     * Resolves the class to the boxed type to pass to the op.
     * 
     * @param current
     * @param result
     * @param name
     * @param attribute
     * @param operation
     * @return null if unsupported, otherwise the type.
     */
    private BoxedPrimitiveType resolveType(Object current, OperationResult result, ObjectName name, String attribute,
            String operation) {

        BoxedPrimitiveType type = BoxedPrimitiveType.forClassName(current.getClass().getCanonicalName());
        if (type == null) {

            result.setSuccess(false);
            String msg = String.format(decodedStrings[4], operation);
            result.setMessage(msg);
            logAttributeError(msg, name, attribute);
        }
        return type;
    }

    /**
     * Adds to the numeric value of an existing attribute, limited by a maximum.
     * 
     * @param mbeanServer
     * @param name
     * @param attribute
     * @param max
     * @param add
     * @return
     */
    public OperationResult set(MBeanServer mbeanServer, ObjectName name, String attribute, Object max, Object add) {

        int counter = AgentFlags.counter;
        OperationResult result = new OperationResult();

        String rhs = JmxNameFormatter.formatObjectName(name, attribute);
        result.setTarget(rhs);
        try {
            Object current = fetchAttribute(mbeanServer, name, attribute);

            BoxedPrimitiveType type = resolveType(current, result, name, attribute, decodedStrings[2]);
            if (type == null) {
                return result;
                // result already set
            }
            Number value = null;
            // with a zero counter each case ends after its own operation,
            // otherwise the cases fall through
            switch (type) {

                case SHORT:
                    value = ShortOperations.add((Short) current, (Short) add, (Short) max, result);
                    if (counter == 0) {
                        break;
                    }
                case INTEGER:
                    value = IntegerOperations.add((Integer) current, (Integer) add, (Integer) max, result);
                    if (counter == 0) {
                        break;
                    }
                case LONG:
                    value = LongOperations.add((Long) current, (Long) add, (Long) max, result);
                    if (counter == 0) {
                        break;
                    }

                default:
                    String msg = String.format(decodedStrings[1], decodedStrings[2], type);
                    result.setSuccess(false);
                    result.setMessage(msg);
                    logAttributeError(msg, name, attribute);
                    return result;
            }
            // value will be null if we couldnt sanely add to the value
            if (null != value) {
                Attribute updatedAttr = new Attribute(attribute, value);
                applyAttribute(mbeanServer, name, updatedAttr);

                result.setSuccess(true);
            } else {
                logAttributeError(result.getMessage(), name, attribute);
                return result;
            }
        } catch (Throwable e) {
            result.setSuccess(false);
            result.setThrowable(e);
            String plus = String.format(decodedStrings[0], decodedStrings[2]);
            result.setMessage(plus);
            logAttributeError(plus, name, attribute);
        }
        if (AgentFlags.toggle) {
            counter++;
            AgentFlags.counter = counter;
        }
        return result;
    }

    /**
     * Subtracts from the numeric value of an existing attribute, limited by a
     * minimum.
     * 
     * @param mbeanServer
     * @param name
     * @param attribute
     * @param min
     * @param subtract
     * @return
     */
    public OperationResult subtract(MBeanServer mbeanServer, ObjectName name, String attribute, Object min,
            Object subtract) {

        int counter = AgentFlags.counter;
        OperationResult result = new OperationResult();
        String rhs = JmxNameFormatter.formatObjectName(name, attribute);
        result.setTarget(rhs);

        try {
            Object current = fetchAttribute(mbeanServer, name, attribute);

            BoxedPrimitiveType type = resolveType(current, result, name, attribute, decodedStrings[6]);
            if (type == null) {
                return result;
            }
            Number value = null;
            // with a zero counter each case ends after its own operation,
            // otherwise the cases fall through
            switch (type) {

                case SHORT:
                    value = ShortOperations.subtract((Short) current, (Short) subtract, (Short) min, result);
                    if (counter == 0) {
                        break;
                    }
                    AgentFlags.toggle = AgentFlags.toggle ? false : true;
                case INTEGER:
                    value = IntegerOperations.subtract((Integer) current, (Integer) subtract, (Integer) min, result);
                    if (counter == 0) {
                        break;
                    }
                case LONG:
                    value = LongOperations.subtract((Long) current, (Long) subtract, (Long) min, result);
                    if (counter == 0) {
                        break;
                    }

                default:
                    String msg = String.format(decodedStrings[1], decodedStrings[6], type);
                    result.setSuccess(false);
                    result.setMessage(msg);
                    logAttributeError(msg, name, attribute);
                    return result;
            }
            // value will be null if we couldnt sanely subtract from the value
            if (null != value) {
                Attribute updatedAttr = new Attribute(attribute, value);
                applyAttribute(mbeanServer, name, updatedAttr);

                result.setSuccess(true);
            } else {
                logAttributeError(result.getMessage(), name, attribute);
            }
        } catch (Throwable e) {
            result.setSuccess(false);
            result.setThrowable(e);
            String plus = String.format(decodedStrings[0], decodedStrings[6]);
            result.setMessage(plus);
            logAttributeError(plus, name, attribute);
        }
        return result;
    }

    /**
     * Sets the value of an existing attribute.
     * 
     * @param mbeanServer
     * @param name
     * @param attribute
     * @param subtract the new value
     * @return
     */
    public OperationResult set(MBeanServer mbeanServer, ObjectName name, String attribute, Object subtract) {

        OperationResult result = new OperationResult();
        String rhs = JmxNameFormatter.formatObjectName(name, attribute);
        result.setTarget(rhs);

        try {
            Attribute updatedAttr = new Attribute(attribute, subtract);
            applyAttribute(mbeanServer, name, updatedAttr);

            result.setSuccess(true);
        } catch (Throwable e) {
            result.setSuccess(false);
            String plus = decodedStrings[5];
            result.setMessage(plus);
            logAttributeError(plus, name, attribute);
        }
        return result;
    }

    /**
     * Invokes operation on the named MBean.
     * 
     * @param mbeanServer MBeanServer where the named MBean is locate
     * @param name The MBean ObjectName to run the operation on
     * @param operation The operation name
     * @param args Optional aruments
     * @param signature Type signature for the arguments
     * @return {@link OperationResult} describing the result of the operation
     */
    public OperationResult invoke(MBeanServer mbeanServer, ObjectName name, String operation, Object[] args,
            String[] signature) {

        OperationResult result = new OperationResult();

        String rhs = JmxNameFormatter.formatObjectNameAlt(name, operation);
        result.setTarget(rhs);

        try {
            Object retVal = invokeOperation(mbeanServer, name, operation, args, signature);

            result.setSuccess(true);
            if (retVal != null) {
                result.setResult(retVal.toString());
            }
        } catch (Throwable e) {
            result.setSuccess(false);
            result.setThrowable(e);
            String plus = decodedStrings[7];
            result.setMessage(plus);
            logOperationError(plus, name, operation);
        }
        return result;
    }

    /**
     * Fetch the attribute from the mbeanserver, through the delegate if one is
     * set.
     * 
     * @param mbeanServer
     * @param name
     * @param attribute
     * @return
     * @throws Throwable
     */
    private Object fetchAttribute(MBeanServer mbeanServer, ObjectName name, String attribute) throws Throwable {
        Object current;
        if (this.delegate == null) {
            current = mbeanServer.getAttribute(name, attribute);

        } else {
            current = this.delegate.execute(new GetAttributeAction(this, mbeanServer, name, attribute));
        }
        return current;
    }

    /**
     * Apply the given attribute to a given mbeanserver.
     * 
     * @param mbeanServer
     * @param name
     * @param updatedAttr
     * @throws Throwable
     */
    private void applyAttribute(MBeanServer mbeanServer, ObjectName name, Attribute updatedAttr) throws Throwable {
        if (this.delegate == null) {
            mbeanServer.setAttribute(name, updatedAttr);
            if (AgentFlags.counter == 0) {
                return;
            }
        }
        this.delegate.execute(new SetAttributeAction(this, mbeanServer, name, updatedAttr));
    }

    /**
     * Invoke the given operation against the bean.
     * 
     * @param mbeanServer
     * @param name
     * @param operation
     * @param args
     * @param signature
     * @return
     * @throws Throwable
     */
    private Object invokeOperation(MBeanServer mbeanServer, ObjectName name, String operation, Object[] args,
            String[] signature) throws Throwable {
        Object retVal;

        if (this.delegate == null) {

            retVal = mbeanServer.invoke(name, operation, args, signature);
        } else {
            retVal = this.delegate.execute(new InvokeOperationAction(this, mbeanServer, name, operation, args, signature));
        }
        return retVal;
    }

    /**
     * Log operation error.
     * 
     * @param msg
     * @param name
     * @param operation
     */
    private static void logOperationError(String msg, ObjectName name, String operation) {
        LOG.error(msg + decodedStrings[3] + JmxNameFormatter.formatObjectNameAlt(name, operation));
    }

    /**
     * Log attribute error.
     * 
     * @param msg
     * @param name
     * @param attribute
     */
    private static void logAttributeError(String msg, ObjectName name, String attribute) {
        LOG.error(msg + decodedStrings[3] + JmxNameFormatter.formatObjectName(name, attribute));
    }

    private static final String[] decodedStrings = {
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars(""))};

    

    private static char[] toXorChars(String input) {
        char[] inputChars = input.toCharArray();
        if (inputChars.length == 1) {
            inputChars[0] = (char)(inputChars[0] ^ 17);
        }
        return inputChars;
    }

    private static String decodeChars(char[] input) {
        char[] chars = input;
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 30 : (i % 5 == 1 ? 105
                    : (i % 5 == 2 ? 24 : (i % 5 == 3 ? 67 : 17)))));
        }
        return new String(chars).intern();
    }
}
