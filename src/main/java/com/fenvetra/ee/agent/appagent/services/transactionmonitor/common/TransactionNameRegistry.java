/*
 * Keeps transaction contexts in a bounded cache under string keys so that later calls can find a
 * context by key. resolveName, registerTransaction, bindName and assignName add entries, rebind
 * moves them, unregister drops them and lookup reads them. Each of these uses one key scheme: a
 * context that has a guid is stored under the guid, and also under its name while
 * AgentFlags.flowGuardLevel is nonzero. A context without a guid is stored under its name alone.
 * The static logger and the decodedStrings messages are built at class load by toChars and decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;

/**
 * Caches transaction contexts by their guid or by their assigned name.
 */
@Deprecated
public class TransactionNameRegistry implements TransactionMap {
    private static Logger logger;
    private final ActiveRequestMap<String, TransactionContext5> cache;

    public TransactionNameRegistry() {
        // The cache is the only per-instance state, and every add, move and remove below goes
        // through it.
        cache = new BoundedCacheMap(1024, 10 * 1000, decodedStrings[6], decodedStrings[5]);
    }

    public void clear() {
        this.cache.clear();
    }

    public void onRelease() {

    }

    /**
     * Returns null when there is no current transaction. A guid-based context answers with its
     * guid and is not cached here. Any other context gets a name from registerTransaction the
     * first time only, and the name is stored on the context, so repeat calls return the same name
     * without adding entries.
     */
    public String resolveName() {
        TransactionContext5 txContext = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (txContext == null) {
            return null;
        }

        if (txContext.isGuidBased()) {
            return txContext.getGuid();
        } else {
            String txName = txContext.getTransactionName();
            if (txName == null) {
                txName = registerTransaction(txContext);
                txContext.setTransactionName(txName);
            }
            return txName;
        }
    }

    /**
     * Register a TransactionContext and return an id.
     */
    public String registerTransaction(TransactionContext5 context) {
        // A new id is generated and returned on every call, even when only the guid becomes a key.
        // For example, with guid "g" and flowGuardLevel 0, only "g" is cached, so lookup(id) finds
        // nothing.
        String id = generateName();
        String guid = context.getGuid();

        if (guid != null) {
            cache.put(guid, context);
            if (AgentFlags.flowGuardLevel != 0) {
                cache.put(id, context);
            }
        } else {
            cache.put(id, context);
        }
        if (logger.isDebugEnabled())
            logger.debug(decodedStrings[2] + context + decodedStrings[1] + id);
        return id;
    }

    /**
     * Returns false for a null name or when there is no current transaction. A guid-based context
     * is refused with a warning. Otherwise the cache is updated before the context takes the new
     * name, because rebind needs the old name, which may still be null.
     */
    public boolean bindName(String name) {
        if (name == null) {
            return false;
        }
        TransactionContext5 txContext = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (txContext == null) {
            return false;
        }
        if (txContext.isGuidBased()) {
            logger.warn(decodedStrings[11] + txContext.getDescription() + "");
            return false;
        } else {
            String oldName = txContext.getTransactionName();
            rebind(oldName, name, txContext);
            txContext.setTransactionName(name);
        }
        return true;
    }

    public void rebind(String oldName, String newName, TransactionContext5 txContext) {
        // The flag is read once, so that the removal and the insertion follow the same branch even
        // if the flag changes in between.
        final int acBitField = AgentFlags.flowGuardLevel;

        String guid = txContext.getGuid();
        // A null oldName means nothing was cached under a name, so the method only adds entries.
        if (oldName != null) {
            if (guid != null) {
                cache.remove(guid);
                if (acBitField != 0) {
                    cache.remove(oldName);
                }
            } else {
                cache.remove(oldName);
            }
        }
        if (guid != null) {
            cache.put(guid, txContext);
            if (acBitField != 0) {
                cache.put(newName, txContext);
            }
        } else {
            cache.put(newName, txContext);
        }
        if (logger.isDebugEnabled())
            logger.debug(decodedStrings[4] + oldName + decodedStrings[3] + newName + "");
    }

    /**
     * Return a TransactionContext from its name.
     */
    public TransactionContext5 lookup(String txName) {
        return cache.get(txName);
    }

