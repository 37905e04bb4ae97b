/*
 * Attaches network calls to a transaction's record and to snapshot exit calls. processCall appends
 * one call, and processRecordedCalls feeds the thread's recorded calls through processCall and
 * then clears them. Both addToSnapshot forms share one step that replaces the record's list and
 * writes one exit-call property per call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the network calls on the transaction's record (TransactionRecord.getNetworkCalls), and lists them as
 * properties of the snapshot's exit call, one per call.
 */
public class DefaultNetworkDispatcher implements NetworkDispatcher {

    private final NetworkEntryStore entryStore = new NetworkEntryStore();

    @Override
    public void processCall(NetworkCall call, TransactionContext5 transaction) {
        TransactionRecord record = transaction.getRecord();
        if (record != null) {
            // Builds a new list on every call instead of adding to the record's own list, so a
            // list another reader already holds is never changed.
            List<NetworkCall> calls = new ArrayList<NetworkCall>();
            if (record.getNetworkCalls() != null) {
                calls.addAll(record.getNetworkCalls());
            }
            calls.add(call);
            record.setNetworkCalls(calls);
        }
    }

    @Override
    public void processRecordedCalls(TransactionContext5 transaction) {
        Collection<NetworkCall> recorded = entryStore.getCalls();
        if (recorded == null) {
            return;
        }
        // Walks a copy and clears only afterwards, so the thread's list is not changed while it is
        // being walked. When nothing was recorded, the method returns early and clears nothing.
        for (NetworkCall call : new ArrayList<NetworkCall>(recorded)) {
            processCall(call, transaction);
        }
        entryStore.clear();
    }

    @Override
    public void addToSnapshot(Collection<NetworkCall> calls, TransactionRecord record, SnapshotExitCall exitCall,
                              TransactionContext5 context) {
        add(calls, record, exitCall);
    }

    @Override
    public void addToSnapshot(Collection<NetworkCall> calls, TransactionRecord record, SnapshotExitCall exitCall,
                              Snapshot context) {
        add(calls, record, exitCall);
    }

    private static void add(Collection<NetworkCall> calls, TransactionRecord record, SnapshotExitCall exitCall) {
        List<NetworkCall> copy = new ArrayList<NetworkCall>(calls);
        if (record != null) {
            record.setNetworkCalls(copy);
        }
        if (exitCall != null) {
            // Each property's name is the call's type and its value is the call's toString, so two
            // calls of type read give two properties that are both named read.
            NameValuePair[] properties = new NameValuePair[copy.size()];
            for (int i = 0; i < properties.length; i++) {
                properties[i] = new NameValuePair(copy.get(i).getType(), copy.get(i).toString());
            }
            exitCall.setProperties(properties);
        }
    }
}
