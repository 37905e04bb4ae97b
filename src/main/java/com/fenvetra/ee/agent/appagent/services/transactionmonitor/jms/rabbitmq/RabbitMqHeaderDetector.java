/*
 * Detects incoming message entry points whose correlation value sits in a headers map. It applies
 * only when the intercepted call has exactly four arguments. The third argument's headers map is
 * fetched by reflection, and the value under a fixed key goes to the inherited
 * processCorrelationString. The transaction name comes from a reflective call on the second
 * argument, with a constant fallback. applyNamingConfig ignores the naming config and always
 * returns that discovered name.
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

public class RabbitMqHeaderDetector extends AbstractJmsTransactionDetector
{
    /**
     * Each detector instance owns its own SplitRuleMatcher, which the base class gets through
     * getMatchPointMatcher.
     */
    private final MatchPointMatcher matcher = new SplitRuleMatcher();
    private static final Logger logger;
    
    public RabbitMqHeaderDetector(final TransactionMonitor context) {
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
        if (params.length == 4 && params[2] != null) {
            try {
                // The reflective result is cast to a raw Map; only ReflectionException2 is caught
                // below, so any other failure here reaches the caller.
                final Map headers = (Map)ReflectionUtil.invokeMethod(params[2], RabbitMqHeaderDetector.encodedStrings[2]);
                if (headers == null) {
                    return false;
                }
                final Object routingKeyObj = headers.get(RabbitMqHeaderDetector.encodedStrings[3]);
                // A headers map without the correlation key means no match, even though the call
                // has the right shape.
                if (routingKeyObj == null) {
                    return false;
                }
                final String routingKey = routingKeyObj.toString();
                if (RabbitMqHeaderDetector.logger.isDebugEnabled()) {
                    RabbitMqHeaderDetector.logger.debug(RabbitMqHeaderDetector.encodedStrings[1] + routingKey + RabbitMqHeaderDetector.encodedStrings[4]);
                }
                // The match result is whatever the base class decides for this correlation string.
                return this.processCorrelationString(routingKey);
            }
            catch (ReflectionException2 e) {
                RabbitMqHeaderDetector.logger.error(RabbitMqHeaderDetector.encodedStrings[0], (Throwable)e);
                return false;
            }
        }
        return false;
    }
    
    @Override
    protected String getDiscoveredName(final TransactionContext2 context, final DetectionContext detCtx) {
        final EjbInvocationContext ejbContext = (EjbInvocationContext)context;
        final Object[] params = ejbContext.getExecutionEnvironment().getParamValues();
        if (params.length == 4 && params[1] != null) {
            try {
                final Object name = ReflectionUtil.invokeMethod(params[1], RabbitMqHeaderDetector.encodedStrings[7]);
                if (name != null) {
                    if (RabbitMqHeaderDetector.logger.isDebugEnabled()) {
                        RabbitMqHeaderDetector.logger.debug(RabbitMqHeaderDetector.encodedStrings[6] + name + RabbitMqHeaderDetector.encodedStrings[5]);
                    }
                    return name.toString();
                }
            }
            catch (ReflectionException2 e) {
                RabbitMqHeaderDetector.logger.error(RabbitMqHeaderDetector.encodedStrings[9], (Throwable)e);
            }
        }
        return RabbitMqHeaderDetector.encodedStrings[8];
    }
    
    @Override
    public String applyNamingConfig(final TransactionContext2 context, final DiscoveryNamingConfig namingConfig, final EntryPointHandler tmEntryPointHandler) {
        // Naming config and entry-point handler are unused, so configured naming rules have no
        // effect on this detector.
        return this.getDiscoveredName(context, (DetectionContext)null);
    }
    static {
        // Assigning the array here, before its declaration below, is legal Java because it is a
        // plain assignment. It has to happen before any method that reads encodedStrings can run.
        encodedStrings = new String[] { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
        logger = Logger.getLogger(decode(toChars("")));
    }
    private static final String[] encodedStrings;
    
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // The one-character case uses 0x62 here, a different value from the other classes.
            chars[0] ^= 0x62;
        }
        return chars;
    }
    
    // Reverses the XOR masking applied to the string constants.
    private static String decode(final char[] chars) {
        // Each character is XORed in place with a key chosen by its index modulo 5; for example,
        // index 4 uses 98.
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // The result is interned, so equal constants share one instance.
        return new String(chars).intern();
    }
}
