package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Helper class for numerical operations done on JMX attributes.
 *
 */
public class IntegerOperations implements NumericOperation {

    /**
     * Add to an existing integer attribute, we assume type has already been
     * validated
     * 
     * @param current Current int value
     * @param add Value to add
     * @param max Maximum value allowed
     * @param result Result object (mutated)
     * @return Integer suitable for an attribute with int value.
     */
    public static Integer add(Integer current, Integer add, Integer max, OperationResult result) {
        int value = current.intValue() + add.intValue();
        if (value > max) {
            String msg = String.format(decodedStrings[3], value, max);
            result.setSuccess(false);
            result.setMessage(msg);
            return null;
        }
        // check for overflow
        if (value < current) {
            String msg = String.format(decodedStrings[2], current, value);
            result.setSuccess(false);
            result.setMessage(msg);
            return null;
        }

        return value;
    }

    /**
     * Subtracts from an existing int attribute, we assume type has already been
     * validated
     * 
     * @param current Current int value
     * @param subtract Value to subtract
     * @param min Minimum value allowed
     * @param result Result object (mutated)
     * @return integer suitable for an attribute with int value.
     */
    public static Integer subtract(Integer current, Integer subtract, Integer min, OperationResult result) {
        int value = current.intValue() - subtract.intValue();
        // check for underflow
        if (value < min) {
            String msg = String.format(decodedStrings[0], value, min);
            result.setSuccess(false);
            result.setMessage(msg);
            return null;
        }
        // check for overt overflow
        if (value > current) {
            String msg = String.format(decodedStrings[1], current, value);
            result.setSuccess(false);
            result.setMessage(msg);
            return null;
        }

        return value;
    }

    private static final String[] decodedStrings = {
            decodeChars("".toCharArray()),
            decodeChars("".toCharArray()),
            decodeChars("".toCharArray()),
            decodeChars("".toCharArray())};

    

    private static String decodeChars(char[] input) {
        char[] chars = input;
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 50 : (i % 5 == 1 ? 76
                    : (i % 5 == 2 ? 13 : (i % 5 == 3 ? 84 : 6)))));
        }
        return new String(chars).intern();
    }
}
