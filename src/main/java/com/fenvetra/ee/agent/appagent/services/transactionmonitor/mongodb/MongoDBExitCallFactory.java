/*
 * Builds a MongoDBExitCall from an optional started event and the command text. Server and
 * database are filled only from what the event yields. A failed reflective read never escapes: the
 * call is still made with whatever was read before the failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * Makes the exit call of a MongoDB command from the driver's command-started event, read by reflection (the driver's
 * classes are the application's): the database (getDatabaseName()) and the server of the connection
 * (getConnectionDescription().getServerAddress()).
 */
final class MongoDBExitCallFactory {

    private MongoDBExitCallFactory() {
    }

    static MongoDBExitCall createExitCall(Logger log, AbstractExitPointInterceptor interceptor, Object startedEvent,
                                          String commandText) {
        String database = null;
        String server = null;
        // A null event, as MongoFindInterceptor passes, skips the reads entirely and gives a call
        // whose server and database are null.
        if (startedEvent != null) {
            try {
                Object name = ReflectionUtil.invokeMethod(startedEvent, "getDatabaseName");
                database = name == null ? null : name.toString();
                Object connection = ReflectionUtil.invokeMethod(startedEvent, "getConnectionDescription");
                // The reads run in order. If reading the connection fails after the database name
                // was read, the call keeps the database and its server stays null.
                Object address = connection == null ? null : ReflectionUtil.invokeMethod(connection, "getServerAddress");
                server = address == null ? null : address.toString();
            } catch (ReflectionException2 e) {
                if (!e.isSuppressed() && log.isDebugEnabled()) {
                    log.debug("command event not read: " + startedEvent.getClass().getName(), e);
                }
            }
        }
        return new MongoDBExitCall(interceptor, server, database, commandText);
    }
}