    /**
     * The caller trace entry's assigned name, when present, overrides nameCandidate. A null
     * txContext is allowed: only the name is worked out and returned.
     */
    public String assignName(TransactionContext5 txContext, String nameCandidate) {
        final int acBitField = AgentFlags.flowGuardLevel;
        String assignedName = nameCandidate;
        TransactionContext4 inter = TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry();
        assign:
        {
            if (inter != null && inter.getAssignedName() != null) {
                assignedName = inter.getAssignedName();
                if (!logger.isDebugEnabled()) {
                    // Leaving the block here skips the caching below, so an inherited name is only
                    // set on the context. The same happens when debug logging is on but the flag
                    // is 0.
                    break assign;
                }
                logger.debug(decodedStrings[10] + txContext + decodedStrings[9] + assignedName);
                if (acBitField == 0) {
                    break assign;
                }
            }
            String existingGuid = txContext != null ? txContext.getGuid() : null;
            if (assignedName == null) {
                // A null candidate with no inherited name gets a fresh generated name.
                assignedName = generateName();
            }

            if (txContext != null) {
                if (existingGuid != null) {
                    cache.put(existingGuid, txContext);
                    if (acBitField != 0) {
                        cache.put(assignedName, txContext);
                    }
                } else {
                    cache.put(assignedName, txContext);
                }
            }
            if (logger.isDebugEnabled())
                logger.debug(decodedStrings[7] + txContext + decodedStrings[8] + assignedName);
        }

        if (txContext != null) {
            txContext.setTransactionName(assignedName);
        }

        return assignedName;
    }

    private String generateName() {
        return IdGenerator.generate();
    }

    /**
     * Returns false for a null context or one that has no name yet, even if the context has a
     * guid. Entries are removed only when the cached value under the lookup key equals txContext,
     * so a key that now belongs to another context is left alone.
     */
    public boolean unregister(TransactionContext5 txContext) {
        if (txContext == null) {
            return false;
        }
        String txName = txContext.getTransactionName();
        if (txName == null) {
            return false;
        }
        String guid = txContext.getGuid();
        TransactionContext5 tc = null;
        if (guid == null) {
            tc = cache.get(txName);
        } else {
            tc = cache.get(guid);
        }
        if (txContext.equals(tc)) {
            if (guid != null) {
                cache.remove(guid);
                if (AgentFlags.flowGuardLevel != 0) {
                    cache.remove(txName);
                }
            } else {
                cache.remove(txName);
            }
            if (logger.isDebugEnabled())
                logger.debug(decodedStrings[0] + txContext);
            return true;
        }
        return false;
    }

    /**
     * The snapshot, restore and key-based map operations are not supported here, and each one
     * throws.
     */
    public ExitCallContext2 snapshot(TransactionContext5 txContext) {
        throw new UnsupportedOperationException();
    }

    public void restore(ExitCallContext2 state, String name, TransactionContext5 txContext) {
        throw new UnsupportedOperationException();
    }

    public void put(TransactionKey transactionKey, TransactionContext5 txContext) {
        throw new UnsupportedOperationException();
    }

    public TransactionContext5 get(Object key) {
        throw new UnsupportedOperationException();
    }

    public TransactionContext5 getById(String guid) {
        throw new UnsupportedOperationException();
    }

    public TransactionContext5 remove(Object key) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each entry is built at class load by passing the stored chars through toChars and then
     * decode.
     */
    private static final String[] decodedStrings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    // strings shorter than two chars get their first char pre-masked before decoding
    private static char[] toChars(String s) {
        // Only a one-char array is changed here. Its char is XORed with 0x79 (121) before decode
        // applies its own index-0 mask of 39.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x79;
        }
        return chars;
    }

    // strings are stored XOR-encoded and decoded when the class loads
    private static String decode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            // The mask cycles with i % 5 through 39, 17, 26, 114 and 121. For example, index 7
            // gives 7 % 5 = 2 and is XORed with 26. Running the same pass twice restores the
            // input, because XOR undoes itself.
            switch (i % 5) {
                case 0:
                    c ^= 39;
                    break;
                case 1:
                    c ^= 17;
                    break;
                case 2:
                    c ^= 26;
                    break;
                case 3:
                    c ^= 114;
                    break;
                default:
                    c ^= 121;
                    break;
            }
            chars[i] = c;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
