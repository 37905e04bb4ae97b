/*
 * Treats a Spring controller invocation as a servlet-type transaction entry point.
 * createTransaction builds the transaction's HTTP request data from the intercepted call's first
 * argument and the controller object. bindEntryPoint then reads the controller back from that data
 * and registers its class as a Spring bean call when a bean alias is known. It also copies the
 * caller's request URL into the current snapshot. The static initializers fill the name,
 * description, property key and call prefix strings, and take the interceptor id from the fast
 * interceptor registry enum.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class SpringControllerInterceptor extends AbstractEntryPointInterceptor {
    /**
     * Prepended to the bean alias to form the name registered with the snapshot manager for the
     * SPRING_BEAN call type.
     */
    public static final String beanCallPrefix;
    private static final String interceptorDescription;
    private static final String interceptorName;
    /**
     * Property key under which the caller's request URL is stored on the current snapshot.
     */
    private static final String requestKey;

    /**
     * Fixed per class as the ordinal of this interceptor in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the id.
     */
    private static final int interceptorId;

    public SpringControllerInterceptor() {
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Returns null when there is no controller object, so no transaction is created. Otherwise
     * invokeParams must hold at least one element, the request, at index 0. The HttpRequestData
     * comes from transactionContext3 through getOrCreate. The controller's class name is mapped to
     * a bean alias, which may be null.
     */
    @Override
    protected TransactionContext2 createTransaction(TransactionContext3 transactionContext3, Object servlet, String contextUri, String servletName, Object[] invokeParams, int interceptorId) {
        if (servlet != null) {
            Object request = invokeParams[0];
            HttpRequestData out = transactionContext3.getOrCreate(HttpRequestData.class);
            return out.attach(request, servlet, SpringBeanInterceptor.resolveBeanAlias(servlet.getClass().getName()));
        } else {
            return null;
        }
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SERVLET;
    }

    /**
     * Expects transactionContext2 to be the HttpRequestData built by createTransaction; any other
     * type fails the cast with ClassCastException.
     */
    @Override
    protected void bindEntryPoint(TransactionContext3 transactionContext3, String operationName, TransactionContext2 transactionContext2) {
        HttpRequestData out = (HttpRequestData) transactionContext2;
        Object servlet = out.getTarget();
        // Request data with no attached controller leaves the entry point unbound: no call type is
        // registered and no URL is copied.
        if (servlet == null) {
            return;
        }
        String beanAlias = SpringBeanInterceptor.resolveBeanAlias(servlet.getClass().getName());
        // Classes without a known bean alias are not registered as Spring bean calls, but the URL
        // step below still runs.
        if (beanAlias != null) {
            TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(servlet.getClass().getName(), CallType.SPRING_BEAN, beanCallPrefix + beanAlias);
        }
        // The URL comes from the caller trace entry's request, not from this one. The entry, its
        // request and the current snapshot may each be null, and any null skips the property.
        TransactionContext4 context = transactionContext3.getCallerTraceEntry();
        if (context != null) {
            HttpRequestData data = context.getHttpRequest();
            if (data != null) {
                Snapshot snapshot = TransactionMonitorService3.getTransactionMonitor().getSnapshotService().getCurrentSnapshot();
                if (snapshot != null) {
                    snapshot.addProperty(requestKey, data.getRequestUrl());
                }
            }
        }
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    // Decodes the obfuscated string constants.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int energy;
            switch (i % 5) {
                case 0:
                    energy = 98;
                    break;
                case 1:
                    energy = 90;
                    break;
                case 2:
                    energy = 126;
                    break;
                case 3:
                    energy = 126;
                    break;
                default:
                    energy = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ energy);
        }
        requestKey = new String(chars).intern();
    }

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int energy;
            switch (i % 5) {
                case 0:
                    energy = 98;
                    break;
                case 1:
                    energy = 90;
                    break;
                case 2:
                    energy = 126;
                    break;
                case 3:
                    energy = 126;
                    break;
                default:
                    energy = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ energy);
        }
        interceptorDescription = new String(chars).intern();
    }

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int energy;
            switch (i % 5) {
                case 0:
                    energy = 98;
                    break;
                case 1:
                    energy = 90;
                    break;
                case 2:
                    energy = 126;
                    break;
                case 3:
                    energy = 126;
                    break;
                default:
                    energy = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ energy);
        }
        interceptorName = new String(chars).intern();
    }

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int energy;
            switch (i % 5) {
                case 0:
                    energy = 98;
                    break;
                case 1:
                    energy = 90;
                    break;
                case 2:
                    energy = 126;
                    break;
                case 3:
                    energy = 126;
                    break;
                default:
                    energy = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ energy);
        }
        beanCallPrefix = new String(chars).intern();
    }

    static {
        interceptorId = FastInterceptorClassRegistry.Id.SpringControllerInterceptor.ordinal();
    }
}
