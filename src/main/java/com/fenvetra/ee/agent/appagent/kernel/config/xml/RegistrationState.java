/*
 * Tracks whether the node is registered and whether it must register again. State changes go
 * through setCurrentState, which calls the new state's enter; register is synchronized, so a poll
 * and the background runnable never register at the same moment. The flags set by controller
 * replies and name changes are cleared only by a successful register or by the explicit setters.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifecycleRegistry;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.events.AgentEventData;

/**
 * Where the node stands with the controller: not registered yet, or registered. Entering the unregistered state
 * registers the node; a successful registration moves it to {@link RegisteredState}. The controller may ask for
 * a new registration (a re-register ticket, or a changed component name), which the next poll carries out.
 */
public class RegistrationState implements ConfigurationContext {

    /**
     * A registration state; entering it does its work.
     */
    public interface State {
        void enter(RegistrationState registrationState);
    }

    private final AppAgentConfig config;
    /**
     * Starts as Unregistered without entering it, so creating this object never registers by
     * itself.
     */
    private volatile State currentState = new Unregistered();
    private volatile LifecycleRegistry lifecycleRegistry;
    private volatile ReregisterNodeTicket reregisterNodeTicket;
    /**
     * Once set it stays set until setReregisterRequired(false); neither register nor a missing
     * ticket clears it.
     */
    private volatile boolean reregisterRequired;
    private volatile boolean componentNameChanged;

    public RegistrationState(AppAgentConfig config) {
        this.config = config;
    }

    public State getCurrentState() {
        return currentState;
    }

    /**
     * The state is stored before enter runs, so code called from enter already sees the new state.
     */
    void setCurrentState(State state) {
        currentState = state;
        state.enter(this);
    }

    public boolean isRegistered() {
        return currentState instanceof RegisteredState;
    }

    /**
     * Registers the node now; on success the node moves to the registered state.
     */
    synchronized boolean register() {
        boolean registered = AppAgentConfig.accessRegister(config, this);
        if (registered) {
            // A success clears the ticket and the name-change flag; reregisterRequired stays as it
            // was.
            reregisterNodeTicket = null;
            componentNameChanged = false;
            setCurrentState(new RegisteredState());
        }
        return registered;
    }

    /**
     * Whether the next poll must register the node again before polling.
     */
    boolean isRegistrationDue() {
        // Due when unregistered, when re-registration was asked for, or when the component name
        // changed.
        return !isRegistered() || reregisterRequired || componentNameChanged;
    }

    public boolean isStandaloneMode() {
        return JavaAgent.isStandalone();
    }

    public void reportShutdown() {
        // A shutdown confirmation goes out only after the node has registered.
        if (isRegistered()) {
            AppAgentConfig.accessSendShutdownConfirmation(config);
        }
    }

    public void sendEvent(AgentEventData event) {
        // Read once into a local, so the null check and the call use the same registry even if
        // another thread replaces it.
        LifecycleRegistry registry = lifecycleRegistry;
        if (registry != null) {
            registry.getEventPublisher().getReporter().publishEvent(event);
        }
    }

    public void setComponentNameChanged(boolean changed) {
        componentNameChanged = changed;
    }

    public void setLifecycleRegistry(LifecycleRegistry lifecycleRegistry) {
        this.lifecycleRegistry = lifecycleRegistry;
    }

    LifecycleRegistry getLifecycleRegistry() {
        return lifecycleRegistry;
    }

    public AppAgentConfig getConfigurationChannel() {
        return config;
    }

    void setReregisterNodeTicket(ReregisterNodeTicket ticket) {
        reregisterNodeTicket = ticket;
        // A null ticket never clears the flag; a ticket that is present sets it.
        reregisterRequired = ticket != null || reregisterRequired;
    }

    public ReregisterNodeTicket getReregisterNodeTicket() {
        return reregisterNodeTicket;
    }

    public boolean isFullRegistrationRequired() {
        // Unlike isRegistrationDue, this counts a pending ticket but ignores reregisterRequired.
        return !isRegistered() || componentNameChanged || reregisterNodeTicket != null;
    }

    public void setReregisterRequired(boolean required) {
        reregisterRequired = required;
    }

    private static final class Unregistered implements State {
        public void enter(RegistrationState registrationState) {
            // Entering this state registers at once; on success register moves on to
            // RegisteredState from inside this call.
            registrationState.register();
        }
    }
}
