/*
 * Holds one MongoDB command's server, database and text, all fixed at construction, and groups
 * calls by server and database.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

/** A MongoDB command: the server and database it went to, and its text (kept for the snapshot). */
public class MongoDBExitCall extends AGenericTypeCurrentExitCall {

    private final String server;
    private final String database;
    private final String bson;

    public MongoDBExitCall(AbstractExitPointInterceptor interceptor, String server, String database, String bson) {
        super(interceptor);
        this.server = server;
        this.database = database;
        this.bson = bson;
    }

    public String getServer() {
        return server;
    }

    public String getDatabase() {
        return database;
    }

    public String getBson() {
        return bson;
    }

    @Override
    public String getOldFashionedCacheKey(Object invokedObject) {
        // The key ignores the invoked object and the command text. Server s1 with database shop
        // gives s1/shop, and a null part prints as null, as in null/shop.
        return server + '/' + database;
    }
}
