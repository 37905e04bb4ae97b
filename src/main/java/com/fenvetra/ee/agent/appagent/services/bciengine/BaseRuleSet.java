/*
 * A session base class that gives each subclass its own JdbcRuleGroups instance and passes the
 * logger, context and retransform flag unchanged to InstrumentationSession.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic.JdbcRuleGroups;
import org.apache.log4j.Logger;

/**
 * A session of bindings (begin, add or remove, commit) that binds the JDBC method groups ({@link #rules}) on the
 * classes it is told of: the dynamic JDBC monitor and its statement and prepared-statement rule sets.
 */
public abstract class BaseRuleSet extends InstrumentationSession {

    /**
     * Created with the session and never reassigned, so each session works on its own groups.
     */
    protected final JdbcRuleGroups rules = new JdbcRuleGroups();

    protected BaseRuleSet(Logger logger, InstrumentationContext context, boolean retransform) {
        super(logger, context, retransform);
    }
}
