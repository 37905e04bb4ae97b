/*
 * A minimal BaseKernel variant. It fixes the transaction and entry-point type to POJO, supplies a
 * FullBciEngine and reuses the context's thread, and its kernel name is decoded once at class
 * load.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.bciengine.FullBciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class PojoAppKernel extends BaseKernel {

    private static final String decodedName;

    static {
        // Computed once during class initialization; getKernelName returns this same interned
        // instance.
        decodedName = decode("");
    }

    @Override
    public IBciEngine createBciEngine(String fpath, String nodeName) {
        // Each call builds a new engine instance.
        return new FullBciEngine();
    }

    @Override
    public BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    public Thread createThread(TransactionContext5 btContext) {
        // Returns the thread the context already holds instead of creating one.
        return btContext.getThread();
    }

    @Override
    public String getKernelName() {
        return decodedName;
    }

    /**
     * XOR-decodes an obfuscated string literal.
     */
    private static String decode(String encoded) {
        // toCharArray copies, so the argument is untouched. Each char is XORed with a key chosen
        // by index modulo 5 from 65, 79, 109, 48 and 47; index 8 gives 8 % 5 = 3 and key 48.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
