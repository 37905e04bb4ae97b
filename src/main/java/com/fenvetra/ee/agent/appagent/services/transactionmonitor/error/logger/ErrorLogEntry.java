/*
 * Replaces class names with error codes. The constructor collects the code of each
 * ErrorCodeException in the cause chain, outermost first, and formatClassName returns the code at
 * the snapshot's depth from the report's root. The context string is the path and offset, and the
 * signature is an ExceptionChain built from the exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ThrowableSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSignature;

import java.util.ArrayList;
import java.util.List;

/**
 * An error a language agent reported (a chain of coded errors, from the file and line it gives): the codes stand
 * for the class names, and the chain of codes is its signature.
 */
public class ErrorLogEntry extends ErrorContext {

    private final ExceptionChain chain;
    private final List<String> codes = new ArrayList<String>(3);

    public ErrorLogEntry(ErrorCodeException exception, String pathName, int offset) {
        // e.g. path app.php with offset 12 gives app.php:12; a null path gives no context.
        super(exception, null, pathName == null ? null : pathName + ':' + offset);
        this.chain = new ExceptionChain(exception);
        // Stops at the first cause that is not an ErrorCodeException, so the codes may cover only
        // the head of the chain.
        for (Throwable t = exception; t instanceof ErrorCodeException; t = t.getCause()) {
            codes.add(((ErrorCodeException) t).getCode());
        }
    }

    @Override
    public ErrorSignature getSignature() {
        return chain;
    }

    @Override
    public String formatClassName(ThrowableSnapshot snapshot) {
        int depth = 0;
        // Counts steps from the root to the snapshot, so the root's cause has depth 1; a snapshot
        // not in the chain is counted as the whole chain's length.
        for (ThrowableSnapshot s = getReport().getRoot(); s != null && s != snapshot; s = s.getCause()) {
            depth++;
        }
        // A depth beyond the collected codes falls back to the class name, e.g. the third entry
        // when only two codes were found.
        return depth < codes.size() ? codes.get(depth) : snapshot.getClassName();
    }

    @Override
    public String formatName(ThrowableSnapshot snapshot) {
        return formatClassName(snapshot);
    }
}
