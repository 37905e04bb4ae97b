/*
 * Pairs a BusinessTransaction2 with a list of ExitPointDescriptor entries; both references are
 * final, but the list itself stays mutable.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.util.javaspecific.CompatList;

import java.util.List;

class TransactionHolder {
    final BusinessTransaction2 monitor;
    final List<ExitPointDescriptor> transactions;

    /**
     * Stores the list reference as given, so the caller and this holder see each other's changes
     * to it.
     */
    private TransactionHolder(BusinessTransaction2 businessTransaction2, List<ExitPointDescriptor> list) {
        this.monitor = businessTransaction2;
        this.transactions = list;
    }

    TransactionHolder(BusinessTransaction2 businessTransaction2) {
        // Starts with a fresh list from CollectionUtils2.newList.
        this(businessTransaction2, (List)CollectionUtils2.newList());
    }

    TransactionHolder(BusinessTransaction2 businessTransaction2, CompatList<ExitPointDescriptor> compatList) {
        // The cast requires the CompatList to be a List at runtime.
        this(businessTransaction2, (List)compatList);
    }
}
