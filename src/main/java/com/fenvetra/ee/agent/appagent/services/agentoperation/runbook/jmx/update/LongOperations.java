package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Helper class for long operations done on JMX attribute.
 *
 */
public class LongOperations implements NumericOperation {

    /**
     * add to an existing long attribute, we assume type has already been
     * validated
     * 
     * @param current Current long value
     * @param add Value to add
     * @param max Maximum value
     * @param result Result object
     * @return Long attribute
     */
    public static Long add(Long current, Long add, Long max, OperationResult result) {
        long value = current.longValue() + add;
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
     * Subtracts from an existing long attribute, we assume type has already
     * been validated
     * 
     * @param current Current long value
     * @param subtract Value to subtract
     * @param min Minimum value
     * @param result Result object
     * @return Long attribute
     */
    public static Long subtract(Long current, Long subtract, Long min, OperationResult result) {
        long value = current.longValue() - subtract;
        if (value < min) {
            // check floor
            String msg = String.format(decodedStrings[1], value, min);
            result.setSuccess(false);
            result.setMessage(msg);
            return null;
        }
        // check for overt overflow
        if (value > current) {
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
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 15 : (i % 5 == 1 ? 44
                    : (i % 5 == 2 ? 115 : (i % 5 == 3 ? 68 : 42)))));
        }
        return new String(chars).intern();
    }
}
