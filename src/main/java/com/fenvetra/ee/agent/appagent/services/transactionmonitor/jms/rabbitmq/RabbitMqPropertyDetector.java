/*
 * Detects incoming message entry points whose correlation value sits in the headers of a
 * properties object. It accepts calls with one or two arguments and a non-null first argument. It
 * reaches a properties object from that argument by reflection, then its headers map, and passes
 * the value under a fixed key to the inherited processCorrelationString. The transaction name is
 * read from the same properties object by a further reflective call, with a constant fallback.
 * applyNamingConfig ignores the naming config and returns that discovered name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DetectionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.AbstractJmsTransactionDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.SplitRuleMatcher;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import org.apache.log4j.Logger;

import java.util.Map;

public class RabbitMqPropertyDetector extends AbstractJmsTransactionDetector
{
    /**
     * A separate SplitRuleMatcher per detector, handed to the base class through
     * getMatchPointMatcher.
     */
    private final MatchPointMatcher matcher = new SplitRuleMatcher();
    private static final Logger logger;
    
    public RabbitMqPropertyDetector(final TransactionMonitor context) {
        super(context);
    }
    
    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return this.matcher;
    }
    
    @Override
    protected boolean matchesEntryPoint(final TransactionContext2 context) {
        final EjbInvocationContext ejbContext = (EjbInvocationContext)context;
        final Object[] params = ejbContext.getExecutionEnvironment().getParamValues();
        // Both the arity check and the null check on params[0] must pass before any reflective
        // call is made.
        if (isSupportedArity(params) && params[0] != null) {
            try {
                // The first reflective step yields the properties object; a null result means the
                // call carries no properties and is not an entry point.
                final Object basicProperties = ReflectionUtil.invokeMethod(params[0], RabbitMqPropertyDetector.encodedStrings[5]);
                if (basicProperties == null) {
                    return false;
                }
                // The headers come from the properties object, not from the argument itself. The
                // raw Map cast is not covered by the ReflectionException2 handler.
                final Map headers = (Map)ReflectionUtil.invokeMethod(basicProperties, RabbitMqPropertyDetector.encodedStrings[2]);
                if (headers == null) {
                    return false;
                }
                final Object routingKeyObj = headers.get(RabbitMqPropertyDetector.encodedStrings[3]);
                if (routingKeyObj == null) {
                    // A missing correlation key rejects the call, as does any null along the
                    // chain.
                    return false;
                }
                final String routingKey = routingKeyObj.toString();
                if (RabbitMqPropertyDetector.logger.isDebugEnabled()) {
                    RabbitMqPropertyDetector.logger.debug(RabbitMqPropertyDetector.encodedStrings[4] + routingKey + RabbitMqPropertyDetector.encodedStrings[1]);
                }
                // Whether this correlation string matches is decided by the base class.
                return this.processCorrelationString(routingKey);
            }
            catch (ReflectionException2 e) {
                RabbitMqPropertyDetector.logger.error(RabbitMqPropertyDetector.encodedStrings[0], (Throwable)e);
                return false;
            }
        }
        return false;
    }
    
    @Override
    protected String getDiscoveredName(final TransactionContext2 context, final DetectionContext detCtx) {
        final EjbInvocationContext ejbContext = (EjbInvocationContext)context;
        final Object[] params = ejbContext.getExecutionEnvironment().getParamValues();
        if (isSupportedArity(params) && params[0] != null) {
            try {
                final Object basicProperties = ReflectionUtil.invokeMethod(params[0], RabbitMqPropertyDetector.encodedStrings[5]);
                if (basicProperties != null) {
                    final Object name = ReflectionUtil.invokeMethod(basicProperties, RabbitMqPropertyDetector.encodedStrings[6]);
                    if (name != null) {
                        if (RabbitMqPropertyDetector.logger.isDebugEnabled()) {
                            RabbitMqPropertyDetector.logger.debug(RabbitMqPropertyDetector.encodedStrings[10] + name + RabbitMqPropertyDetector.encodedStrings[8]);
                        }
                        return name.toString();
                    }
                }
            }
            catch (ReflectionException2 e) {
                RabbitMqPropertyDetector.logger.error(RabbitMqPropertyDetector.encodedStrings[9], (Throwable)e);
            }
        }
        return RabbitMqPropertyDetector.encodedStrings[7];
    }
    
    @Override
    public String applyNamingConfig(final TransactionContext2 context, final DiscoveryNamingConfig namingConfig, final EntryPointHandler tmEntryPointHandler) {
        // The naming config and handler are ignored, and a null detection context is passed, which
        // getDiscoveredName tolerates because it never reads it.
        return this.getDiscoveredName(context, (DetectionContext)null);
    }
    
    /**
     * A null argument array counts as unsupported, so callers may pass it without checking.
     * Exactly one or two arguments are accepted; zero or three are rejected.
     */
    private boolean isSupportedArity(final Object[] params) {
        if (params == null) {
            return false;
        }
        final int len = params.length;
        return len == 1 || len == 2;
    }
    static {
        // The array is assigned before its textual declaration, which Java allows for a simple
        // assignment. It must be filled before the detector methods use it.
        encodedStrings = new String[] { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
        logger = Logger.getLogger(decode(toChars("")));
    }
    private static final String[] encodedStrings;
    
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // Only single-character inputs get this extra XOR with 0x71.
            chars[0] ^= 0x71;
        }
        return chars;
    }
    
    // Reverses the XOR masking applied to the string constants.
    private static String decode(final char[] chars) {
        // Decoding overwrites the given array in place, using a key that cycles every five
        // characters; for example, index 6 gives 6 % 5 = 1, which selects 90.
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interned, so equal constants share a single String instance.
        return new String(chars).intern();
    }
}
