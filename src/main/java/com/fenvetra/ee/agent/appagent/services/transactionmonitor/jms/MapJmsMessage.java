/*
 * A map-type JMS message view: the constructor presets the message type to MAP, and each accessor
 * reads a map entry through the OrEmpty variants in JmsMessageProperties for a given
 * JMSPropertyType, then casts it to the matching Java type. Everything else, including
 * initialisation and destination lookup, is inherited from ReflectiveJmsMessage. toString wraps
 * the parent's text in a prefix and a closing bracket.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

public class MapJmsMessage extends ReflectiveJmsMessage {

	public MapJmsMessage() {
		// Preset so getMessageType needs no lookup; reset sets the type back to null, so after a
		// reset the type is read from the message instead.
		this.messageType = MessageType.MAP;
	}
	
	public boolean getBooleanMapValue(String name) {
		// Casts to primitives: a null result throws NullPointerException on unboxing, and a value
		// of another type throws ClassCastException.
		return (Boolean) JmsMessageProperties
				.getPropertyValueOrEmpty(message, JMSPropertyType.BOOLEAN,
						name);
	}

	public byte getByteMapValue(String name) {
		return (Byte) JmsMessageProperties.getPropertyValueOrEmpty(message,
				JMSPropertyType.BYTE, name);
	}

	public char getCharMapValue(String name) {
		return (Character) JmsMessageProperties.getPropertyValueOrEmpty(
				message, JMSPropertyType.CHARACTER, name);
	}

	public double getDoubleMapValue(String name) {
		return (Double) JmsMessageProperties.getPropertyValueOrEmpty(message,
				JMSPropertyType.DOUBLE, name);
	}

	public float getFloatMapValue(String name) {
		return (Float) JmsMessageProperties.getPropertyValueOrEmpty(message,
				JMSPropertyType.FLOAT, name);
	}

	public int getIntMapValue(String name) {
		return (Integer) JmsMessageProperties.getPropertyValueOrEmpty(message,
				JMSPropertyType.INT, name);
	}

	public long getLongMapValue(String name) {
		return (Long) JmsMessageProperties.getPropertyValueOrEmpty(message,
				JMSPropertyType.LONG, name);
	}

	public short getShortMapValue(String name) {
		return (Short) JmsMessageProperties.getPropertyValueOrEmpty(message,
				JMSPropertyType.SHORT, name);
	}

	public String getStringMapValue(String name) {
		return (String) JmsMessageProperties.getPropertyValueOrEmpty(message,
				JMSPropertyType.STRING, name);
	}
	
	/**
	 * Key presence is answered by getBooleanPropertyOrFalse for the key.
	 */
	public boolean containsMapKey(String key) {
		return JmsMessageProperties.getBooleanPropertyOrFalse(message, key);
	}
	
    /**
     * Decoded once at class load and prepended in toString.
     */
    private static final String prefix =
            decodeString("".toCharArray());

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(super.toString());
        sb.append(']');

        return sb.toString();
    }

    /**
     * Same in-place XOR over five keys chosen by index mod 5, with this class's own key values.
     */
    private static String decodeString(char[] encoded) {
        int n = encoded.length;
        char result[] = encoded;
        for (int i = 0; n > i; i++) {
            char c = result[i];
            int k;
            switch (i % 5) {
            case 0: 
                k = 25;
                break;
            case 1: 
                k = ((2 * 5));
                break;
            case 2: 
                k = 38;
                break;
            case 3: 
                k = (((5 * 14) + 0));
                break;
            default:
                k = (((1 * 65) + 12));
                break;
            }
            result[i] = (char) (c ^ k);
        }
        return new String(result).intern();
    }
}
