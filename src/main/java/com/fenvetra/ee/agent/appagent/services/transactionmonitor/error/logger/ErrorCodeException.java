package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

public final class ErrorCodeException extends Throwable {

    private final String code;
    private int position;

    /**
     * prev becomes the standard cause. Code and message must be non-null, but the asserts check
     * this only when assertions are enabled.
     */
    public ErrorCodeException(String code, ErrorCodeException prev, String errorMessage, int position) {
        super(errorMessage, prev);
        assert code != null;
        assert errorMessage != null;
        this.code = code;
        this.position = position;
    }

    public String getCode() {
        return code;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getCode());
        String message = getMessage();
        // Given the constructor's check, the message is never null here; the first decoded
        // fragment is only the assert's detail text.
        assert message != null : lookupStrings[0];
        // An empty message yields just the code, with no trailing separator; for example, a code
        // with message "x" renders as the code, lookupStrings[1], then "x".
        if (message.length() != 0) {
            b.append(lookupStrings[1]);
            b.append(message);
        }

        return b.toString();
    }


    private static final String[] lookupStrings;
    static {
        // Both fragments go through the same five-key XOR loop, and both slots are filled before
        // the array is published to the final field.
        String[] strings = new String[2];String s = "";
        char[] data = s.toCharArray();
        int max = data.length;
        char[] working = data;
        for (int index=0; max > index; index++) {
            char[] chars = working;
            int pos = index;
            char ch = chars[pos];
            int mask;
            // The key is chosen by position modulo five, so position 6 uses the second key.
            switch (index % 5) {

                case 0:
                    mask = 76;
                    break;

                case 1:
                    mask = 2;
                    break;

                case 2:
                    mask = 95;
                    break;

                case 3:
                    mask = 101;
                    break;

                default:
                    mask = 4;
                    break;

            }
            chars[pos] = (char)(ch ^ mask);
        }
        String tmp = new String(working).intern();
        strings[0] = tmp;
        String message = "";
        data = message.toCharArray();
        max = data.length;
        working = data;
        for (int count=0; max > count; count++) {
            char[] chars = working;
            int pos = count;
            char ch = chars[pos];
            int mask;
            switch (count % 5) {

                case 0:
                    mask = 76;
                    break;

                case 1:
                    mask = 2;
                    break;

                case 2:
                    mask = 95;
                    break;

                case 3:
                    mask = 101;
                    break;

                default:
                    mask = 4;
                    break;

            }
            chars[pos] = (char)(ch ^ mask);
        }
        tmp = new String(working).intern();
        strings[1] = tmp;
        lookupStrings = strings;
    }

}
