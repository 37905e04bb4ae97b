/*
 * An immutable pair of a registered flag and a Record holding an id. Record's constructor is
 * package-private, so only this package creates records.
 */
package com.fenvetra.ee.agent.appagent.kernel;

/**
 * A fatal error of the agent, and whether the controller registered it; its record then carries the controller's id.
 */
public class FatalErrorRegistration {
    private final boolean registered;
    private final Record record;

    public FatalErrorRegistration(boolean registered, long id) {
        this.registered = registered;
        // A record exists even when the error is not registered, so getRecord never returns null;
        // its id is whatever was passed in.
        this.record = new Record(id);
    }

    public boolean isRegistered() {
        return registered;
    }

    public Record getRecord() {
        return record;
    }

    /** The error as recorded: its id. */
    public static final class Record {
        private final long id;

        Record(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
