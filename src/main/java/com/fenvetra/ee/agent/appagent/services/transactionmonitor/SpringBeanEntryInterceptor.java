/*
 * Intercepts Spring bean entry points. createTransaction gets an EntryInvocationContext from the
 * transaction context and builds an invocation record from the invoked object, class name, method
 * name and arguments. bindEntryPoint takes the bean instance from that record and copies the
 * calling HTTP request's query string into the transaction properties. It also registers the
 * bean's class as a Spring bean call type under a prefixed name when an alias resolves. The
 * interceptor id is the ordinal of AnnotatedControllerInterceptor in
 * FastInterceptorClassRegistry's Id enum.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class SpringBeanEntryInterceptor extends AbstractEntryPointInterceptor {
    /**
     * Computed once at class load and returned unchanged by getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AnnotatedControllerInterceptor.ordinal();

    public int getInterceptorId() {
        return interceptorId;
    }

    private static final String queryStringKey = decode("");
    public static final String beanNamePrefix = decode("");
    private static final String interceptorName = decode("");
    private static final String interceptorDescription = decode("");
    
    @Override
    protected TransactionContext2 createTransaction(TransactionContext3 txContext, Object invokedObject, String className, String methodName, Object[] objects, int exitCallId) {
        EntryInvocationContext bcti = txContext.getOrCreate(EntryInvocationContext.class);
        return bcti.createInvocation(invokedObject, className, methodName, objects);
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SPRING_BEAN;
    }

    @Override
    protected void bindEntryPoint(TransactionContext3 txContext, String clazz, TransactionContext2 immutableContext) {
        boolean useBusinessData = AgentFlags.toggle;
        // The cast requires immutableContext to be an EntryInvocationContext, as createTransaction
        // builds it; any other TransactionContext2 subtype throws ClassCastException.
        EntryInvocationContext context = (EntryInvocationContext)immutableContext;
        // This must be non-null, because its class name is resolved further down.
        Object beanInstance = context.getExecutionEnvironment().getInvokedObject();

        TransactionContext4 callChainContext = txContext.getCallerTraceEntry();
        if (null != callChainContext) {
            Object request = callChainContext.getHttpRequest();
            // Both the request and the transaction data must exist; if either is null, no query
            // string is stored.
            if (null != request && txContext.getTransactionData() != null) {
                txContext.getTransactionData().getProperties().put(queryStringKey, ReflectiveRequestAccessor.getInstance().getQueryString(request));
            }
        }

        //resolve the bean name
        String beanName = SpringBeanInterceptor.resolveBeanAlias(beanInstance.getClass().getName());
        // A null alias skips registration. Otherwise the call type name is beanNamePrefix followed
        // by the alias, e.g. the prefix then orderService for alias orderService.
        if (beanName != null) {
            TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(beanInstance.getClass().getName(), CallType.SPRING_BEAN, beanNamePrefix + beanName);
        }
        if(AgentFlags.toggleEnabled)
            AgentFlags.toggle = !useBusinessData;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    // Restores a string constant stored in masked form.
    private static String decode(String s) {
        // Each character is XORed with a key chosen by its position modulo 5, and the result is
        // interned.
        char[] underlying = s.toCharArray();
        int j = underlying.length;
        for(int k = 0;k < j;k++)
            underlying[k] = (char)(underlying[k] ^ ((k % 5 != 3) ? ((k % 5 != 2) ? ((k % 5 != 1) ? ((k % 5 != 0) ? 45 : 114) : 10) : 64) : 12));
        return (new String(underlying)).intern();
    }
}
