/*
 * Turns a request's TransactionContext5 and business transaction into a RequestMonitor, and maps
 * snapshot policy names to display labels. createTransactionInfo copies ids, thread, timing and
 * threshold from the context. When the context has a user experience and a root node, it also
 * builds a details text: an optional snapshot-based prefix followed by a dump of the root node.
 * policyLabels is filled once in the static block and afterwards only read through getPolicyLabel.
 * When the context carries no user experience, an error is logged with the caller's stack.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import org.apache.log4j.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class SnapshotPolicyHelper {

    static final Logger logger = Logger.getLogger(decodeString(toCharBuffer("")));

    /**
     * Keyed by SnapshotPolicy.toString(), which is the same form as Snapshot.getPolicyName()
     * compared below.
     */
    private static final Map<String, String> policyLabels;

    /**
     * Separators and message fragments for the details text and the error log, referred to by
     * fixed index.
     */
    private static final String[] encodedStrings = {
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer(""))
            };
    
    static {
    	policyLabels = new HashMap<String, String>();
    	policyLabels.put(SnapshotPolicy.SLA_FAILURE.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.TIME_SAMPLING.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.ERROR_SAMPLING.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.STALL_SAMPLING.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.OCCURRENCE_SAMPLING.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.ON_DEMAND.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.HOTSPOT.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.HOTSPOT_LEARN.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.APPLICATION_STARTUP.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.DIAGNOSTIC_SESSION.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString(), decodeString(toCharBuffer("")));
    	policyLabels.put(SnapshotPolicy.CONTINUING.toString(), decodeString(toCharBuffer("")));
    }

    public static RequestMonitor createTransactionInfo(TransactionContext5 context, BusinessTransaction2 bt) {
    	boolean flagSet = AgentFlags.primaryFlag != 0;
    	
        // fill the request monitor with the information from internal structures.
        RequestMonitor requestMonitor = new RequestMonitor(bt, context.getGuid(), context.getRootNode());
        TransactionContextListBuilder.populate(context, bt, requestMonitor);
        
        requestMonitor.setRequestSource(context.getRequestSource());
        // Requires the request state and its transaction to be present; otherwise this line throws
        // NullPointerException.
        requestMonitor.setTransactionId(context.getRequestState().getTransaction().getId());
        requestMonitor.setComponentId(context.getRequestState().getComponentId());

        // record the thread handling this request
        Thread t = AgentImplementationLoader.getImplementation().findThread(context);
        // When no thread is found for the context, thread id and name stay unset.
        if (t != null) {
            requestMonitor.setThreadId(String.valueOf(ThreadUtils.getThreadId(t)));
            requestMonitor.setThreadName(ThreadUtils.getThreadName(t));
        }
        // set run time and time stamp
        requestMonitor.setRunTime(context.getRunTime());
        requestMonitor.setStartTime(context.getTimestamp());

        requestMonitor.setThreshold(context.getThreshold());
        if (context.getUserExperience() != null) {
            // set the end user experience      
            requestMonitor.setUserExperience(context.getUserExperience());
            // A stall message overrides the experience the context reported.
            if (context.getStallMessage() != null) {
                requestMonitor.setUserExperience(RequestUserExperience.STALL);
            }
            // Without a root node, no details are set and no error is logged; the monitor returns
            // with its experience only.
            if (context.getRootNode() == null) return requestMonitor;
            Snapshot snapshot = context.getSnapshot();
            StringBuilder details = new StringBuilder();
            if (snapshot != null) {
            	String type = snapshot.getPolicyName().toLowerCase(); 
                // In-flight slow session snapshots get no prefix, only the root dump.
                if (!snapshot.getPolicyName().equals(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString())) {
	                // Policies whose lower-cased name contains the fragment, plus occurrence and
	                // time sampling, get the snapshot id and a separator as prefix. Any other
	                // policy, for example SLA_FAILURE if its name lacks the fragment, gets its
	                // label instead.
	                if (type.contains(encodedStrings[4]) || 
	                		snapshot.getPolicyName().equals(SnapshotPolicy.OCCURRENCE_SAMPLING.toString()) || 
	                		snapshot.getPolicyName().equals(SnapshotPolicy.TIME_SAMPLING.toString())) {
	                    // add the snapshot id first
	                    details.append(snapshot.getId()).append(encodedStrings[0]);
	                    if (flagSet)
		                    details.append("")
		                    		.append(getPolicyLabel(snapshot.getPolicyName()))
		                    		.append(encodedStrings[2]);
	                } else {
	                    // getPolicyLabel returns null for an unmapped policy, and StringBuilder
	                    // appends a null String as the text "null".
	                    details.append("")
	                    		.append(getPolicyLabel(snapshot.getPolicyName()))
	                    		.append(encodedStrings[2]);
	                }
                }
            }
            // The whole node tree is written to a StringWriter so it can be appended after the
            // prefix.
            StringWriter rootDetail = new StringWriter();
            context.getRootNode().dump(new PrintWriter(rootDetail));
            details.append(rootDetail);
            requestMonitor.setDetails(details.toString());
            if (!flagSet) return requestMonitor;
        }
        // no user experience recorded: log with a stack trace of the caller
        logger.error(encodedStrings[3] + context + encodedStrings[1] + requestMonitor, new Throwable());
        return requestMonitor;
    }
    
    /**
     * Returns null for any name other than the fifteen registered in the static block.
     */
    public static String getPolicyLabel(String policyType) {
    	return policyLabels.get(policyType);
    }
   
    /**
     * Returns a new char array from the string; a one-character input is also XORed with 65.
     */
    private static char[] toCharBuffer(String toTransform)
    {
    	char[] stringBuilder = toTransform.toCharArray();
    	if (stringBuilder.length == 1)
    		stringBuilder[0] = (char)(stringBuilder[0] ^ 65);
    	return stringBuilder;
    }
    
    /**
     * XORs each char in place with a key cycling by position mod 5 (49, 1, 72, 11, 65), then
     * interns the result.
     */
    private static String decodeString(char[] buffer) 
	{
	    char[] n = buffer;
	    int len = n.length;
	    for (int i=0; i<len; i++) {
	        int m;
	    	switch (i%5) {
		    	case 0: m = 49; break;
		    	case 1: m = 1; break;
		    	case 2: m = 72; break;
		    	case 3: m = 11; break;
		    	default: m = 65; break;
	    	}
	    	n[i] = (char)(n[i] ^ m);
	    }
	    return new String(n).intern();
	}
}
