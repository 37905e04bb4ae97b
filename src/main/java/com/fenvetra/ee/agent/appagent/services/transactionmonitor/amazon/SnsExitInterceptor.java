/*
 * Records calls as CUSTOM exit points without capturing entry or exit state and without injecting
 * any header. Each tracked call gets a ReflectiveSingleNameConfig built from its arguments, and
 * that state's short name becomes the exit call's detail string. Backend information comes from
 * NullBackendInfoProvider. The name, exit point name, description and logger are built in the
 * static block, and the interceptor id is the ordinal of SNSExitInterceptor in
 * FastInterceptorClassRegistry.Id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class SnsExitInterceptor extends AbstractExitPointInterceptor
{
    private static final String name;
    private static final String exitPointName;
    private static final String description;
    private static final Logger LOG;
    /**
     * Taken from an enum ordinal, so it changes if the order of the Id constants changes.
     */
    private static final int interceptorId;

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 context, AbstractExitPointInterceptor i, Object invokedObj, String clazzName,
            String methodName, Object[] args, int invocationKey) {
        // captureExitCallState only sets a detail string for records of this
        // ReflectiveSingleNameConfig type.
        return new ReflectiveSingleNameConfig(args, this);
    }

    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object invokedObject, String clazzName, String methodName, Object[] args, Throwable thrown,Object returnValue, ExitCallFrame ecData, final TransactionRecord t)
    {
        // Every call gets the same provider instance, whatever its arguments or outcome.
        return NullBackendInfoProvider.getInstance();
    }

    /**
     * Entry and exit capture are both off, so captureEntryState below is never needed for its
     * work.
     */
    @Override
    protected boolean shouldCaptureEntry(int invocationKey)
    {
        return false;
    }

    @Override
    protected boolean shouldCaptureExit(int invocationKey)
    {
        return false;
    }

    @Override
    protected void captureEntryState(Object invokedObject, String clazzName, String methodName, Object[] args, Throwable thrown,Object returnValue, TransactionContext5 context, int invocationKey)
    {
        // no op
    }

    @Override
    protected boolean shouldTrackExitCall()
    {
        return true;
    }

    /**
     * Returns true for every record without consulting shouldTrackExitCall, unlike
     * AbstractAmazonExitInterceptor.
     */
    @Override
    protected boolean requiresExitCallTracking(TransactionRecord t)
    {
        return true;
    }

    /**
     * A record of any other type leaves the exit call without a detail string.
     */
    @Override
    protected void captureExitCallState(TransactionRecord t, Object invokedObj, String clazzName, String methodName, Object[] args, Throwable thrown, Object returnValue, SnapshotExitCall exitCall)
    {
        if (t instanceof ReflectiveSingleNameConfig)
        {
            exitCall.setDetailString(t.getShortName());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName()
    {
        return exitPointName;
    }

    /**
     * Not an override here; it gives the static logger built in the static block.
     */
    protected Logger getLogger()
    {
        return LOG;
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

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result. For example, index 3 gives key 108.
     */
    private static String decode(char[] cArray)
    {
        int nLen = cArray.length;
        for (int i=0; i< nLen; i++)
        {
            char c = cArray[i];
            int key = 0;
            switch(i%5)
            {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 108;
                    break;
                case 4:
                    key = 111;
                    break;
            }
            cArray[i] = (char) (c ^ key);
        }
        return new String(cArray).intern();
    }

/**
 * Only a one-character input is changed, by XOR with 'o'; longer inputs pass through unchanged.
 */
private static char[] encode(String s)
{
    char[] enc = s.toCharArray();
    if(enc.length == 1)
    {
        enc[0]=(char)(enc[0]^'o');
    }

    return enc;
}
static
    {
        name = decode(encode(""));
        exitPointName = decode(encode(""));
        description = decode(encode(""));
        LOG = Logger.getLogger(decode(encode("")));
        interceptorId = FastInterceptorClassRegistry.Id.SNSExitInterceptor.ordinal();
    }
}
