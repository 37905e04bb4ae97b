/*
 * Describes the custom exit call type: it reports TransactionExitPointType.CUSTOM as its exit
 * point and exposes a name and a description built once by the static block. The static
 * initializer runs before any instance exists, so getName and getDescription return values that
 * are already final.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class CustomExitCall extends ExitCallType {
    /**
     * Assigned exactly once, in the static block, after the description.
     */
    private static final String name;
    private static final String description;

    /**
     * Fixed to CUSTOM for every instance; unlike the handler, this type has no asynchronous
     * variant.
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Not an override, so it is reachable only through this type or a subclass, not through
     * ExitCallType.
     */
    public String getDescription() {
        return description;
    }

    static {
        // Each character is XORed in place with a key chosen by its position modulo 5, cycling h,
        // E, _, N, apostrophe; position 7 gives 7 % 5 = 2 and uses '_'.
        char[] charArray = "".toCharArray();
        int i = 0;
        int length = charArray.length;
        while (length > i) {
            char c = charArray[i];
            char temp;
            switch (i % 5) {
                case 0:
                    temp = 'h';
                    break;
                case 1:
                    temp = 'E';
                    break;
                case 2:
                    temp = '_';
                    break;
                case 3:
                    temp = 'N';
                    break;
                default:
                    temp = '\'';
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
                    temp2 = 'h';
                    break;
                case 1:
                    temp2 = 'E';
                    break;
                case 2:
                    temp2 = '_';
                    break;
                case 3:
                    temp2 = 'N';
                    break;
                default:
                    temp2 = '\'';
                    break;
            }
            charArray2[i2] = (char) (c2 ^ temp2);
            i2 += 1;
        }
        name = new String(charArray2).intern();
    }
}
