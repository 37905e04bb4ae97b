/*
 * Starts a servlet-style transaction for a call whose second argument is treated as the request,
 * when the name resolver finds a non-empty name for that request. The begin hook does nothing when
 * ConfigChangeListener reports the feature disabled; otherwise ServletInterceptor drives the rest.
 * During that flow, createTransaction pulls HttpRequestData from the parent context, attaches the
 * request and stores it in HttpTransactionHolder. bindEntryPoint then puts the request into the
 * current transaction's properties. The end hook always clears HttpTransactionHolder, even when
 * the begin hook returned null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpTransactionHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Arrays;

public class PlayEntryInterceptor extends ServletInterceptor {
    private static final Logger logger = Logger.getLogger(DecodeString(prepareChars("")));
    private static final String displayName = DecodeString(prepareChars(""));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.PlayEntryPointInterceptor.ordinal();
    private static final String descriptionText = DecodeString(prepareChars(""));
    /**
     * Looked up once for each interceptor instance and used by bindEntryPoint to reach the current
     * transaction.
     */
    private final TransactionMonitor transactionMonitor = TransactionMonitorService3.getTransactionMonitor();
    private final ConfigChangeListener servletHelper = ConfigChangeListener.getInstance();
    /**
     * One static resolver is shared by all instances; it is used only by matchesInterceptedCall.
     */
    private static final ServletHandler requestNames = new ServletNameResolver();
    private static final String[] strings = new String[]{
        DecodeString(prepareChars("")),
        DecodeString(prepareChars("")),
        DecodeString(prepareChars("")),
        DecodeString(prepareChars("")),
        DecodeString(prepareChars(""))
    };

    @Override
    public Object onMethodBeginTracked(Object origin, String originClassName, String methodSignature, Object[] params, int agentCallId) {
        logger.debug(strings[4]);
        // When the listener reports disabled, null is returned before ServletInterceptor runs, so
        // no transaction is started for this call.
        if (!this.servletHelper.isEnabled()) {
            logger.debug(strings[3]);
            return null;
        }
        return super.onMethodBeginTracked(origin, originClassName, methodSignature, params, agentCallId);
    }

    @Override
    public void onMethodEndTracked(Object interceptTrace, Object origin, String originClassName, String methodSignature, Object[] params, Throwable throwable, Object returnedValue, int agentCallId) {
        logger.debug(strings[1]);
        // Clearing comes before the null check, so a request stored by createTransaction does not
        // remain on this thread after the call ends.
        HttpTransactionHolder.clear();
        if (interceptTrace == null) {
            return;
        }
        super.onMethodEndTracked(interceptTrace, origin, originClassName, methodSignature, params, throwable, returnedValue, agentCallId);
    }

    @Override
    protected TransactionContext2 createTransaction(TransactionContext3 parentInterceptCtx, Object origin, String originClassName, String methodSignature, Object[] params, int agentCallId) {
        Object request = this.extractRequest(params);
        // A call that does not have exactly two arguments gives no request, and no transaction
        // context is created.
        if (request == null) {
            return null;
        }
        // This assumes the parent context holds an HttpRequestData; the same object is filled in,
        // published to the holder and returned as the transaction context.
        HttpRequestData callInfo = (HttpRequestData)parentInterceptCtx.getContext(HttpRequestData.class);
        callInfo.attach(request, origin, originClassName);
        HttpTransactionHolder.set(callInfo.getRequest());
        return callInfo;
    }

    @Override
    protected boolean matchesInterceptedCall(Object origin, String originClassName, String methodSignature, Object[] params) {
        Object request = this.extractRequest(params);
        // A call counts as a match only when the resolver returns a non-empty name; a null name is
        // treated as no match.
        return !StringUtils.isEmpty(requestNames.resolveExitName(logger, request));
    }

    private Object extractRequest(Object[] params) {
        // Only exactly two arguments are accepted, and the request is the second. For example,
        // [ctx, req] gives req, while a three-element array or null gives null and, at debug
        // level, logs the array.
        if (params == null || params.length != 2) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[0] + Arrays.toString(params) + "");
            }
            return null;
        }
        return params[1];
    }

    @Override
    protected void bindEntryPoint(TransactionContext3 parentInterceptCtx, String servletName, TransactionContext2 transactionSupport) {
        HttpRequestData callInfo = (HttpRequestData)transactionSupport;
        // This assumes a current transaction exists by this point; a null tx would throw
        // NullPointerException on getProperties.
        TransactionContext5 tx = this.transactionMonitor.getCurrentTransaction();
        tx.getProperties().put(strings[2], callInfo.getRequest());
    }

    @Override
    protected Object getRequest(Object[] params) {
        // Gives ServletInterceptor the same request that createTransaction and
        // matchesInterceptedCall use.
        return this.extractRequest(params);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return descriptionText;
    }

    /**
     * Only a one-character input is changed, by XOR with 26; empty and longer inputs pass through
     * unchanged.
     */
    private static char[] prepareChars(String letters) {
        char[] characters = letters.toCharArray();
        if (characters.length == 1) {
            characters[0] = (char) (characters[0] ^ 26);
            return characters;
        }
        return characters;
    }

    // XOR-decodes an embedded string constant.
    private static String DecodeString(char[] arrayOfChars) {
        int j = arrayOfChars.length;
        // The length is read once before the loop; each char is XORed with one of five keys,
        // chosen by i % 5.
        for (int i = 0; i < j; ++i) {
            switch (i % 5) {
                case 0: {
                    arrayOfChars[i] = (char) (arrayOfChars[i] ^ 75);
                    break;
                }
                case 1: {
                    arrayOfChars[i] = (char) (arrayOfChars[i] ^ 80);
                    break;
                }
                case 2: {
                    arrayOfChars[i] = (char) (arrayOfChars[i] ^ 91);
                    break;
                }
                case 3: {
                    arrayOfChars[i] = (char) (arrayOfChars[i] ^ 17);
                    break;
                }
                default: {
                    arrayOfChars[i] = (char) (arrayOfChars[i] ^ 26);
                }
            }
        }
        return new String(arrayOfChars).intern();
    }
}
