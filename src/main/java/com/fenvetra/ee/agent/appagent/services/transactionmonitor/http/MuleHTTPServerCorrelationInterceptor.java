/*
 * Starts server-side transactions for Mule HTTP requests and ties each one to its upstream caller
 * through a correlation header. onMethodBeginTracked looks up a correlation source, by default the
 * first argument, and reads the header from it with MuleCorrelationHelper. It passes the header to
 * TransactionDefinitionSet.processIncomingHeader before running the ServletInterceptor entry
 * logic, and returns the parent result wrapped together with whether correlation succeeded.
 * createTransaction stores the same source and the invoked object in a ReflectiveHttpRequest from
 * the request context, and bindEntryPoint reads that object back to record the request URL on the
 * snapshot. A failure to read the header switches correlation off through a static flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.util.ResultWrapper;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import org.apache.log4j.Logger;

/**
 * This class is for getting the correlation header from Mule HTTP java instrumentation.
 */
public class MuleHTTPServerCorrelationInterceptor extends ServletInterceptor
{
	private static final String[] strings = new String[5];
	private static final int interceptorId = FastInterceptorClassRegistry.Id.MuleHTTPServerCorrelationInterceptor.ordinal();

    private static final Logger logger = Logger.getLogger(decodeString(prepareChars("")));

    /**
     * The flag is static, so it is shared by every instance and subclass. Once a read failure sets
     * it to true, nothing here resets it, and all later requests skip correlation.
     */
    private static boolean correlationDisabled = false;
    
    static {
    	strings[0] = decodeString(prepareChars(""));
		strings[1] = decodeString(prepareChars(""));
		strings[2] = decodeString(prepareChars(""));
		strings[3] = decodeString(prepareChars(""));
		strings[4] = decodeString(prepareChars(""));
    }

	@Override
	public Object onMethodBeginTracked(Object invokedObj, String invokedClass, String invokedMethod, Object[] params, int fcSector)
    {
        // Stays false unless a header is found and processIncomingHeader accepts it, so a
        // disabled, missing or unreadable source reports no correlation.
        boolean successfulCorrelation = false;

        if (!correlationDisabled)
        {
            Object correlationSourceObj = getCorrelationSource(invokedObj, params);

            if (correlationSourceObj != null)
            {
                // beginCorrelation is called whenever a source exists, even if reading the header
                // then fails or yields null.
                this.getTransactionMonitor().beginCorrelation();
                String correlationHeader = null;
               try {
                    correlationHeader = MuleCorrelationHelper.getCorrelationHeader(correlationSourceObj, logger);

                }
                catch (ReflectionException2 ex)
                {
                    if(!ex.isSuppressed()){
                    	logger.error(strings[0], ex);
                    }
                    //Disable correlation if the source object can't be read.
                    correlationDisabled = true;

                }

                if (correlationHeader != null){
                    if (logger.isDebugEnabled()){
                        logger.debug(strings[1]+correlationHeader);
                    }
                    successfulCorrelation = TransactionDefinitionSet.processIncomingHeader(correlationHeader);
                }
            }
        }

        // The parent entry logic runs in every case, correlated or not. The boolean travels in the
        // wrapper and does not change the parent's own return value.
        return ResultWrapper.wrap(super.onMethodBeginTracked(invokedObj, invokedClass, invokedMethod, params, fcSector),
                successfulCorrelation);
    }

    /**
     * Both servlet accessors return null for Mule. Request data instead comes from the
     * ReflectiveHttpRequest that createTransaction builds.
     */
    @Override
    protected Object getRequest(Object[] params)
    {
        return null;
    }

    @Override
    protected Object getResponse(Object[] params)
    {
        return null;
    }

    @Override
    protected TransactionContext2 createTransaction(TransactionContext3 request, 
    		Object invokedObj, String invokedClass, String invokedMethod, Object[] params, int cfrSector) {
        // A null invoked object yields no transaction.
        if (invokedObj == null) 
            return null;
        // The request context supplies the ReflectiveHttpRequest, which is filled with the
        // correlation source and the invoked object and returned as the transaction.
        ReflectiveHttpRequest mcd = request.getOrCreate(ReflectiveHttpRequest.class);
        mcd.setRequest(getCorrelationSource(invokedObj, params), invokedObj);
        return mcd;
    }

    @Override
    protected void bindEntryPoint(TransactionContext3 reqCtx, String requestURI, TransactionContext2 txn)
    {
        // The counter is read before the snapshot work and written back one higher only when
        // AgentFlags.counting is on; otherwise it is left as it was.
        int counter = AgentFlags.counter;

        // The cast relies on txn being the ReflectiveHttpRequest returned by createTransaction.
        // The requestURI argument is not used, because the URL comes from that object.
        ReflectiveHttpRequest mcd = (ReflectiveHttpRequest) txn;

        this.getTransactionMonitor().getCurrentTransaction().getSnapshot().addProperty(strings[3], mcd.getRequestUrl());
        if (AgentFlags.counting) {
            AgentFlags.counter = ++counter;
        }
    }

    private TransactionMonitor getTransactionMonitor()
    {
        return TransactionMonitorService3.getTransactionMonitor();
    }

    /**
     * Returns the name of the interceptor
     */
    @Override
    public String getName()
    {
        return strings[2];
    }

    /**
     * Returns the description of the interceptor
     */
    @Override
    public String getDescription()
    {
        return strings[4];
    }

    /**
     * Returns the id of the interceptor
     */
    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    /**
     * The default source is params[0], so params must hold at least one element or this throws
     * ArrayIndexOutOfBoundsException. Mule34HTTPServerCorrelationInterceptor overrides this to
     * read a field of the invoked object instead.
     */
    protected Object getCorrelationSource(Object invokedObj, Object[] params)
    {
        return params[0]; // the first parameter is the correlation source
    }
    /**
     * A one-character input is XORed with 47, and input of any other length passes through
     * unchanged.
     */
    private static char[] prepareChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			char tmp = chars[0];
			tmp ^= 47;
			chars[0] = tmp;
		}
		return chars;
	}

	/**
	 * XORs each char in place by index mod 5 and interns the result; for example, index 6 gives 6
	 * % 5 = 1 and key 15.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, j = chars.length; j > i; ++i) {
			char tmp2 = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 85;
				break;
			case 1:
				key = 15;
				break;
			case 2:
				key = 66;
				break;
			case 3:
				key = 10;
				break;
			default:
				key = 47;
			}
			chars[i] = (char) (tmp2 ^ key);
		}
		return new String(chars).intern();
	}

}
