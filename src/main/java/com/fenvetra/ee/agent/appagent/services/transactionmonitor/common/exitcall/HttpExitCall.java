/*
 * Describes the HTTP exit call type: it reports TransactionExitPointType.HTTP as its exit point
 * and exposes a name and a description built once by the static block. The static initializer runs
 * before any instance exists, so both getters return values that are already final.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class HttpExitCall extends ExitCallType {
    /**
     * Assigned exactly once, in the static block, after the description.
     */
    private static final String name;
    private static final String description;

    /**
     * Fixed to HTTP for every instance; there is no asynchronous variant.
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Not an override, so it is reachable only through this type or a subclass.
     */
    public String getDescription() {
        return description;
    }

    static {
        // Each character is XORed in place with a key chosen by its position modulo 5, cycling D,
        // h, newline, ESC (0x1B), c; position 8 gives 8 % 5 = 3 and uses 0x1B.
        char[] charArray = "".toCharArray();
        int i = 0;
        int length = charArray.length;
        while (length > i) {
            char c = charArray[i];
            char temp;
            switch (i % 5) {
                case 0:
                    temp = 'D';
                    break;
                case 1:
                    temp = 'h';
                    break;
                case 2:
                    temp = '\n';
                    break;
                case 3:
                    temp = '\u001b';
                    break;
                default:
                    temp = 'c';
                    break;
            }
            charArray[i] = (char) (c ^ temp);
            i += 1;
        }
        // intern() returns the pooled instance, so an equal string interned elsewhere shares this
        // reference.
        description = new String(charArray).intern();
        // The name goes through the same five-key cycle, starting again at position 0.
        char[] charArray2 = "".toCharArray();
        int i2 = 0;
        int length2 = charArray2.length;
        while (length2 > i2) {
            char c2 = charArray2[i2];
            char temp2;
            switch (i2 % 5) {
                case 0:
                    temp2 = 'D';
                    break;
                case 1:
                    temp2 = 'h';
                    break;
                case 2:
                    temp2 = '\n';
                    break;
                case 3:
                    temp2 = '\u001b';
                    break;
                default:
                    temp2 = 'c';
                    break;
            }
            charArray2[i2] = (char) (c2 ^ temp2);
            i2 += 1;
        }
        // Both static finals are assigned exactly once, as the language requires for a static
        // final without an initializer.
        name = new String(charArray2).intern();
    }
}
