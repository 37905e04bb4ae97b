package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.BatchCountHolder;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import org.apache.log4j.Logger;

import java.util.List;

/**
 * Maps each registered exit point name to a unique integer identifier, and back.
 * 
 */
public class ExitPointRegistry {

    private static final Logger LOG;

    private final SimpleCounter idSequence;
    private final ActiveRequestMap<String, BatchCountHolder> nameToId;
    private final ActiveRequestMap<BatchCountHolder, String> idToName;

    private static final ExitPointRegistry INSTANCE;
	private static final String[] strings;
	private static String decodeString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		}
		return new String(chars).intern();
	}
	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x4f;
		}
		return chars;
	}
	private static final int[] mask = new int[] { 33, 17, 33, 49, 79 };
	static {
		strings = new String[] {decodeString(decodeChars("")),
								decodeString(decodeChars("")),
								decodeString(decodeChars("")),
								decodeString(decodeChars("")),
								decodeString(decodeChars(""))
								};
		LOG = Logger.getLogger(decodeString(decodeChars("")));
		INSTANCE = new ExitPointRegistry();
	}

    public ExitPointRegistry(){
        idSequence = new SimpleCounter();
        nameToId = new BoundedCacheMap (ConfigKeys.sizeOf( TransactionExitPointType .class), strings[2], strings[1]);

        idToName = new BoundedCacheMap(ConfigKeys.sizeOf( TransactionExitPointType .class), strings[2], strings[0]);
    }

    public static ExitPointRegistry getInstance(){
        return INSTANCE;
    }

    /** Forgets the ids given to exit point names (the agent was switched off). */
    public static void reset() {
        INSTANCE.nameToId.clear();
        INSTANCE.idToName.clear();
    }


    /**
     * Get an internal id associated with an exit point name. If one has not been assigned yet,
     * it will be assigned here.
     * @param name the exit-point name 
     * @return if an exit point name with the provided name has already been registered,
     *         its associated id will be returned; if not, a new
     *         ID allocated, associated with the provided name, and returned. 
     */
    public int getOrCreateId(String name){
        //first, check with a get
        BatchCountHolder id = nameToId.get(name);
        if(id != null)
            return id.getValue();

        //no match. create our new ID and see if it works - putIfAbsent won't put
        //if an entry already exists, guaranteeing atomicity for
        //concurrent invocations
        id = new BatchCountHolder(idSequence.incrementAndGet());
        BatchCountHolder prevValue = nameToId.putIfAbsent(name, id);
        if(prevValue == null){
            LOG.info(strings[4] + id + strings[3] + name);
            idToName.put(id, name);
            return id.getValue();
        }else{
            //another caller got there first: leave our id unused (later ones may be given out already)
            //and return the id that is already there (which is in prevValue!)
            return prevValue.getValue();
        }
    }

    /**
     * Get the name associated to the provided id. If no name is associated, returns null.
     * @param id the id
     * @return the name associated to the provided id. If no name is associated, returns null.
     */
    public String nameFor(int id){
        return idToName.get(new BatchCountHolder(id));
    }

    /**
     * Names the last hop of an exit path as an exit point of this type (a thread hand-off that the continuing thread
     * takes over as a custom asynchronous call): the hop is replaced by one of that type under the name, which gets
     * its id.
     */
    public int register(String name, List<ExitPointDescriptor> exitPoints, TransactionExitPointType exitPointType) {
        int last = exitPoints.size() - 1;
        ExitPointDescriptor hop = exitPoints.get(last);
        ExitPointDescriptor named = new ExitPointDescriptor(hop.getComponentId(), hop.getReferenceId(), exitPointType, name);
        named.setMatchingCriteria(hop.getMatchingCriteria());
        exitPoints.set(last, named);
        return getOrCreateId(name);
    }

    // proxy: an exit call a language agent reported for a business transaction (AgentProxyService) registers its exit
    // point (the type's subtype) here, which gives it its id.
    public int registerExitPoint(long businessTransactionId, TransactionExitPointType type, String subType,
                                 String componentId, boolean crossApp, int timeTaken, boolean error, boolean async,
                                 int calls, int errors, int min, int max) {
        int id = getOrCreateId(subType);
        if (LOG.isDebugEnabled()) {
            LOG.debug("exit point " + id + " (" + type + " " + subType + ") of business transaction "
                    + businessTransactionId + " to " + componentId + ": " + calls + " calls, " + errors + " errors, "
                    + timeTaken + " ms (" + min + ".." + max + ")" + (crossApp ? ", cross-application" : "")
                    + (async ? ", asynchronous" : "") + (error ? ", failed" : ""));
        }
        return id;
    }
}
