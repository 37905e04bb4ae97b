/*
 * Carries the data-gatherer configurations with a timestamp.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import java.util.List;

public class DataGathererConfigs {

    private List<ADataGathererConfig> dataGathererConfigs;
    /**
     * Only read here: no setter or constructor in the class assigns it, unlike the configs list,
     * which can be replaced.
     */
    private long timestamp;

    public List<ADataGathererConfig> getDataGathererConfigs() {
        return dataGathererConfigs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDataGathererConfigs(List<ADataGathererConfig> dataGathererConfigs) {
        this.dataGathererConfigs = dataGathererConfigs;
    }
}
