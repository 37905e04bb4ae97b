/*
 * Gives every socket interceptor one recording path. A subclass only names its call type. At the
 * end of an intercepted call, this class resolves the invoked object's socket, sizes the call with
 * bytesOf and passes both to the network reporter's recorder. The stream-get subclasses tie
 * streams to sockets through a static weak map, and socketOf reads that map. Begin does nothing,
 * and every check happens in onMethodEndTracked.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The socket read and write interceptors that {@link SocketRuleApplier} binds: at the end of a call that moved bytes,
 * while the network reporter is on, the call is recorded on the thread ({@link SocketEventRecorder#record}) with the
 * local and remote ends of its socket: the socket itself, a socket channel's socket, or the socket whose stream it
 * is (the stream interceptors note each socket's streams as the socket hands them out).
 */
abstract class SocketCallInterceptor extends AbstractBciInterceptor {

    /**
     * Weak keys drop an entry once its stream is unreachable. The socket sits behind a
     * WeakReference so that a value reaching its key cannot keep the entry alive.
     */
    private static final Map<Object, WeakReference<Socket>> STREAM_SOCKETS =
            Collections.synchronizedMap(new WeakHashMap<Object, WeakReference<Socket>>());

    static void registerStream(Object stream, Socket socket) {
        STREAM_SOCKETS.put(stream, new WeakReference<Socket>(socket));
    }

    /**
     * An unregistered stream, a collected socket or a null target gives null, and the call is then
     * not recorded.
     */
    static Socket socketOf(Object target) {
        if (target instanceof Socket) {
            return (Socket) target;
        }
        if (target instanceof SocketChannel) {
            return ((SocketChannel) target).socket();
        }
        WeakReference<Socket> ref = target == null ? null : STREAM_SOCKETS.get(target);
        return ref == null ? null : ref.get();
    }

    /** What the call does with the socket (the network call's type). */
    protected abstract String getCallType();

    /**
     * The bytes the call moved: the count a read or a channel write returns, one for a single byte, the length given
     * to or of the array written; -1 when it can't be told.
     */
    static long bytesOf(Object[] params, Object returnValue) {
        // No arguments means a single-byte read: a byte read gives 1, and end of stream (-1) gives
        // 0.
        if (params == null || params.length == 0) {
            return returnValue instanceof Number && ((Number) returnValue).intValue() >= 0 ? 1 : 0;
        }
        // A returned count takes precedence: read(buf, 0, 8192) returning 512 gives 512. A -1
        // passes through and is dropped later, because only positive counts are recorded.
        if (returnValue instanceof Number) {
            return ((Number) returnValue).longValue();
        }
        // Void writes take their size from the arguments: write(buf, 4, 100) gives 100.
        if (params.length >= 3 && params[2] instanceof Integer) {
            return (Integer) params[2];
        }
        if (params[0] instanceof byte[]) {
            return ((byte[]) params[0]).length;
        }
        // write(int) counts as one byte. Any other shape gives -1, which is never recorded.
        return params.length == 1 && params[0] instanceof Integer ? 1 : -1;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /** Nothing is known before the call has moved its bytes. */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params,
                                   Throwable thrown, Object returnValue, int siteId) {
        TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
        // A call that threw, a missing monitor or a disabled reporter ends here, before any socket
        // lookup.
        if (thrown != null || monitor == null || !monitor.getNetworkReporter().isEnabled()) {
            return;
        }
        Socket socket = socketOf(invokedObject);
        long bytes = bytesOf(params, returnValue);
        NetworkRecorder recorder = monitor.getNetworkReporter().getRecorder();
        // Any recorder other than a SocketEventRecorder is skipped. The detail string reads like
        // "512 bytes".
        if (socket != null && bytes > 0 && recorder instanceof SocketEventRecorder) {
            ((SocketEventRecorder) recorder).record(getCallType(), socket, bytes + " bytes");
        }
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.NETWORK;
    }

    public String getDescription() {
        return getCallType() + " on a socket";
    }
}
