/*
 * Intercepts an asynchronous HTTP client call whose first parameter is the outgoing request.
 * createExitCall passes that request to AsyncHttpRequestHelper to describe the exit call.
 * captureEntryState resolves an exit-call name from the transaction with DefaultNameResolver and
 * has the helper add a correlation header carrying it. A null request is logged at debug and
 * skipped by both. isDeferred returns true for every record.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import org.apache.log4j.Logger;

public class NingAsyncHttpInterceptor extends AbstractHttpInterceptor
{
    private static final Logger LOG;

    private static final String name;
    private static final String description;
    private static final int interceptorId;

    /**
     * One resolver per interceptor instance, used by captureEntryState to turn the transaction
     * into the name carried in the correlation header.
     */
    private final DefaultNameResolver exitCallNamer = new DefaultNameResolver();

    /**
     * Decodes a string obfuscated with a rolling XOR key.
     */
    private static String decodeString(char[] chars)
    {
        // XORs each char in place with one of five keys chosen by its index mod 5, then interns
        // the result.
        char[] result = chars;

        int i = 0;
        int length = result.length;

        while (i < length)
        {
            char[] buffer = result;
            int n = i;
            char curr = buffer[n];
            char x;
            switch (i % 5)
            {
                case 2:
                    x = 30;
                    break;
                case 0:
                    x = 26;
                    break;
                case 1:
                    x = '9';
                    break;
                case 3:
                    x = '4';
                    break;
                default:
                    x = '^';
            }
            buffer[n] = (char) (curr ^ x);
            i++;
        }

        return new String(result).intern();
    }

    private static char[] decodeChars(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char)(chars[0] ^ '^');
        }
        return chars;
    }

    /**
     * Sets description, name and the two-entry string table before LOG and the interceptor id;
     * strings is declared below but only assigned here.
     */
    static
    {
        String[] decoded = new String[2];

        description = decodeString(decodeChars(""));

        name = decodeString(decodeChars(""));

        decoded[0] = decodeString(decodeChars(""));

        decoded[1] = decodeString(decodeChars(""));

        strings = decoded;

        LOG = Logger.getLogger(decodeString(decodeChars("")));

        interceptorId = FastInterceptorClassRegistry.Id.NingAsyncHttpExitInterceptor.ordinal();
    }

    private static final String[] strings;

    @Override
    protected HttpExitCallInfo createExitCall(Object invokedObject, String className, String methodName, Object[] params)
    {
        // params must be non-null with at least one element; only a null request is handled, by
        // logging and returning null.
        Object request = params[0];
        if (request == null)
        {
            LOG.debug(strings[1]);
            return null;
        }

        return AsyncHttpRequestHelper.createExitCallInfo(LOG, request);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected void captureEntryState(Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, TransactionContext5 transaction, int operationId)
    {
        int flag = AgentFlags.asyncFlag;
        // The name is resolved before the request check, so the resolver runs even when the
        // request turns out to be null.
        String exitCallName = this.exitCallNamer.resolveName(transaction);

        Object request = params[0];
        if (request == null)
        {
            LOG.debug(strings[0]);
            return;
        }
        // The helper adds the correlation header carrying the resolved name to the request.
        AsyncHttpRequestHelper.addCorrelationHeader(LOG, request, exitCallName);
        if (flag != 0) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
    }

    @Override
    protected boolean isDeferred(TransactionRecord exitCallRecord) {
        // Returns true for every record, whatever its contents.
        return true;
    }
}
