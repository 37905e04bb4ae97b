/*
 * Assembles the ordered list of context providers attached to a transaction and hands it to a
 * RequestMonitor. buildContexts reads the data-gatherer holder from the transaction config. It
 * adds a business transaction context, a host context, a web service context when the service info
 * is lazy, and then any providers already on the transaction. populate builds that list only when
 * the transaction has none, stores it on the transaction for reuse, and passes it with the
 * snapshot's data to the monitor. isWithinThresholds checks an exit call's time and count against
 * SnapshotService limits.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.HostContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.BTConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.LazyServiceInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.WebServiceContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransactionContextListBuilder {

    private static final String warningMessage;

    public static List<ContextProvider> buildContexts(TransactionContext5 txContext, TransactionContext4 requestContext, BusinessTransaction2 bt)
    {
        final List<ContextProvider> contexts = new ArrayList<ContextProvider>();

        try {
            DataGathererHolder dcrh = TransactionMonitorService3.getTransactionConfig().getDataGathererHolder();
            // Without a holder the result is an empty list, not null.
            if (dcrh == null) {
                return contexts;
            }
            // The config is only read further when a request context is present.
            BTConfig config = dcrh.getConfig(bt.getId());

            // With no request context the shared NONE context is used, so a non-empty result
            // always starts with a business context.
            BusinessTransactionContext businessTransactionContext = BusinessTransactionContext.NONE;
            if (requestContext != null) {
                HttpRequestData httpRequestData = requestContext.getHttpRequest();

                businessTransactionContext = new BusinessTransactionContext(
                        TransactionMonitorService3.getTransactionMonitor(), txContext, config.getDataGatherers(), httpRequestData, requestContext.getResponseData());
            }
            contexts.add(businessTransactionContext);

            contexts.add(createHostContext(txContext, dcrh));

            if (txContext != null)
            {
                ServiceInfo serviceObject = txContext.getServiceInfo();
                // Only a LazyServiceInfo produces a WebServiceContext; other service info adds
                // nothing.
                if (serviceObject != null && serviceObject instanceof LazyServiceInfo) {
                    contexts.add(new WebServiceContext((LazyServiceInfo)serviceObject));
                }


                // Providers already on the transaction go after the ones built here, in the
                // transaction's own iteration order.
                if (txContext.getContexts() != null)
                {
                    Iterator<ContextProvider> it = txContext.getContexts().iterator();
                    while (it.hasNext())
                    {
                        contexts.add(it.next());
                    }
                }
            }

        } catch (Throwable t) {
            // Any failure, including one thrown while building the host context, is logged as a
            // warning and returns null, so callers can get null as well as an empty list.
            SnapshotPolicyHelper.logger.warn(warningMessage, t);
            return null;
        }

        return contexts;

    }

    public static void populate(TransactionContext5 txContext, TransactionContext4 requestContext, BusinessTransaction2 bt, RequestMonitor tp) {

        List contexts = txContext.getContexts();
        // A null list means none has been built yet; an empty list is kept and reused.
        if (contexts == null) {
            contexts = TransactionContextListBuilder.buildContexts(txContext, requestContext, bt);
            // If buildContexts returned null, null is stored, so the next populate call tries to
            // build again.
            txContext.setContexts(contexts);
        }
        tp.setModuleContexts(contexts);
        // Business data is null when the transaction has no snapshot.
        tp.setBusinessData(txContext.getSnapshot() != null ? txContext.getSnapshot().getData() : null);

    }

    public static void populate(TransactionContext5 txContext, BusinessTransaction2 bt, RequestMonitor tp)
    {
        // Uses the transaction monitor's caller trace entry as the request context.
        populate(txContext, TransactionMonitorService3.getTransactionMonitor().getCallerTraceEntry(), bt, tp);
    }

    private static HostContext createHostContext(TransactionContext5 txContext, DataGathererHolder dcrh)
    {
        // Register any correlation maps of the transaction
        if (txContext.hasCorrelationMaps()) {
            Map[] loggerCLMaps = txContext.getCorrelationMaps();
            for (Map map : loggerCLMaps)
            {
                if (map != null) {
                    TransactionMonitorService3.getTransactionMonitor().getCorrelationRegistry().register(txContext, map);
                }
            }
        }

        // Each host context gets its own new map plus the holder's gatherer settings.
        return new HostContext(CollectionUtils2.newMap(), dcrh.getGathererSettings());
    }

    static boolean isWithinThresholds(SnapshotExitCall sec)
    {
        boolean show = false;

        // Both limits are strict: with a sample threshold of 100, an exit call taking exactly 100
        // ms is excluded, and its count must also be below maxDepth.
        if (sec.getTimeTakenInMillis() < SnapshotService.sampleThreshold &&
            sec.getCount() < SnapshotService.maxDepth) {
            show = true;
        }

        return show;

    }

    static {
        warningMessage = xorDecode("".toCharArray());
    }

    private static String xorDecode(char[] val)
    {
        int len = val.length;
        for (int i = 0; i < len; i++)
        {
            val[i] ^= (i % 5 == 0 ? 73 : i % 5 == 1 ? 82 : i % 5 == 2 ? 3 : i % 5 == 3 ? 17 : (char)0x1b);
        }
        return new String(val).intern();
    }

}
