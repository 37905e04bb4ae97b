package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Helper class for numerical operations done on short JMX attributes.
 *
 */
public class ShortOperations implements NumericOperation {


    /**
     * Add to a an existing short attribute, we assume type has already been
     * validated
     * 
     * @param current Current short value
     * @param add Value to add
     * @param max Maximum value
     * @param result Result.
     * @return Short value
     */
    public static Short add(Short current, Short add, Short max, OperationResult result) {
        short value = (short)(current.shortValue() + add.shortValue());
        if (value > max) {
            // check ceiling
            String msg = String.format(decodedStrings[2], value, max);
            result.setSuccess(false);
            result.setMessage(msg);
            return null;
        }
        // check for overflow
        if (value < current) {
            String msg = String.format(decodedStrings[3], current, value);
            result.setSuccess(false);
            result.setMessage(msg);
            return null;
        }

        return value;
    }

    /**
     * subtract from an existing short attribute, we assume type has already
     * been validated
     * 
     * @param current Current short value
     * @param subtract Value to subtract
     * @param min Minimum value allowed
     * @param result
     * @return Short
     */
    public static Short subtract(Short current, Short subtract, Short min, OperationResult result) {
        short value = (short)(current.shortValue() - subtract.shortValue());
        if (value < min) {
            // check floor
            String msg = String.format(decodedStrings[1], value, min);
            result.setSuccess(false);
            result.setMessage(msg);
            return null;
        }
        if (value > current) {
            // check for overt overflow
            String msg = String.format(decodedStrings[0], current, value);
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
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 61 : (i % 5 == 1 ? 22
                    : (i % 5 == 2 ? 84 : (i % 5 == 3 ? 11 : 36)))));
        }
        return new String(chars).intern();
    }

}
