/*
 * Gives a transaction begun by name a key whose equality depends only on that name, so a lookup
 * with a handle or with any other key of the same name finds the same map entry. hashCode follows
 * the name for the same reason, and the name and its correlated flag are replaced together.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The key of a transaction that application code begins and ends by name (the demarcator API): equal to every
 * {@link TransactionKey} of the same name, so the transaction is found whether it was stored under its snippet or
 * under a handle.
 */
public class TransactionHandle implements TransactionKey {

    private String name;
    private boolean correlated;

    /**
     * @param name the transaction's name (a correlation header or a business transaction's name)
     * @param correlated whether the name is a correlation header received from an upstream tier
     */
    public TransactionHandle(String name, boolean correlated) {
        this.name = name;
        this.correlated = correlated;
    }

    public String getName() {
        return name;
    }

    public boolean isCorrelated() {
        return correlated;
    }

    /**
     * Changing the name changes hashCode, so the handle must not be a key in a hash map when this
     * is called, or its entry can no longer be found.
     */
    public void setName(String name, boolean correlated) {
        this.name = name;
        this.correlated = correlated;
    }

    @Override
    public boolean equals(Object o) {
        // A handle with a null name equals only itself; otherwise any TransactionKey with the same
        // name is equal, whatever its class or correlated flag.
        return o == this || o instanceof TransactionKey && name != null && name.equals(((TransactionKey) o).getName());
    }

    @Override
    public int hashCode() {
        // Uses the name's hash, and 0 for a null name, which agrees with equals because such a
        // handle equals only itself.
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
