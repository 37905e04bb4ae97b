/*
 * Handles an outgoing HTTP call in two ways: it builds an HTTP exit call from the outgoing
 * request, and it writes a correlation header into that request. Both createExitCall and
 * captureEntryState start from params[0], from which readCorrelationField pulls an inner
 * transaction object by a named field. createExitCall reads the request object from that inner
 * object and then its host, port, URI, query and scheme by reflection to build an
 * HttpExitCallInfo. captureEntryState reads the header map from the same inner object and puts the
 * header built by TransactionDefinitionSet under a fixed header name, using the no-correlation
 * header when there is no context. The field names, method name, log messages and logger category
 * come from the strings table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.Map;

public class TibcoBWServletTransportInterceptor extends AbstractHttpInterceptor
{
    /**
     * Index 0 is the host field, 1 the request field, 2 the port field, 3 the scheme field, 4 the
     * query field, 5 the URI field and 6 the shared error message. Index 7 is the debug message
     * for when no header is written, 8 the headers field, 9 the debug prefix, 10 the header name,
     * 11 the map method name, 12 the inner transaction field and 13 the error for reading it.
     */
    private static final String[] strings = new String[14];
    private static final String name = decodeStrings(prepareChars(""));
    private static final String description = decodeStrings(prepareChars(""));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.TibcoBWServletTransportDriverTransactionDecorator.ordinal();
    private static final Logger logger = Logger.getLogger(decodeStrings(prepareChars("")));
    /**
     * The method named strings[11] is looked up with two Object parameters, which match the header
     * name and value passed to it.
     */
    private static final Class reflectArgTypes[] = {Object.class, Object.class};
    
    static {
    	strings[0] = decodeStrings(prepareChars(""));
		strings[1] = decodeStrings(prepareChars(""));
		strings[2] = decodeStrings(prepareChars(""));
		strings[3] = decodeStrings(prepareChars(""));
		strings[4] = decodeStrings(prepareChars(""));
		strings[5] = decodeStrings(prepareChars(""));
		strings[6] = decodeStrings(prepareChars(""));
		strings[7] = decodeStrings(prepareChars(""));
		strings[8] = decodeStrings(prepareChars(""));
		strings[9] = decodeStrings(prepareChars(""));
		strings[10] = decodeStrings(prepareChars(""));
		strings[11] = decodeStrings(prepareChars(""));
		strings[12] = decodeStrings(prepareChars(""));
		strings[13] = decodeStrings(prepareChars(""));
    }

    @Override
    protected HttpExitCallInfo createExitCall(Object invokedObj, String invokedClass, String invokedMethod, Object[] params)
    {
	    String requestFieldName = strings[1];
		String uriFieldName = strings[5];
		String queryFieldName = strings[4];
		String hostFieldName = strings[0];
		String portFieldName = strings[2];
		String schemeFieldName = strings[3];

    	HttpExitCallInfo httpExitCall = null;
    	// params[0] must exist, and a null inner object skips everything and returns null.
    	Object httpTransaction = readCorrelationField(params[0]);
    	if (httpTransaction != null)
		{
			try
			{
		        String hostname, uri, query, scheme;
		        int port;
		        Object httpRequestImplObj = ReflectionUtil.getFieldValue(httpTransaction, requestFieldName);
				hostname = (String)ReflectionUtil.getFieldValue(httpRequestImplObj, hostFieldName);
				// The port field is unboxed from Integer, so a null value throws
				// NullPointerException; the generic catch below logs it and the result stays null.
				port = ((Integer)ReflectionUtil.getFieldValue(httpRequestImplObj, portFieldName)).intValue();
				uri = (String)ReflectionUtil.getFieldValue(httpRequestImplObj, uriFieldName);
				query = (String)ReflectionUtil.getFieldValue(httpRequestImplObj, queryFieldName);
				scheme = (String)ReflectionUtil.getFieldValue(httpRequestImplObj, schemeFieldName);
				// The constructor takes its arguments in the order scheme, host, port, URI, query.
				httpExitCall = new HttpExitCallInfo(scheme, hostname, port, uri, query);
			}
			catch (ReflectionException2 ex)
			{
				if(!ex.isSuppressed()){
					logger.error(strings[6], ex);
				}
			}
			catch (Exception ex)
			{
				// Any other failure, such as a field of an unexpected type, is always logged and
				// also yields null.
				logger.error(strings[6], ex);
			}
		}
        return httpExitCall;
    }

    @Override
    protected void captureEntryState(Object invokedObj, String invokedClass, String invokedMethod, Object[] params,
            			 Throwable thrown, Object returnVal, TransactionContext5 context, int cfrSector)
    {
    	String headersFieldName = strings[8];
    	String correlationHeaderName = strings[10];
    	String headerMethodName = strings[11];

        Object httpTransaction = readCorrelationField(params[0]);
    	if (httpTransaction != null)
		{
    		try
    		{
    			Map requestHeader = (Map)ReflectionUtil.getFieldValue(httpTransaction, headersFieldName);
    			// A null header map ends the call silently, without the debug message at the end.
    			if (requestHeader == null)
    				return;
    			
    			String correlationData;
    			
    			// Without a context, the request still receives the header, carrying the
    			// no-correlation value.
    			if (context != null)
    				correlationData = TransactionDefinitionSet.buildHeader(context, context.getRecord());
    			else
    				correlationData = TransactionDefinitionSet.getNoCorrelationHeader();
    				
	       		// Calls the map's method named strings[11] with the pair (header name, correlation
	       		// data).
	       		ReflectionUtil.invokeMethod(requestHeader, headerMethodName, reflectArgTypes, 
	       			new Object[] {correlationHeaderName, correlationData});
	       		if (logger.isDebugEnabled()){
	       			logger.debug(strings[9] + correlationData);
	       		}
	       		// Returning here keeps the "nothing written" debug message below from being logged
	       		// after a successful write.
	       		return;
    		}
    		catch (ReflectionException2 ex)
    		{
    			if(!ex.isSuppressed()){
    				logger.error(strings[6], ex);
    			}
    			return;
    		}
    		catch (Exception ex)
    		{
    			logger.error(strings[6], ex);
    			// By default an error ends the method here; only when
    			// AgentFlags.continueAfterError is set does control fall through to the debug
    			// message below.
    			if (!AgentFlags.continueAfterError) {
    				return;
				}
    		}
		}
    	// Reached when params[0] yields no inner object, or after a non-reflection error while
    	// continueAfterError is set.
    	if (logger.isDebugEnabled()){
    		logger.debug(strings[7]);
    	}
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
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
     * Returns null when the read fails, logging the error unless it is marked suppressed, and both
     * callers treat null as nothing to do.
     */
    private Object readCorrelationField(Object o) {
    	String transactionFieldName = strings[12];
    	Object httpTransactionImpl = null;

		try
		{
			httpTransactionImpl = ReflectionUtil.getFieldValue(o, transactionFieldName);
		}
		catch (ReflectionException2 ex)
		{
			if(!ex.isSuppressed()){
				logger.error(strings[13], ex);
			}
		}
		return httpTransactionImpl;
    }
    
	/**
	 * A one-character input is XORed with 99, and input of any other length passes through
	 * unchanged.
	 */
	private static char[] prepareChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			char tmp = chars[0];
			tmp ^= 99;
			chars[0] = tmp;
		}
		return chars;
	}

	/**
	 * XORs each char in place by index mod 5 and interns the result; for example, index 13 gives
	 * 13 % 5 = 3 and key 29.
	 */
	private static String decodeStrings(char[] chars) {
		for (int i = 0, j = chars.length; j > i; ++i) {
			char tmp2 = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 11;
				break;
			case 1:
				key = 33;
				break;
			case 2:
				key = 68;
				break;
			case 3:
				key = 29;
				break;
			default:
				key = 99;
			}
			chars[i] = (char) (tmp2 ^ key);
		}
		return new String(chars).intern();
	}


}
