/*
 * A BCI interceptor that works only when an instrumented method ends. It finds the current
 * thread's transaction through TransactionMonitorService3. It records the method end on a tracked
 * transaction. It then passes the invocation to the shared InvocationDataCollector when the thread
 * context is enabled and the monitor agrees to report.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import org.apache.log4j.Logger;

public class TransactionMonitorInterceptor2 extends AbstractBciInterceptor {

    public static final String NAME;
    private static final String DESCRIPTION;
    /**
     * A single collector shared by every instance and thread. Each reported method end reaches it
     * through InvocationRecorder.record.
     */
    public static final InvocationDataCollector reporter = new InvocationDataCollector();
    
    private static Logger log = Logger.getLogger(decodeString2((( "" ).intern().length() == 1 ? new char[]{(char) ((int) ( "" ).intern().charAt(0) ^ 120)} : ( "" ).intern().toCharArray())));
    private static final String[] names;
    
    static {
    	final String nameSource = ( "" ).intern();
    	NAME = decodeString2((nameSource.length() == 1 ? new char[]{(char) ((int) nameSource.charAt(0) ^ 120)} : nameSource.toCharArray()));
    	final String descriptionSource = ( "" ).intern();
		DESCRIPTION = decodeString2((descriptionSource.length() == 1 ? new char[]{(char) ((int) descriptionSource.charAt(0) ^ 120)} : descriptionSource.toCharArray()));
		final String labelSource = ( "" ).intern();
		// Both entries come from the same source string, so names[0] and names[1] hold the same
		// text. They serve as labels in the debug message.
		names = new String[] {decodeString2((labelSource.length() == 1 ? new char[]{(char) ((int) labelSource.charAt(0) ^ 120)} : labelSource.toCharArray())), decodeString2((labelSource.length() == 1 ? new char[]{(char) ((int) labelSource.charAt(0) ^ 120)} : labelSource.toCharArray()))};
    }

    /**
     * Does no work at method begin and returns null. All handling happens in onMethodEndTracked.
     */
    public Object onMethodBeginTracked(Object invokedOn, String className, String methodName, Object[] params, int interceptorState) {
    	return null;
    }

    public void onMethodEndTracked(Object invokedOn, Object returnVal, String className, String methodName
    		,Object[] params, Throwable exception, Object skipReturnVal, int interceptorState) {
    	// Processing stops only when a profile exists and has data collectors disabled. A null
    	// profile lets the call continue.
    	AccountProfile profile = AgentContext.getInstance().getAccountProfile();
        if(profile != null && !profile.isDataCollectorsEnabled()) {
            return;
       	}
        TransactionMonitor txMonSvc = TransactionMonitorService3.getTransactionMonitor();
        TransactionContext3 txCtxMgr = txMonSvc.getThreadContext();
        TransactionContext5 txContext = txCtxMgr.getTransaction();
        // When the thread has no transaction, nothing is recorded or reported.
        if(txContext != null) {
            // Being tracked gates only recordMethodEnd. Reporting below depends on separate
            // conditions, so an untracked transaction can still be reported.
            if(txContext.isTracked()) {
                txContext.recordMethodEnd(returnVal, className, methodName, params, exception, skipReturnVal, interceptorState);
            }
            if(log.isDebugEnabled()) {
                // With debug logging on, isDisabled and shouldReport are evaluated once for this
                // message and again for the decision below.
                log.debug((new StringBuilder()).append(names[1]).append(!txCtxMgr.isDisabled()).append(names[0]).append(txMonSvc.shouldReport(txContext)).toString());
            }
            if(!txCtxMgr.isDisabled() && txMonSvc.shouldReport(txContext)) {
                InvocationRecorder.record(reporter, returnVal, className, methodName, params, exception, skipReturnVal, interceptorState);
            }
        }
    }
        
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
    }

	/**
	 * Each character is XORed with a key chosen by i % 5: 67, 33, 87, 14 and 120 for remainders 0
	 * to 4. The array is changed in place, and the interned string is returned.
	 */
	private static String decodeString2(final char[] chars) {
		int length = chars.length;
		char[] buffer = chars;
		int i = 0;
		do {
			length = length;
			if (length > i) {
				char[] target = buffer;
				int index = i;
				char current = buffer[i];
				int key;
				switch (i % 5) {
					case 2:
						key = 87;
						break;
			
					case 4:
						key = 120;
						break;
			
					case 0:
						key = 67;
						break;
			
					case 3:
						key = 14;
						break;
			
					default:
						key = 33;
						break;
				}
				target[index] = (char) (current ^ key);
				++i;
				continue;
			}
			break;
		} while (true);
		return new String(buffer).intern();
	}

}
