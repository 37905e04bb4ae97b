/*
 * Holds the outcome of a snapshot decision: an enabled flag, a name, a policy, a state, collection
 * settings and a description. Each constructor fills a different subset of fields and leaves the
 * rest null or false. The session constructor takes the name from the state and stores the guid in
 * the description slot, where getGuid reads it back. toString selects its text by the enabled
 * flag.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

public class SnapshotSettings {
    private boolean enabled;
    private String name;
    private SnapshotPolicy policy;
    private SnapshotState state;
    private SnapshotCollectionState callGraphSettings;
    private String description;
    /**
     * A shared, mutable, publicly reachable instance built by the no-argument constructor. Every
     * field is null or false, and any setter call on it is seen by all users.
     */
    public static SnapshotSettings defaults = new SnapshotSettings();
    private static final String[] strings = new String[]{SnapshotSettings.decodeString("".toCharArray()), SnapshotSettings.decodeString("".toCharArray())};

    public SnapshotSettings(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public SnapshotSettings() {
    }

    public SnapshotSettings(boolean enabled, String name, String description) {
        this.enabled = enabled;
        this.name = name;
        this.description = description;
    }

    public SnapshotSettings(boolean enabled, String name, SnapshotState state) {
        this.enabled = enabled;
        this.name = name;
        this.state = state;
    }

    public SnapshotSettings(boolean enabled, String name, SnapshotPolicy policy, SnapshotState state, String description) {
        this.enabled = enabled;
        this.name = name;
        this.policy = policy;
        this.state = state;
        this.description = description;
    }

    /** A diagnostic session's decision: its policy, its collection settings, its gate and its guid. */
    public SnapshotSettings(boolean enabled, SnapshotPolicy policy, SnapshotCollectionState callGraphSettings,
                            SnapshotState state, String guid) {
        // The name comes from state.getName() when state is non-null and is null otherwise. The
        // guid goes into the description field through the five-argument constructor.
        this(enabled, state != null ? state.getName() : null, policy, state, guid);
        // Set after delegation because no other constructor accepts collection settings. Every
        // other constructor leaves it null.
        this.callGraphSettings = callGraphSettings;
    }

    public SnapshotCollectionState getCallGraphSettings() {
        return callGraphSettings;
    }

    /** The guid of the diagnostic session (the description of a session's decision). */
    public String getGuid() {
        // Returns whatever description was stored, so a settings object built by another
        // constructor reports its description, or null, as the guid.
        return getDescription();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SnapshotState getState() {
        return this.state;
    }

    public SnapshotPolicy getPolicy() {
        return this.policy;
    }

    public void setPolicy(SnapshotPolicy policy) {
        this.policy = policy;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Enabled settings append the name to the fragment at index 1. Disabled settings return the
     * fragment at index 0 alone and omit the name.
     */
    public String toString() {
        if (this.enabled) {
            return strings[1] + this.name;
        }
        return strings[0];
    }

    // XOR-decodes an obfuscated string literal in place
    private static String decodeString(char[] chars) {
        // Same five-key repeating XOR scheme as the other string helpers, with its own key set.
        // The passed array is overwritten and the result is interned.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
