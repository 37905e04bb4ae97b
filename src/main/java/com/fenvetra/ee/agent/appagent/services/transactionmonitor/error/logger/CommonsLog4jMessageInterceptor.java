/*
 * Overrides only the logger-name lookup, reading the name reflectively through a cache; everything
 * else is inherited from the log4j message interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/** The log4j message interceptor for commons-logging's log4j logger, whose name is read from the wrapped logger. */
public class CommonsLog4jMessageInterceptor extends Log4jMessageInterceptor {

    @Override
    protected String extractMessage(Object o, Object[] param) {
        return ReflectiveMessageReader.readMessageCached(o);
    }
}
