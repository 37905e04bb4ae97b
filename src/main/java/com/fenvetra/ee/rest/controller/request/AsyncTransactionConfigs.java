/*
 * Read-only reply content filled by reflection; a field declared as Collection is read back as an
 * ArrayList and stays null when the reply has no such entries.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import java.util.Collection;

public class AsyncTransactionConfigs {

    private Collection<AsyncTransactionConfig> asyncTransactionConfigs;
    private long timestamp;

    public Collection<AsyncTransactionConfig> getAsyncTransactionConfigs() {
        return asyncTransactionConfigs;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
