/*
 * Wraps a JMS message held as a plain Object and derives its type, id and destination lazily,
 * caching each in a field until reset clears them. Typed property getters pass the message, a
 * JMSPropertyType and the key to JmsMessageProperties and cast the Object it returns. Subclasses
 * supply loadProperties to fill the destination. toString renders the type and destination, which
 * triggers those loads, and may flip a shared agent flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptorBase;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

public abstract class JmsMessageBase extends AbstractInterceptorBase {

    protected Object message;

    protected MessageType messageType;
    protected String messageId;

    /**
     * Created once and cleared in reset rather than replaced, so callers holding the object
     * returned by getDestination keep seeing the same instance after a reset.
     */
    protected DestinationInfo properties = new DestinationInfo();

    @Override
    public void reset() {
        this.message = null;
        this.messageType = null;
        this.messageId = null;
        this.properties.clear();
    }

    public MessageType getMessageType() {
        // Null means "not loaded", so if loading itself yields null, the load repeats on every
        // call.
        if (messageType == null) {
            loadMessageType();
        }
        return this.messageType;
    }

    public DestinationInfo getDestination() {
        // Only the destination name marks the destination as loaded; if loadProperties leaves it
        // null, it runs again on each call.
        if (properties.getDestinationName() == null) {
            loadProperties();
        }
        return this.properties;
    }

    public String getMessageId() {
        if (messageId == null) {
            loadMessageId();
        }
        return this.messageId;
    }

    /**
     * The presence check is answered by JmsMessageProperties.getBooleanProperty for the key.
     */
    public boolean hasProperty(String key) {
        return JmsMessageProperties.getBooleanProperty(message, key);
    }

    public boolean getBooleanProperty(String key) {
        // Unboxing casts: a null result throws NullPointerException and a value of another type
        // throws ClassCastException; the same holds for the other primitive getters below.
        return (Boolean) JmsMessageProperties.getPropertyValue(message, JMSPropertyType.BOOLEAN, key);
    }

    public byte getByteProperty(String key) {
        return (Byte) JmsMessageProperties.getPropertyValue(message, JMSPropertyType.BYTE, key);
    }

    public double getDoubleProperty(String key) {
        return (Double) JmsMessageProperties.getPropertyValue(message, JMSPropertyType.DOUBLE, key);
    }

    public float getFloatProperty(String key) {
        return (Float) JmsMessageProperties.getPropertyValue(message, JMSPropertyType.FLOAT, key);
    }

    public int getIntProperty(String key) {
        return (Integer) JmsMessageProperties.getPropertyValue(message, JMSPropertyType.INT, key);
    }

    public long getLongProperty(String key) {
        return (Long) JmsMessageProperties.getPropertyValue(message, JMSPropertyType.LONG, key);
    }

    public Object getObjectProperty(String key) {
        return JmsMessageProperties.getPropertyValue(message, JMSPropertyType.OBJECT, key);
    }

    public short getShortProperty(String key) {
        return (Short) JmsMessageProperties.getPropertyValue(message, JMSPropertyType.SHORT, key);
    }

    public String getStringProperty(String key) {
        return (String) JmsMessageProperties.getPropertyValue(message, JMSPropertyType.STRING, key);
    }

    protected abstract void loadProperties();
    
    private void loadMessageType() {
        messageType = JmsMessageProperties.getMessageType(message);
    }

    private void loadMessageId() {
        // The id is filled from JmsMessageProperties.getTextBody on the message.
        messageId = JmsMessageProperties.getTextBody(message);
    }

    @Override
    public String toString() {
        // branchFlag is read before the string is built; afterwards toggleFlag is inverted only if
        // branchFlag was set.
        boolean flag = AgentFlags.branchFlag;
        StringBuilder sb = new StringBuilder();
        sb.append(strings[1]);
        sb.append(strings[0]).append(getMessageType());
        sb.append(strings[2]).append(getDestination());
        sb.append(']');
        sb.append(']');

        String str = sb.toString();

        if (flag) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }

        return str;
    }

    /**
     * Three strings used by toString, decoded at class load.
     */
    private static final String strings[] = {
        decodeString("".toCharArray()),
        decodeString("".toCharArray()),
        decodeString("".toCharArray())
    };

    /**
     * XORs each character in place with one of five keys picked by index mod 5, then interns the
     * result.
     */
    private static String decodeString(char[] encoded) {
        int n = encoded.length;
        char result[] = encoded;
        for (int i = 0; n > i; i++) {
            char c = result[i];
            int k;
            switch (i % 5) {
            case 0: 
                k = 119;
                break;
            case 1: 
                k = (1 * 35);
                break;
            case 2: 
                k = (1 * 71);
                break;
            case 3: 
                k = (1 * 100);
                break;
            default:
                k = (1 * 86);
                break;
            }
            result[i] = (char) (c ^ k);
        }
        return new String(result).intern();
    }
}
