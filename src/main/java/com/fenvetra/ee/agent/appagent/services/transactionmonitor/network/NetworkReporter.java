/*
 * Connects recorded socket traffic to transaction reporting. A recorder fills a NetworkEntryStore
 * with NetworkCall objects, and the reporter hands either a single entry-point call or the store's
 * contents to a dispatcher. That happens when a transaction starts, when it exits, or when a
 * snapshot is built. The recorder and dispatcher are swappable through setters, and reset empties
 * the recorder's store between uses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

import java.util.Collection;

public class NetworkReporter {

    /**
     * The logger name and every log message here come from xorDecode, which XORs each character of
     * its argument with a key chosen by the character's position.
     */
    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
    /**
     * Both collaborators are volatile, so a replacement installed through a setter on one thread
     * becomes visible to threads that call the report methods afterwards.
     */
    private volatile NetworkRecorder recorder = new SocketEventRecorder();
    private volatile NetworkDispatcher dispatcher = new DefaultNetworkDispatcher();
    /**
     * Starts false in the constructor; no method of this class other than isEnabled reads it, so
     * it gates none of the reporting below.
     */
    private volatile boolean enabled;

    public NetworkRecorder getRecorder() {
        return recorder;
    }

    public void setRecorder(NetworkRecorder recorder) {
        this.recorder = recorder;
    }

    public NetworkDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(NetworkDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public NetworkReporter() {
        enabled = false;
    }

    /**
     * Only the transaction's entry point is examined here, not the recorder's store; a missing
     * entry point, one that is not a NetworkExitPointSource, or one with no network call each end
     * in a debug log and no dispatch.
     */
    public void reportEntry(TransactionContext5 transactionContext) {
        TransactionContext2 exit = transactionContext.getEntryPoint();
        if (exit == null) {
            // The isDebugEnabled checks keep the message strings from being built when debug
            // output is off.
            if (logger.isDebugEnabled()) {
                logger.debug(xorDecode(toXorChars("")));
            }
            return;
        }
        if (!(exit instanceof NetworkExitPointSource)) {
            if (logger.isDebugEnabled()) {
                logger.debug(xorDecode(toXorChars("")) + exit + xorDecode(toXorChars("")) + exit.getClass() + "");
            }
            return;
        }
        NetworkCall call = ((NetworkExitPointSource) exit).getNetworkCall();
        if (call == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(xorDecode(toXorChars("")));
            }
            return;
        }
        // The call dispatched comes from the entry point itself, so this works even when the
        // recorder's store is empty.
        dispatcher.processCall(call, transactionContext);
    }

    /**
     * Dispatches only when the recorder's store holds at least one call; a null store, null calls
     * or an empty collection all fall through to the debug log instead.
     */
    public void reportExit(TransactionContext5 transactionContext) {
        Collection<NetworkCall> calls = getCollection();
        if (calls != null && calls.size() != 0) {
            // The collection that was checked is not passed on; the dispatcher receives only the
            // context.
            dispatcher.processRecordedCalls(transactionContext);
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(xorDecode(toXorChars("")) + transactionContext + xorDecode(toXorChars("")));
        }
    }


    /**
     * Clears the recorder's shared store, so calls recorded before this point no longer reach
     * reportExit or report.
     */
    public void reset() {
        recorder.getEntryStore().clear();
    }

    /**
     * Attaches the store's current calls to the snapshot exit call for this record; as in
     * reportExit, a null or empty collection produces only a debug message.
     */
    public void report(TransactionRecord transactionRecord, SnapshotExitCall snapshotExitCall, TransactionContext5 exit) {
        Collection<NetworkCall> calls = getCollection();
        if (calls != null && calls.size() != 0) {
            dispatcher.addToSnapshot(calls, transactionRecord, snapshotExitCall, exit);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(xorDecode(toXorChars("")) + transactionRecord + xorDecode(toXorChars("")) + exit + xorDecode(toXorChars("")));
            }
        }
    }

    /**
     * Unlike report, passes caller-supplied calls straight to the dispatcher, with no null or
     * empty check, and uses the Snapshot overload of addToSnapshot.
     */
    public void reportSnapshotExitCall(Collection<NetworkCall> calls, TransactionRecord transactionRecord, SnapshotExitCall snapshotExitCall, Snapshot context) {
        dispatcher.addToSnapshot(calls, transactionRecord, snapshotExitCall, context);
    }

    /**
     * Returns null when the recorder has no store or the store has no collection; callers treat
     * that the same as an empty collection.
     */
    private Collection<NetworkCall> getCollection() {
        NetworkEntryStore entryStore = recorder.getEntryStore();
        if (entryStore == null) {
            return null;
        }
        Collection<NetworkCall> calls = entryStore.getCalls();
        if (calls == null) {
            return null;
        }
        return calls;
    }

    // Decodes a string obfuscated with a five-character repeating XOR key.
    private static String xorDecode(char[] cipherText) {
        // The key cycles through 91, 18, 58, 39, 41 by index modulo 5, so index 7 uses 58. The
        // array is changed in place before the String is built.
        for (int i = 0; i < cipherText.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 41;
                    break;
            }
            cipherText[i] = (char) (cipherText[i] ^ key);
        }
        String input = new String(cipherText);
        // Interning returns the canonical instance, so identical results share one String.
        return input.intern();
    }

    /**
     * Only a one-character input is XORed with 0x29 first. Longer inputs pass through unchanged,
     * and xorDecode then applies the positional key to every character.
     */
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x29;
        }
        return chars;
    }
}
