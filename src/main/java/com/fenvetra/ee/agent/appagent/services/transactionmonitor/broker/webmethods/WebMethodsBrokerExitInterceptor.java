/*
 * Writes the current transaction's GUID into an outgoing WebMethods Broker message at the exit
 * point. captureEntryState resolves the GUID from the transaction context and applies it with
 * EntryInterceptor.applyTransactionGuid; WebMethodsBrokerEntryInterceptor reads GUIDs with
 * EntryInterceptor.getTransactionGuid. Both createExitCallState and captureEntryState unwrap the
 * message through extractFirstArgument. Injection is skipped while WebMethodsSettingsListener
 * reports the feature disabled, and captureExitCallState records nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

/**
 * Gathers and appends exit call information for
 * WebMethods Broker transactions.
 *
 */
public class WebMethodsBrokerExitInterceptor extends AbstractExitPointInterceptor
{

    private static final Logger logger = Logger.getLogger(encode(encode("")));

    private static final String description = encode(encode(""));
    private static final String name = encode(encode(""));
    private final DefaultNameResolver exitCallHelper = new DefaultNameResolver();
    /**
     * This is the shared singleton, so a property change the listener receives takes effect here
     * on the next call.
     */
    private final WebMethodsSettingsListener monitorSettings = WebMethodsSettingsListener.getInstance();

    /**
     * Debug messages indexed by the unwrap step that found nothing: 0 for a null first argument, 1
     * for an empty array, 2 for a null first element.
     */
    private static final String []messages = {
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
    };
    
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WebMethodsBrokerExit.ordinal();
    
    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 mi, AbstractExitPointInterceptor m,
            Object target, String className, String methodName, Object[] args,
            int trackingMask)
    {
        Object paramArg = extractFirstArgument(args);
        
        // The state gets the unwrapped message, possibly null, together with the target.
        return new WebMethodsBrokerTransactionState(this, paramArg, target);
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    protected boolean shouldTrackExitCall()
    {
        return true;
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord transactionState)
    {
        return true;
    }

    @Override
    protected ExitCallBackendInfo createExitCallHandler(
            Object target, String className, String methodName, Object[] args,
            Throwable throwable, Object returnValue,
            ExitCallFrame exitCallFrame, TransactionRecord trr)
    {
        // A new backend info object is built on every call, and none of the arguments are read.
        return new WebMethodsBrokerBackendInfo();
    }

    @Override
    protected boolean shouldCaptureEntry(int trackingMask)
    {
        // The tracking mask is ignored: entry capture is always requested here and exit capture
        // never is.
        return true;
    }
    
    @Override
    protected boolean shouldCaptureExit(int trackingMask)
    {
        return false;
    }
    
    @Override
    protected boolean isTrackingEnabled()
    {
        return true;
    }

    @Override
    protected void captureEntryState(Object target, String className, String methodName, Object[] args, Throwable throwable, Object returnValue, TransactionContext5 tm, int monitoringType)
    {
    	// Checked on every call, so turning the property off stops GUID injection from the next
    	// call on.
    	if (monitorSettings.isEnabled() == false)
    		return;

        // The GUID comes from the current transaction context through DefaultNameResolver.
        String guid = exitCallHelper.resolveName(tm);

        Object paramArg = extractFirstArgument(args);

        // A null message from extractFirstArgument is passed on to applyTransactionGuid unchanged.
        EntryInterceptor.applyTransactionGuid(logger, paramArg, guid);
    }

    @Override
    protected void captureExitCallState(TransactionRecord be, Object target,
            String className, String methodName, Object[] args,
            Throwable throwable, Object returnValue, SnapshotExitCall sec)
    {
    }


    private Object extractFirstArgument(Object [] args)
    {
        // Expects args[0] to be an Object array and returns that array's first element. For
        // example, {new Object[]{msg}} yields msg, while {new Object[0]} yields null and logs
        // messages[1]. Each null or empty level returns null, and logs only when debug is enabled.
        Object paramArg = args[0];
        if (paramArg == null)
        {
            if (logger.isDebugEnabled() == true)
                logger.debug(messages[0]);
            return null;
        }
        
        Object []paramArgs = (Object []) paramArg;
        if (paramArgs.length == 0)
        {
            if (logger.isDebugEnabled() == true)
                logger.debug(messages[1]);
            return null;
        }
        
        paramArg = paramArgs[0];
        if (paramArg == null)
        {
            if (logger.isDebugEnabled() == true)
                logger.debug(messages[2]);
            return null;
        }
        
        return paramArg;
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    // Reverses the XOR masking applied to the embedded string constants
    private static char[] encode(String text)
    {
        char[] chars = text.toCharArray();
        // A one-character input is XORed with 0x42 first; the positional pass then applies key 60
        // at index 0.
        if (chars.length == 1)
        {
            chars[0] ^= 0x42;
        }
        return chars;
    }

    private static String encode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key cycles 60, 37, 48, 88, 66 by index modulo 5; for example, index 9 gives 9 %
            // 5 = 4 and key 66.
            switch (i % 5)
            {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
