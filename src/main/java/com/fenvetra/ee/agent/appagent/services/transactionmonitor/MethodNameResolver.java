/*
 * Builds the display name for an intercepted method call from its invocation context. Entry-type
 * contexts are named by EntryPointNameBuilder from the execution environment. Other contexts are
 * named by appending emptyValue and the method name to the name the superclass resolves, after a
 * check on that name, and the result is logged at debug level. The two static helpers decode the
 * class's string constants once, during static initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InvokedClassNameResolver;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.Map;

public class MethodNameResolver extends InvokedClassNameResolver {
    private static Logger logger = Logger.getLogger(xorDecode(xorToChars("")));
    public static final String emptyValue = "";
    private static final String separator = "";
    private static final String debugPrefix = xorDecode(xorToChars(""));


    public MethodNameResolver() {
    }

    @Override
    public String resolveName(TransactionContext2 context, Map<String, String> preferances) {
        int collectStats = AgentFlags.branchCounter;
        // The context is cast to EjbInvocationContext before the type check, so a context of any
        // other type fails here with a ClassCastException rather than falling through to either
        // branch.
        EjbInvocationContext cmd = (EjbInvocationContext) context;
        MethodExecutionEnvironment mee = cmd.getExecutionEnvironment();
        if(cmd instanceof EntryInvocationContext){
            return EntryPointNameBuilder.buildEntryName(mee);
        }else{
            StringBuilder sb = new StringBuilder();
            String packageName = super.resolveName(context, preferances);
            if (packageName.contains(emptyValue)) {
                return null;
            }
            sb.append(packageName);
            sb.append(emptyValue);
            sb.append(mee.getMethodName());
                if (logger.isDebugEnabled()) {
                    logger.debug(debugPrefix + sb.toString() + "");
                }

            if (sb.length() > 0) {
                return sb.toString();
            }
            if (collectStats != 0) {
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
            }
            return null;
        }
    }

    // Single-character values get an extra XOR before decoding.
    private static char[] xorToChars(String value) {
        char[] chars = value.toCharArray();
        // Only a one-character value is changed here. Because index 0 uses key 109 in xorDecode,
        // its single char ends up XORed with 121 ^ 109 = 20 in total.
        if (chars.length == 1) {
            chars[0] ^= 121;
        }
        return chars;
    }

    // Decodes an encoded string constant with a repeating five-value XOR key.
    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            // The key cycles by position: index 7 gives 7 % 5 = 2, so key 121. Cases 2 and 4 share
            // key 121.
            switch (index % 5) {
            case 0:
                key = 109;
                break;
            case 1:
                key = 25;
                break;
            case 2:
                key = 121;
                break;
            case 3:
                key = 117;
                break;
            default:
                key = 121;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern() returns the pooled instance, so equal decoded constants share one String
        // object.
        return (new String(chars)).intern();
    }
}
