/*
 * Subclass with no overrides. It exists to provide a second, independent singleton of the
 * messaging processor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

/**
 * The backend resolver of SNS publish calls, with the discovery rules AmazonExitPointConfigurator hands it: until
 * then a call is timed and put in the snapshot with its topic but resolves to no backend.
 */
public class NullBackendInfoProvider extends DefaultBackendInfoProvider {

    /**
     * Its own eager instance. This static getInstance hides the parent's, so callers naming this
     * class get this instance.
     */
    private static final NullBackendInfoProvider instance = new NullBackendInfoProvider();

    public static NullBackendInfoProvider getInstance() {
        return instance;
    }
}
