/*
 * Marks the current transaction as being inside a naming call while an intercepted method runs.
 * onMethodBeginTracked gets the current transaction from the transaction monitor, sets its
 * in-naming-call flag, and returns that context. onMethodEndTracked casts the value it receives to
 * a TransactionContext5 and clears the flag. shouldCallOnMethodEnd returns true so the end hook is
 * invoked. The interceptor id is the ordinal of the NamingManagerInterceptor entry in the fast
 * interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import org.apache.log4j.Logger;

public class CallbackClassInterceptor extends AbstractBciInterceptor {
    /**
     * Fixed at class load as an enum ordinal, so reordering FastInterceptorClassRegistry.Id
     * changes the id this interceptor reports.
     */
    private static final int INTERCEPTOR_ID;
    static Logger logger;
    private static final String name;
    private static final String description;
    /**
     * Debug message prefixes: index 0 is logged on method begin and index 1 on method end.
     */
    private static final String[] strings;

    static{
        String[] values = new String[2];
        description = decode(prepare(""));
        name = decode(prepare(""));
        values[0] = decode(prepare(""));
        values[1] = decode(prepare(""));

        strings = values;
        INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.NamingManagerInterceptor.ordinal();
        logger = Logger.getLogger(decode(prepare("")));
    }

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    
    /**
     * Returns null and sets no flag when the monitor reports no current transaction; the debug
     * message is built only when debug logging is on.
     */
    public Object onMethodBeginTracked(Object pInvokedObject, String pClassName, String pMethodName, Object[] pParams, int pExecutionId) {
      boolean se = com.fenvetra.ee.agent.util.AgentFlags.se;
      TransactionContext5 context = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();

      if(context != null){
            
            if(logger.isDebugEnabled()){
                logger.debug(strings[0] + pMethodName);
            }
            
            context.setInNamingCall(true);
        }

        if(com.fenvetra.ee.agent.util.AgentFlags.active){
            com.fenvetra.ee.agent.util.AgentFlags.se = !se;
        }
        return context;    
     
    }

    
     public void onMethodEndTracked(Object pReturnValueObjref, Object pInvokedObject, String pClassName, String pMethodName, Object[] pParams, Throwable pThrownExceptionObjref, Object pBeginExecutionReturnValue, int pExecutionId) {
        // A null value means there is no context to update, so the hook does nothing.
        if(pReturnValueObjref == null){
            return;
        }
        
        TransactionContext5 context = (TransactionContext5) pReturnValueObjref;
      
        if(logger.isDebugEnabled()){
            logger.debug(strings[1] + pMethodName);
        }

        context.setInNamingCall(false);
    }

    
    public String getName() {
        return name;
    }

    
    public String getDescription() {
        return description;
    }

    // Reverses the build-time string obfuscation.
    private static char[] prepare(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2a;
        }
        return chars;
    }

    /**
     * Each character is XORed in place with one of five keys picked by position modulo 5, so index
     * 7 uses the key for 7 % 5 = 2; the result is interned, so equal strings share one instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}
