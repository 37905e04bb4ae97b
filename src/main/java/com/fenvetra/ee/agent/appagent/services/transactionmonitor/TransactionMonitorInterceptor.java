/*
 * Intercepts instrumented method begin and end to carry an existing transaction onto an async
 * handoff. On begin, nothing happens unless primary mode is on, the monitor is not paused and no
 * transaction is current on the thread. Under those conditions it fetches the exit call context
 * that the demarcator stored for the invoked object. It may then rewrite that context's
 * correlation CRC when the transaction name changed, and it returns a continuing context. That
 * returned value comes back on end, where the exit call is ended, the continuing transaction
 * closed, the thread detached and endpoint collection finished. If a transaction is already
 * current on begin, the stored exit call is marked invalid instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

import java.util.List;

public class TransactionMonitorInterceptor extends AbstractBciInterceptor
{
    private final TransactionMonitor transactionMonitor;
    /**
     * Maps transaction names to CRC values for correlateExitCall. It is taken once from the
     * monitor in the constructor.
     */
    private final CorrelationCache idMapper;
    /**
     * Told to record an async endpoint on begin and to finish collecting on end.
     */
    private final ServiceEndpointFactory serviceEndpointHandler;
    //Interceptor descriptors
    public static final String interceptorDescription;
    /**
     * This and the strings array are decoded once in the static block below and hold log text.
     */
    public static final String interceptorName;
    private static final String[] strings;

    /**
     * Each entry passes through xorChars and then decodeString.
     */
    static
    {
        interceptorDescription = decodeString(xorChars(""));
        interceptorName = decodeString(xorChars(""));
        final String[] strArr = new String[]{
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
        };
        strings = strArr;
    }


    private static final Logger logger = Logger.getLogger(decodeString(xorChars("")));
    //Interceptor Ids
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AsyncHandOffExecutionInterceptor.ordinal();

    /**
     * Uses the shared monitor held by TransactionMonitorService3.
     */
    public TransactionMonitorInterceptor()
    {
        this(TransactionMonitorService3.getTransactionMonitor());
    }

    /**
     * Accepts any monitor and reads its correlation cache immediately, so the monitor must already
     * provide one.
     */
    protected TransactionMonitorInterceptor(TransactionMonitor transactionMonitor)
    {
        this.transactionMonitor = transactionMonitor;
        this.idMapper = transactionMonitor.getCorrelationCache();
        this.serviceEndpointHandler = new ServiceEndpointDetector();
    }


    /**
     * The demarcator from TransactionMonitorService3 is cast to TransactionContext and supplies
     * the stored exit call contexts.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int exitPointId)
    {
        return beginTrackedCall(invokedObject, className, methodName, paramValues, exitPointId, (TransactionContext)TransactionMonitorService3.getDemarcator());
    }


    /**
     * Returns either the continuing exit call context or null. A null return makes
     * onMethodEndTracked do nothing.
     */
    protected Object beginTrackedCall(Object invokedObject,
        String className,
        String methodName,
        Object[] paramValues,
        int exitPointId,
        TransactionContext trx)
    {
        ExitCallContext continuingCtxt = null;

        if (!TransactionMonitorService3.primaryModeEnabled)
        {
            return null;
        }

        // A paused monitor counts the call as skipped before returning null.
        if (transactionMonitor.isPaused())
        {
            transactionMonitor.countSkippedEntry();
            if (logger.isTraceEnabled())
            {
                logger.trace(strings[13]);
            }
            return null;
        }

        // The lookup key comes from toInvocationKey, which here is the invoked object, so
        // overriding it changes which stored context is found.
        ExitCallContext ecCtxt = trx.getExitCallContext(toInvocationKey(invokedObject, paramValues));

        //Check if there is an existing transaction
        TransactionContext5 currentTransaction = transactionMonitor.getCurrentTransaction();

        if (currentTransaction != null)
        {
            //Invalidate the exit call as there is an existing transaction
            if (ecCtxt != null)
            {
                SnapshotExitCall ec = ecCtxt.getSnapshotExitCall();
                if (null != ec)
                {
                    // Marking the stored exit call invalid stops it from being treated as
                    // continued, because a transaction already owns this thread.
                    ec.setValid(false);
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(strings[12] + ec
                            .getCallElement() + strings[16] + strings[11] + currentTransaction + "");
                    }
                }
            }

            // Returning null means the matching end callback performs no cleanup.
            return null;
        }

        //Check if there is an context within this custom demarcator
        if (ecCtxt != null)
        {
            if (logger.isDebugEnabled())
            {
                // The CRC is read only when debug logging is on.
                int crc = ecCtxt.getCrc();
                logger.debug(strings[14] + crc);
            }

            //Correlate the exitcall
            correlateExitCall(invokedObject, className, methodName, paramValues, getExitCallType(exitPointId), ecCtxt);

            //Create a corresponding exit call context
            continuingCtxt = trx.createContinuingExitCallContext(ecCtxt);

            if (logger.isDebugEnabled())
            {
                logger.debug(strings[15] + continuingCtxt);
            }

            // The endpoint is recorded only when a continuing context was created. At that point
            // the monitor's current transaction reflects the continuation.
            if (continuingCtxt != null)
            {
                //Save the service endpoint
                serviceEndpointHandler.detectAsyncEndpoint(invokedObject, className, methodName, paramValues, exitPointId, (ExitCallContext2) ecCtxt, transactionMonitor.getCurrentTransaction(), transactionMonitor);
            }
        }

        return continuingCtxt;
    }

    /*
     * Get the exit call type
     */
    private ExitCallType getExitCallType(int idx)
    {
        // Takes the handle of the first binding of the interceptor registered at idx. This
        // requires that interceptor to have at least one binding.
        return (ExitCallType) transactionMonitor.getBciEngine().getInterceptorRegistry().getInterceptor(idx).getBindings()[0].getHandle();
    }

    /**
     * For exit call types 5 and 6, replaces the CRC on the last exit point descriptor of
     * {@code exitContext} when the transaction name has changed, and stores the new name.
     *
     * @param exitCallType
     * @param exitContext
     */
    protected void correlateExitCall(Object invokedObject,
        String className,
        String methodName,
        Object[] paramValues,
        ExitCallType exitCallType,
        ExitCallContext exitContext)
    {
        // Evaluated once and reused, because several branches log only under debug.
        final boolean isLogDebug = logger.isDebugEnabled();

        // When correlation splitting is disabled, the context keeps its CRC and its transaction
        // name.
        if (transactionMonitor.isCorrelationSplitDisabled())
        {
            return;
        }

        //Check this exit call supportsCorrelation
        int exitType = exitCallType.getTypeId();
        if (exitType != 5 && exitType != 6)
        {
            return;
        }
        
        // The new name is derived from the call's target and arguments for this exit call type.
        final String transactionName = CallArgumentCapture.getTransactionName(invokedObject,
                        className, methodName, paramValues, exitCallType);
        if (isLogDebug)
        {
            logger.debug(strings[2] + transactionName + strings[9]);
        }
        
        //If same exitcall same backend name then no need to create new CRC
        String prevTransactionName = exitContext.getTransactionName();
        // Runs only when a previous name exists and differs. For example, with previous "A" and
        // new "B", A's CRC is looked up and compared with the last descriptor's criteria; if they
        // match, B's CRC replaces it. The name then becomes "B" whether or not the criteria
        // matched.
        if ((prevTransactionName != null) && !prevTransactionName.equals(transactionName)) {
            //Get the crc
            final Long crcValue = idMapper.lookup(prevTransactionName);
            // The comparison below uses the decimal string form of the CRC, so the criteria must
            // be stored the same way.
            final String crc = String.valueOf(crcValue);
            if (null == crcValue)
            {
                logger.debug(strings[8]);
                return;
            }
            
            List<ExitPointDescriptor> exitPointDescriptors = exitContext.getExitPoints();
            // With no exit points to update, the stored name also stays unchanged.
            if (exitPointDescriptors.isEmpty())
            {
                logger.debug(strings[3]);
                return;
            }
    
            ExitPointDescriptor lastExitPointDescriptor = exitPointDescriptors.get(exitPointDescriptors.size() - 1);
            if (null == lastExitPointDescriptor)
            {
                logger.debug(strings[7]);
                return;
            }
            
            // Only a descriptor still carrying the old name's CRC is rewritten, so criteria set
            // some other way are left alone.
            if (crc.equals(lastExitPointDescriptor.getMatchingCriteria())) {
            	//Replace the CRC of the old transaction name with the one of the new name
            	final Long newCrcValue = idMapper.lookup(transactionName);
            	// With no CRC for the new name, the method returns before the name update, so the
            	// old name is kept.
            	if (null == newCrcValue)
            	{
            	    if (isLogDebug) {
            	        logger.debug(strings[4] + transactionName + strings[6]);
            	    }
            	    return;
            	}
            	lastExitPointDescriptor.setMatchingCriteria(String.valueOf(newCrcValue));
            	if (isLogDebug) {
            	    logger.debug(strings[10] + newCrcValue);
            	}
            }
    
            //Update the transaction name in context to new name
            exitContext.setTransactionName(transactionName);
        } else {
            logger.debug(strings[5]);
        }
    	
    }

    /**
     * exitCallCtxt is whatever beginTrackedCall returned, so a null value from a skipped begin
     * causes no work.
     */
    public void onMethodEndTracked(Object exitCallCtxt,
        Object invokedObject,
        String className,
        String methodName,
        Object[] paramValues,
        Throwable throwable,
        Object returnValue,
        int bciReturnId)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[0] + exitCallCtxt + strings[1]);
        }

        if (exitCallCtxt != null)
        {
            if (!TransactionMonitorService3.primaryModeEnabled)
            {
                return;
            }

            // The demarcator is fetched again here rather than passed from begin.
            TransactionContext trx = (TransactionContext) TransactionMonitorService3.getDemarcator();

            //A Boolean marker only detaches the current thread from the transaction
            if (exitCallCtxt instanceof Boolean)
            {
                trx.removeCurrentThreadFromTransaction(throwable);
                // With branchGuard zero, detaching the thread is the whole effect for a Boolean
                // marker.
                if (AgentFlags.branchGuard == 0)
                {
                    return;
                }
            }

            ExitCallContext ecCtxt = (ExitCallContext) exitCallCtxt;

            TransactionContextUtil.logAsyncConfig(logger, (ExitCallContext2) ecCtxt, transactionMonitor.getCurrentTransaction(),
                transactionMonitor.getThreadContext());
            // The exit call is ended before the continuing transaction closes and the thread is
            // removed. Endpoint collection is then finished and told whether a throwable occurred.
            transactionMonitor.getExitCallTracker().endExitCall(ecCtxt);
            trx.endContinuingTransactionAndRemoveCurrentThread(throwable);
            this.serviceEndpointHandler.finishCollecting(null != throwable);
        }
    }

    /**
     * @param invokedObject
     * @param paramValues
     * @return the invoked object, used as the key of the exit call context
     */
    public Object toInvocationKey(Object invokedObject, Object[] paramValues)
    {
        // paramValues is ignored here, but subclasses may use it to build a different key.
        return invokedObject;
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return interceptorName;
    }

    public String getDescription()
    {
        return interceptorDescription;
    }

    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Begin needs the arguments, because the transaction name in correlateExitCall is derived
        // from them.
        return true;
    }

    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    public int getPriority()
    {
        // A fixed priority value reported to the interceptor registry.
        return 9700;
    }

    /**
     * Only a one-char string has its char XORed with 'N'; strings of any other length come back
     * unchanged as a char array.
     */
    private static char[] xorChars(String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 'N';
        }
        return chars;
    }

    /**
     * XORs each char with a key that repeats every five positions and interns the result. For
     * example, index 6 gives 6 % 5 = 1, so that char is XORed with 31.
     */
    private static String decodeString(char[] chArr)
    {
        int n = chArr.length;
        for (int i = 0; n > i; i++)
        {
            chArr[i] = (char) (chArr[i] ^ ((char) (i % 5 == 0 ? 37 : i % 5 == 1 ? 31 : i % 5 == 2 ? 123 : i % 5 == 3 ? 100 : 78)));
        }
        return new String(chArr).intern();
    }
}
