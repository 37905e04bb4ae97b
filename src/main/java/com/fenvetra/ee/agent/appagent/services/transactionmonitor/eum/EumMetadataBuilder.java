package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * The EUM metadata of the request a thread serves (TransactionContext3.getEumBuilder()), written into pages and
 * responses by the EUM interceptors and rules.
 */
public interface EumMetadataBuilder {

    /** Whether there is metadata to write: injection is on. */
    boolean isEnabled();

    /** The value that marks the page as the request's (its timestamp). */
    String getMarkerValue();

    /** Appends the formatted metadata to the builder (a new one when null) and returns it. */
    StringBuilder appendTo(StringBuilder builder);

    /** The formatted metadata. */
    String buildValue();

    /** The entry point (the class serving the request) the metadata belongs to. */
    String getEntryPoint();

    /** The metadata went into the page: it is written no more. */
    void markUsed();

    /** The number of nodes the request went through. */
    void setNodeCount(int nodeCount);
}
