/*
 * Interceptor that extends a servlet transaction name with a split value when the match rule
 * carries a method split configuration. It tracks the end of a call but not its beginning, and it
 * captures parameters. It reports the ordinal of the JSONBindingInterceptor entry as its id.
 * resolveName holds all the logic and returns either the extended name or null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import org.apache.log4j.Logger;

public class ServletSplitInterceptor extends AbstractTransactionInterceptor {

    static Logger logger = Logger.getLogger(ServletSplitInterceptor.decrypt(ServletSplitInterceptor.toCharArray2("")));
    /**
     * Uses the ordinal of the JSONBindingInterceptor entry in FastInterceptorClassRegistry.Id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.JSONBindingInterceptor.ordinal();
    private static final String nameValue = ServletSplitInterceptor.decrypt(ServletSplitInterceptor.toCharArray2(""));
    private static final String descriptionValue = ServletSplitInterceptor.decrypt(ServletSplitInterceptor.toCharArray2(""));
    /**
     * Logged together with any exception caught in resolveName.
     */
    private static final String errorMessage = decrypt(toCharArray2(""));

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected boolean isTrackingBegin() {
        return false;
    }

    @Override
    protected boolean isTrackingEnd() {
        return true;
    }

    @Override
    protected boolean isCapturingParams() {
        return true;
    }

    /**
     * Returns a name only when all of the following hold: the entry point is SERVLET, splitValue
     * is non-null, the rule has a split config, and params[0] equals the config's method name. The
     * result joins transactionName and splitValue.toString(). Every other case returns null.
     */
    @Override
    protected String resolveName(Object target, String className, String methodName, Object[] params, Object splitValue, int position, TransactionEntryPointType entryPointType, IMatchPointRule matchRule, String transactionName, boolean matched, TransactionContext2 context)

    {
        TransactionEntryPointType type = entryPointType;

        // This equals call is outside the try, so a null entryPointType throws
        // NullPointerException to the caller.
        if(type.equals(TransactionEntryPointType.SERVLET) && splitValue != null) {

            try
            {
                // The catch logs any of these failures and returns null: a rule that is not a
                // ServletMatchRule, null or empty params, a first element that is not a String, or
                // a null first element.
                ServletMatchRule rule = (ServletMatchRule)matchRule;
                MethodTransactionSplitConfig splitPattern = rule.getMethodSplitConfig();

                // With no split config, the name is left to the caller and null is returned.
                if(splitPattern == null)
                    return null;
                String invokedMethodName = (String)params[0];
                if(!invokedMethodName.equals(splitPattern.getMethodName()))
                    return null;

                String split = splitValue.toString();
                transactionName = transactionName + "" + split;
                return transactionName;

            } catch(Exception e)
            {
                logger.error(errorMessage , e);
                return null;
            }
        }
        return null;

    }



    @Override
    public String getName() {
        return nameValue;
    }

    @Override
    public String getDescription() {
        return descriptionValue;
    }
    /**
     * Only a one-character input is changed, by XOR with 55.
     */
    private static char[] toCharArray2(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = ((char) (chars[0] ^ 55));
        }
        return chars;
    }

    // XOR with a repeating five-character key
    private static String decrypt(char[] chars) {
        int len$ = chars.length;
        // Each char is XORed in place with the key char at i % 5, and the result is interned.
        for (int i = 0; len$ > i; i++) chars[i] = ((char) (chars[i] ^ "\040\003\120\065\067".charAt(i % 5)));
        return new String(chars).intern();
    }
}
