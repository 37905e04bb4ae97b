/*
 * Exit-call processor for custom exit calls identified by a single name taken from the call's
 * record. Subclasses supply only nameOf. Every hook returns that same name: the cache key, each
 * runtime property value, the identifying property map and the display name. reportExit passes the
 * name on to processExitCall, and calls are reported under the CUSTOM exit point type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;

/**
 * A custom exit call named, and identified, by a name its record holds ({@link #nameOf}), reported under that name as
 * a custom exit point's call is.
 */
public abstract class NamedCustomExitCallProcessor extends AbstractExitCallProcessor {

    /** The backend's name that the exit call's record holds, or null when the record is of another kind. */
    protected abstract String nameOf(TransactionRecord record);

    @Override
    public void reportExit(Object invokedObject, String className, String methodName, Object[] params, Throwable thrown,
                           Object returnValue, ExitCallFrame frame, TransactionRecord record) {
        // The frame is not passed on; nameOf is evaluated once here and handed to processExitCall
        // with the call's other details.
        processExitCall(invokedObject, className, methodName, params, thrown, returnValue, record, nameOf(record));
    }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord record, Object invokedObject) {
        return nameOf(record);
    }

    @Override
    public String getRuntimeValue(ExitCallProperty property, TransactionRecord record, Object invokedObject) {
        // The property asked for is ignored: every property resolves to the same name.
        return nameOf(record);
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] params, Throwable thrown, Object returnValue,
                                                                TransactionRecord record) {
        // Returns an immutable one-entry map keyed by CustomExitCall.NAME_KEY. A null name gives
        // an entry with a null value, since singletonMap accepts null.
        return Collections.singletonMap(CustomExitCall.NAME_KEY, nameOf(record));
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] params,
                                         Throwable thrown, Object returnValue, TransactionRecord record,
                                         Map<String, String> identifyingProperties, Map<String, String> extraProperties) {
        // The display name is exactly the identifying name, so the two always agree.
        return nameOf(record);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }
}
