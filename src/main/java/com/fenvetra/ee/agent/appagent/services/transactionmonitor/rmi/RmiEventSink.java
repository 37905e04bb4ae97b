/*
 * One shared instance whose thread-local keeps a separate header per thread, so handing in,
 * reading and clearing never cross threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

/**
 * Holds, for the calling thread, the correlation header that an incoming remote call (RMI/IIOP, JBoss remoting,
 * Spring remoting, EJB invocation context) carried. The server-side correlation interceptors hand it in, the EJB and
 * Spring bean discoverers read it to continue the caller's transaction, and the transaction tracker clears it when
 * the thread's transaction ends.
 */
public class RmiEventSink {
    private static final RmiEventSink INSTANCE = new RmiEventSink();

    private final ThreadLocal<String> correlationHeader = new ThreadLocal<String>();

    public static RmiEventSink getInstance() {
        return INSTANCE;
    }

    public void handleCorrelationHeader(String header) {
        // A null header removes the entry instead of storing null, so a thread's earlier header
        // cannot linger, and get() then returns null.
        if (header == null) {
            correlationHeader.remove();
        } else {
            correlationHeader.set(header);
        }
    }

    public String getCorrelationString() {
        return correlationHeader.get();
    }

    /**
     * Has the same effect as handing in null.
     */
    public void clear() {
        correlationHeader.remove();
    }
}
