/*
 * Keeps trying to register the node on its own thread, waiting ten seconds between failed
 * attempts.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * Registers the node in the background until it is registered.
 */
class RegistrationRunnable implements Runnable {

    private static final long RETRY_MILLIS = 10000L;

    private final AppAgentConfig config;

    RegistrationRunnable(AppAgentConfig config) {
        this.config = config;
    }

    public void run() {
        RegistrationState state = AppAgentConfig.accessRegistrationState(config);
        // Stops as soon as the node is registered, whether by this loop or by another thread such
        // as a poll.
        while (!state.isRegistered() && !state.register()) {
            try {
                Thread.sleep(RETRY_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, so an interrupt ends the retries.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
