/*
 * Times MongoDB find calls as exit calls of the shared MongoDB exit point. When a call begins, the
 * record is built from the first argument's text with no started event, so its server and database
 * stay null. Every call is tracked, and when it ends the record's command text is copied into the
 * snapshot exit call's detail.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

/**
 * A find call of the MongoDB driver, timed around the intercepted method itself (MongoInstrumentation binds it next to
 * the command-listener interceptors): an exit call whose text is the query, its first argument.
 */
public class MongoFindInterceptor extends ExitPointInterceptor implements MongoMonitorComponent {

    private static final Logger log = Logger.getLogger(MongoFindInterceptor.class);
    /**
     * Computed once from the registry enum's position, so reordering that enum changes the id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.MongoDBFindInterceptor.ordinal();

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 context, AbstractExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] params, int siteId) {
        // Uses the first argument's toString, whatever its type; no arguments or a null first
        // argument give a null query.
        String query = params != null && params.length > 0 && params[0] != null ? params[0].toString() : null;
        return MongoDBExitCallFactory.createExitCall(log, this, null, query);
    }

    @Override
    protected boolean shouldTrackExitCall() {
        return true;
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord record) {
        return true;
    }

    @Override
    protected void captureExitCallState(TransactionRecord record, Object invokedObject, String className,
                                        String methodName, Object[] params, Throwable thrown, Object returnValue,
                                        SnapshotExitCall snapshotCall) {
        // Guards the cast, so a record of another type leaves the detail unset.
        if (record instanceof MongoDBExitCall) {
            snapshotCall.setDetailString(((MongoDBExitCall) record).getBson());
        }
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        // Always the runtime class's simple name, so a subclass reports its own name.
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "A find call of the MongoDB driver: an exit call whose text is the query.";
    }
}
