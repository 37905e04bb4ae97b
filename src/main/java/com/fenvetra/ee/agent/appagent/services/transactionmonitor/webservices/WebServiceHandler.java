/*
 * Supplies the web-service variant of the shared transaction discoverer: its transaction and entry
 * types, itself as match-point matcher, and the naming and matching decisions the base class asks
 * for. Naming uses the matched point's configured scheme with the listener's current properties
 * when both exist, and otherwise the base naming. A custom match point is compared against the
 * name that a fresh WebServiceConfigSource computes for the context without properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DetectionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

import java.util.Map;

/**
 * Detects and names the web-service business transactions. The naming properties set through the agent's properties
 * ({@link WebServiceConfigListener}) take the place of the configured scheme's properties once one is set; a custom
 * web-service match point matches the calls that its name names.
 */
public class WebServiceHandler extends AbstractTransactionDiscoverer implements MatchPointMatcher {

    /**
     * May be null; naming then always falls back to the base class.
     */
    private final WebServiceConfigListener configListener;

    public WebServiceHandler(TransactionMonitor monitor, WebServiceConfigListener configListener) {
        super(monitor);
        this.configListener = configListener;
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.WEB_SERVICE;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.WEB_SERVICE;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return this;
    }

    /** A web-service call continues a running transaction only through its correlation header, as a POJO call. */
    @Override
    protected boolean matchesEntryPoint(TransactionContext2 localContext) {
        return false;
    }

    @Override
    protected String applyNamingScheme(TransactionContext2 localContext, DetectionContext detection) {
        // A null listener or a null property map both lead to the base naming below.
        Map<String, String> properties = configListener != null ? configListener.getProperties() : null;
        // The scheme comes from the matched point's discovery config, so detection must already
        // carry a match-point config when naming runs.
        NamingScheme scheme = (NamingScheme) detection.getMatchPointConfig().getDiscoveryConfig().getNamingScheme();
        if (properties == null || scheme == null) {
            return super.applyNamingScheme(localContext, detection);
        }
        return scheme.resolveName(localContext, properties);
    }

    public boolean matches(TransactionContext2 context, IMatchPointRule rule, String ruleName, boolean option) {
        // Disabled rules and rules without a name never match.
        if (!rule.isEnabled() || ruleName == null) {
            return false;
        }
        // Example: a rule named "getQuote.run" matches a call whose operation is "getQuote" and
        // whose SOAP action is "run"; a context that resolves to null never matches, because
        // equals returns false for null.
        return ruleName.equals(new WebServiceConfigSource().resolveName(context, null));
    }
}
