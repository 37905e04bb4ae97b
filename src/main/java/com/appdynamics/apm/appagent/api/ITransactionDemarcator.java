/*
 * Brackets work on the current thread with paired calls. An originating or continuing transaction
 * is begun, adding the thread, and later ended, removing it. External calls made inside a
 * transaction are bracketed by beginExternalCall and endExternalCall. The begin methods return a
 * String, and the end methods return a boolean.
 */
package com.appdynamics.apm.appagent.api;

import java.util.Map;

/**
 * Marks, from application or interceptor code, where business transactions and their external calls begin and
 * end on the current thread.
 */
public interface ITransactionDemarcator {

    String beginOriginatingTransactionAndAddCurrentThread(String identifier, String uri);

    boolean endOriginatingTransactionAndRemoveCurrentThread();

    String beginContinuingTransactionAndAddCurrentThread(String transactionName, String identifier);

    boolean endContinuingTransactionAndRemoveCurrentThread();

    /** Detaches the current thread from its transaction (named, when the caller knows it), recording the error. */
    boolean removeCurrentThreadFromTransaction(String name, Throwable throwable);

    String beginExternalCall(String request, String target, boolean method);

    /**
     * Same as the String overload, but the request is given as a name-to-value map.
     */
    String beginExternalCall(Map<String, String> request, String target, boolean method);

    void endExternalCall(boolean response, String target);
}
