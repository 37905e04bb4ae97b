/*
 * Holds the latest data gatherer list in a volatile field that update replaces as a whole, so
 * readers see either the old list or the new one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The data gatherers of the controller's last configuration, which snapshots apply to business transactions. */
public class DataGathererHolder {

    private volatile List<ADataGathererConfig> gatherers = Collections.emptyList();

    public void update(List<ADataGathererConfig> configs) {
        // A null list is stored as empty, and any other list is copied into an unmodifiable one,
        // so later changes to the caller's list are not seen here.
        gatherers = configs == null ? Collections.<ADataGathererConfig>emptyList()
                : Collections.unmodifiableList(new ArrayList<ADataGathererConfig>(configs));
    }

    /** The data gatherers that apply to a business transaction. */
    public BTConfig getConfig(long businessTransactionId) {
        // The id is not used to filter; every transaction gets the full current list, which is
        // empty before the first update.
        return new BTConfig(businessTransactionId, gatherers);
    }

    /** All configured data gatherers. */
    public List<ADataGathererConfig> getGathererSettings() {
        return gatherers;
    }
}
