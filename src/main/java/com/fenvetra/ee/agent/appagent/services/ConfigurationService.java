/*
 * applyEumContext writes into a builder that the caller owns instead of returning a context;
 * isSummaryEnabled is a plain yes or no.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumMetadataBuilder;

/**
 * The settings a transaction's end follows: what end-user monitoring context goes into its page, and whether it
 * is summarized.
 */
public interface ConfigurationService {

    void applyEumContext(EumMetadataBuilder builder);

    boolean isSummaryEnabled();
}
