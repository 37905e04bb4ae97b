/*
 * Carries info-point gatherer configurations with a timestamp, which nothing in the class sets.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import java.util.Collection;

public class InfoPointGathererConfigs {

    private Collection<InfoPointGathererConfig> infoPointGathererConfigs;
    private long timestamp;

    public Collection<InfoPointGathererConfig> getInfoPointGathererConfigs() {
        return infoPointGathererConfigs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Accepts a raw Collection and stores it as given; the getter returns that same collection.
     */
    public void setInfoPointGathererConfigs(Collection infoPointGathererConfigs) {
        this.infoPointGathererConfigs = infoPointGathererConfigs;
    }
}
