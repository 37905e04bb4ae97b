/*
 * Times outgoing calls made through java.net.HttpURLConnection as HTTP exit calls of the current
 * transaction. When a call starts, createExitCallState reads the connection's URL and turns it
 * into an HttpExitCallInfo through ExitPointFactory. It then wraps that info in an HttpExitCall,
 * and a null info means no record is created. When the call ends, captureExitCallState casts the
 * same record back to HttpExitCall and copies its detail string into the snapshot exit call. Entry
 * and exit argument capture are switched off, and the three tracking checks return true
 * unconditionally.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpURLConnectionExitInterceptor extends AbstractExitPointInterceptor
{
    /**
     * Debug message fragments: index 0 goes before the class's simple name, and index 1 goes
     * between that name and the exit call in captureExitCallState.
     */
    private static final String[] strings = new String[2];
    private static final String name = decode(encode(""));
    private static final String description = decode(encode(""));
    /**
     * The value is the ordinal of the registry's HTTPResponseTimeInterceptor constant, so
     * reordering that enum changes what getInterceptorId returns.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.HTTPResponseTimeInterceptor.ordinal();
    private static final Logger logger = Logger.getLogger(decode(encode("")));
    
    static {
    	strings[0] = decode(encode(""));
		strings[1] = decode(encode(""));
    }

    @Override
    protected boolean shouldTrackExitCall()
    {
        return true;
    }

    @Override
    protected boolean isTrackingEnabled()
    {
        return true;
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord context)
    {
        return true;
    }

    /**
     * Precondition: invokedObj must be an HttpURLConnection, because any other type throws
     * ClassCastException and null throws NullPointerException on getURL. The class, method and
     * params arguments are not used. A null from ExitPointFactory.fromUrl is passed through, and
     * createExitCallState then creates no record.
     */
    protected HttpExitCallInfo createExitCall(Object invokedObj, String invokedClass, String invokedMethod, Object[] params)
    {
        URL url = ((HttpURLConnection) invokedObj).getURL();

        HttpExitCallInfo httpExitCall = ExitPointFactory.fromUrl(url);

        return httpExitCall;
    }

    @Override
    protected void captureExitCallState(TransactionRecord context, Object invokedObj, String invokedClass, String invokedMethod,
                                        Object[] params, Throwable thrown, Object returnVal, SnapshotExitCall snapshotExitCall)
    {
        // The cast assumes context is the HttpExitCall built in createExitCallState; a record of
        // any other type throws ClassCastException here.
        HttpExitCallInfo exitCall = ((HttpExitCall) context).getInfo();
        // The guard avoids building the concatenated message when debug logging is off.
        if (logger.isDebugEnabled()){
        	logger.debug(strings[0]+ this.getClass().getSimpleName() + strings[1] + exitCall);
        }
        snapshotExitCall.setDetailString(exitCall.getDetailString());
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.HTTP;
    }

    /**
     * Retrieves the name of this interceptor.
     * 
     * @return A <code>String</code> object specifying the name of this interceptor.
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Retrieves the description of this interceptor.
     * 
     * @return A <code>String</code> object specifying the description of
     * this interceptor.
     */
    @Override
    public String getDescription()
    {
        return description;
    }

	/**
	 * The interceptor and flags arguments are unused, and the HttpExitCall is bound to this
	 * instance instead.
	 */
	@Override
	protected TransactionRecord createExitCallState(
			TransactionContext3 requestContext,
			AbstractExitPointInterceptor interceptor, Object target,
			String className, String methodName, Object[] params, int flags) 
	{
		HttpExitCallInfo exitCall = createExitCall(target, className, methodName, params);
		return (exitCall != null ? new HttpExitCall(this, exitCall) : null);
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	/**
	 * Both capture predicates ignore flags and return false, which matches captureEntryState
	 * having an empty body.
	 */
	@Override
	protected boolean shouldCaptureEntry(int flags) {
		return false;
	}

	@Override
	protected boolean shouldCaptureExit(int flags) {
		return false;
	}

	/**
	 * Every argument is ignored, so the backend metadata comes straight from
	 * HttpExitCallMetadataFactory.createMetadata() with nothing taken from the invoked object or
	 * frame.
	 */
	@Override
	protected ExitCallBackendInfo createExitCallHandler(Object invokedObj,
			String invokedClass, String invokedMethod, Object[] params,
			Throwable thrown, Object returnVal, ExitCallFrame frame, TransactionRecord context) 
	{
		return HttpExitCallMetadataFactory.createMetadata();
	}
	
	@Override
	protected void captureEntryState(Object invokedObj, String invokedClass, String invokedMethod, Object[] params,
			Throwable thrown, Object returnVal, TransactionContext5 frame, int cfrSector) {
		
	}

	/**
	 * Only a one-character input is changed, by XOR with 71. Input of any other length comes back
	 * as its char array unchanged, and the result is meant as decode's input.
	 */
	private static char[] encode(String s) {
		char[] chars = s.toCharArray();
		int charsLength = chars.length;
		if (charsLength == 1) {
			char tmp = chars[0];
			tmp ^= 71;
			chars[0] = tmp;
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by its index mod 5, a five-key cycle; for example,
	 * index 7 gives 7 % 5 = 2 and key 95. The array passed in is modified rather than copied, and
	 * the result is interned so that equal strings share one instance.
	 */
	private static String decode(char[] encoded) {
		char[] encodedClone = encoded;
		for (int i = 0, j = encodedClone.length; j > i; ++i) {
			char tmp2 = encodedClone[i];
			int x3;
			switch (i % 5) {
			case 0:
				x3 = 49;
				break;
			case 1:
				x3 = 125;
				break;
			case 2:
				x3 = 95;
				break;
			case 3:
				x3 = 50;
				break;
			default:
				x3 = 71;
			}
			encodedClone[i] = (char) (tmp2 ^ x3);
		}
		return new String(encodedClone).intern();
	}

}
