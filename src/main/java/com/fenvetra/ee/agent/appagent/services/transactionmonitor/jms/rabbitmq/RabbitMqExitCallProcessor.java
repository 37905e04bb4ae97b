/*
 * Records message-send exit calls, reported as JMS, for the transaction monitor. From the invoked
 * connection object it reaches a channel by reflection and asks RabbitMqHostResolver for a host.
 * It pairs that host with the channel's number, the routing key and the exchange as string
 * properties. generateIdentifyingProperties builds these under lowercased keys from the
 * intercepted target and its first two arguments; buildProperties builds them under the unlowered
 * keys from a RabbitMqExitCallRecord, which getRuntimeValue caches on the record and
 * getOldFashionedCacheKey joins. Display names come from a bounded channel-string cache when the
 * config is enabled, otherwise from the identifying properties or the record's binding.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.RabbitMQExitCallConstants;
import com.fenvetra.ee.util.collections.BoundedCache;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class RabbitMqExitCallProcessor extends AbstractExitCallProcessor
{
    private static final Logger logger;
    private static final String separator = "";
    /**
     * Lazily created shared instance, set only through createInstance.
     */
    private static RabbitMqExitCallProcessor instance;
    /**
     * Maps a channel object to its toString result, so resolveDisplayName converts each channel
     * once while the entry stays in the bounded cache.
     */
    private final BoundedCache<Object, String> cache;
    /**
     * Enum constant to property-key lookup built by createConstantNames; the keys are lowercased
     * forms of the entries in encodedStrings.
     */
    private static final Map<RabbitMQExitCallConstants, String> constantNames;
    private static final String[] displayNameKeys;
    private static final String[] displayNameValues;
    /**
     * This initializer runs before the static block further down because it comes first in the
     * source, and createConstantNames reads entries 7, 3, 2 and 6 from this array.
     */
    private static final String[] encodedStrings = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
    
    /**
     * The unsynchronized null check skips the lock once the instance exists; only the first
     * callers go into the synchronized createInstance, which checks again so that only one object
     * is built.
     */
    public static RabbitMqExitCallProcessor getInstance() {
        if (RabbitMqExitCallProcessor.instance == null) {
            createInstance();
        }
        return RabbitMqExitCallProcessor.instance;
    }
    
    private static synchronized RabbitMqExitCallProcessor createInstance() {
        if (RabbitMqExitCallProcessor.instance == null) {
            RabbitMqExitCallProcessor.instance = new RabbitMqExitCallProcessor();
        }
        return RabbitMqExitCallProcessor.instance;
    }
    
    private RabbitMqExitCallProcessor() {
        super(ExitCallDefinitions.getNormalizedConfig());
        // The cache's group and name come from entries 10 and 11 of the constant table.
        this.cache = new CacheBuilder().withGroup(RabbitMqExitCallProcessor.encodedStrings[10]).withName(RabbitMqExitCallProcessor.encodedStrings[11]).build();
    }
    
    @Override
    public String getOldFashionedCacheKey(final TransactionRecord context, final Object invokedObject) {
        final RabbitMqExitCallRecord invocationData = (RabbitMqExitCallRecord)context;
        final StringBuilder cacheKey = new StringBuilder();
        try {
            final Map props = this.buildProperties(invocationData);
            cacheKey.append((String)props.get(RabbitMqExitCallProcessor.encodedStrings[7])).append("");
            cacheKey.append((String)props.get(RabbitMqExitCallProcessor.encodedStrings[3])).append("");
            cacheKey.append((String)props.get(RabbitMqExitCallProcessor.encodedStrings[2])).append("");
            cacheKey.append((String)props.get(RabbitMqExitCallProcessor.encodedStrings[6]));
        }
        catch (Exception e) {
            RabbitMqExitCallProcessor.logger.error(RabbitMqExitCallProcessor.encodedStrings[0] + e.toString() + RabbitMqExitCallProcessor.encodedStrings[12], (Throwable)e);
            return null;
        }
        return cacheKey.toString();
    }
    
    @Override
    protected String generateDisplayName(final Object target, final String className, final String methodName, final Object[] params, final Throwable thrown, final Object returnValue, final TransactionRecord context, final Map<String, String> identifyingProperties, final Map<String, String> methodData) {
        try {
            if (this.config.isEnabled()) {
                return this.resolveDisplayName(target, params[0], params[1]);
            }
            final BackendDiscoveryRule binding = context.getBinding();
            if (identifyingProperties != null && !identifyingProperties.isEmpty()) {
                // The static key array and its same-length value array are passed together with
                // the current properties and the binding.
                final String name = this.buildDisplayName(RabbitMqExitCallProcessor.displayNameKeys, RabbitMqExitCallProcessor.displayNameValues, identifyingProperties, binding);
                if (!AgentFlags.controlFlag) {
                    return name;
                }
            }
            return binding.getName();
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                RabbitMqExitCallProcessor.logger.error(RabbitMqExitCallProcessor.encodedStrings[14], (Throwable)e);
            }
            return RabbitMqExitCallProcessor.encodedStrings[13];
        }
    }
    
    @Override
    protected String getSeparator() {
        return "";
    }
    
    @Override
    protected TransactionExitPointType getExitPointType() {
        // Every exit handled here is classified as the JMS exit-point type.
        return TransactionExitPointType.JMS;
    }
    
    @Override
    public String getRuntimeValue(final ExitCallProperty property, final TransactionRecord context, final Object invokedObject) {
        String value = null;
        final RabbitMqExitCallRecord invocationData = (RabbitMqExitCallRecord)context;
        try {
            Map props = invocationData.getCachedProperties();
            if (props == null) {
                props = this.buildProperties(invocationData);
                invocationData.setCachedProperties(props);
            }
            value = (String)props.get(property.getName());
        }
        catch (Exception e) {
            RabbitMqExitCallProcessor.logger.error(RabbitMqExitCallProcessor.encodedStrings[0] + e.toString() + RabbitMqExitCallProcessor.encodedStrings[1] + property.getName(), (Throwable)e);
        }
        return value;
    }
    
    /**
     * Reads the invoked object, exchange and routing key from the record. The map keys are the
     * entries of encodedStrings as they are, not the lowercased forms used by
     * generateIdentifyingProperties. A ReflectionException2 ends the work early and returns
     * whatever was put in so far, while other exceptions reach the caller.
     */
    private Map<String, String> buildProperties(final RabbitMqExitCallRecord invocationData) throws Exception {
        final Map props = new HashMap();
        final Object connection = invocationData.getInvokedObject();
        final Object basicProperties = invocationData.getExchange();
        final Object routingKey = invocationData.getRoutingKey();
        try {
            // With no connection there is no channel, so host and channel number are left out
            // entirely, not even given the fallback host.
            final Object channel = (connection != null) ? ReflectionUtil.invokeMethod(connection, RabbitMqExitCallProcessor.encodedStrings[5]) : null;
            if (channel != null) {
                final Object channelNumber = ReflectionUtil.invokeMethod(channel, RabbitMqExitCallProcessor.encodedStrings[9]);
                final String host = RabbitMqHostResolver.resolveHost(channel);
                if (host != null) {
                    props.put(RabbitMqExitCallProcessor.encodedStrings[7], host);
                    // When controlFlag is set, the resolved host is overwritten with the same
                    // fallback value used when no host resolves.
                    if (AgentFlags.controlFlag) {
                        props.put(RabbitMqExitCallProcessor.encodedStrings[7], RabbitMqExitCallProcessor.encodedStrings[8]);
                    }
                }
                else {
                    props.put(RabbitMqExitCallProcessor.encodedStrings[7], RabbitMqExitCallProcessor.encodedStrings[8]);
                }
                if (channelNumber != null) {
                    // The channel number is stored under the same key that createConstantNames
                    // maps to PORT.
                    props.put(RabbitMqExitCallProcessor.encodedStrings[3], channelNumber.toString());
                }
            }
            if (routingKey != null) {
                props.put(RabbitMqExitCallProcessor.encodedStrings[2], routingKey.toString());
            }
            if (basicProperties != null) {
                props.put(RabbitMqExitCallProcessor.encodedStrings[6], basicProperties.toString());
            }
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                RabbitMqExitCallProcessor.logger.error(RabbitMqExitCallProcessor.encodedStrings[4], (Throwable)e);
            }
        }
        return props;
    }
    
    @Override
    protected Map<String, String> generateIdentifyingProperties(final Object target, final String className, final String methodName, final Object[] params, final Throwable thrown, final Object returnValue, final TransactionRecord context) throws Exception {
        final Map props = new HashMap();
        final Object connection = target;
        try {
            Object channel = null;
            Object channelNumObj = null;
            if (connection != null) {
                channel = ReflectionUtil.invokeMethod(connection, RabbitMqExitCallProcessor.encodedStrings[5]);
                channelNumObj = ((channel != null) ? ReflectionUtil.invokeMethod(channel, RabbitMqExitCallProcessor.encodedStrings[9]) : null);
            }
            final Object props2 = params[0];
            final Object routingKey = params[1];
            final String host = RabbitMqHostResolver.resolveHost(channel);
            if (host != null) {
                props.put(constantName(RabbitMQExitCallConstants.HOST), host);
                if (AgentFlags.controlFlag) {
                    props.put(constantName(RabbitMQExitCallConstants.HOST), RabbitMqExitCallProcessor.encodedStrings[8]);
                }
            }
            else {
                props.put(constantName(RabbitMQExitCallConstants.HOST), RabbitMqExitCallProcessor.encodedStrings[8]);
            }
            if (channelNumObj != null) {
                // The channel number is filed under the PORT constant's key.
                props.put(constantName(RabbitMQExitCallConstants.PORT), channelNumObj.toString());
            }
            if (routingKey != null) {
                props.put(constantName(RabbitMQExitCallConstants.ROUTING_KEY), routingKey.toString());
            }
            if (props2 != null) {
                props.put(constantName(RabbitMQExitCallConstants.EXCHANGE), props2.toString());
            }
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                RabbitMqExitCallProcessor.logger.error(RabbitMqExitCallProcessor.encodedStrings[4], (Throwable)e);
            }
        }
        return props;
    }
    
    /**
     * The cached channel string comes first. The exchange and then the routing key follow only if
     * their toString is non-blank after trimming, so a routing key of "   " adds nothing.
     */
    private String resolveDisplayName(final Object connection, final Object exchange, final Object routingKey) throws ReflectionException2 {
        final Object channel = ReflectionUtil.invokeMethod(connection, RabbitMqExitCallProcessor.encodedStrings[5]);
        String name = this.cache.get(channel);
        if (name == null) {
            name = channel.toString();
            this.cache.put(channel, name);
        }
        final StringBuilder builder = new StringBuilder(name);
        if (exchange != null && exchange.toString().trim().length() > 0) {
            builder.append(exchange).append("");
        }
        if (routingKey != null && routingKey.toString().trim().length() > 0) {
            builder.append(routingKey);
        }
        return builder.toString();
    }
    
    /**
     * Returns null for any enum constant that createConstantNames did not add.
     */
    private static String constantName(final RabbitMQExitCallConstants constant) {
        return RabbitMqExitCallProcessor.constantNames.get(constant);
    }
    
    static {
        logger = Logger.getLogger(decode(toChars("")));
        // Must run before displayNameKeys is built, because that array calls constantName for its
        // last four entries.
        constantNames = (Map)createConstantNames();
        // Five keys: a fixed constant followed by the host, port, routing-key and exchange
        // property names.
        displayNameKeys = new String[] { decode(toChars("")), constantName(RabbitMQExitCallConstants.HOST), constantName(RabbitMQExitCallConstants.PORT), constantName(RabbitMQExitCallConstants.ROUTING_KEY), constantName(RabbitMQExitCallConstants.EXCHANGE) };
        // One slot per key. It starts with all null entries and is shared by every call that
        // passes it to buildDisplayName.
        displayNameValues = new String[RabbitMqExitCallProcessor.displayNameKeys.length];
    }
    
    private static Map<RabbitMQExitCallConstants, String> createConstantNames() {
        // Sized to the number of enum constants, though only four entries are put in.
        final Map names = new HashMap(RabbitMQExitCallConstants.values().length);
        names.put(RabbitMQExitCallConstants.HOST, RabbitMqExitCallProcessor.encodedStrings[7].toLowerCase());
        names.put(RabbitMQExitCallConstants.PORT, RabbitMqExitCallProcessor.encodedStrings[3].toLowerCase());
        names.put(RabbitMQExitCallConstants.ROUTING_KEY, RabbitMqExitCallProcessor.encodedStrings[2].toLowerCase());
        names.put(RabbitMQExitCallConstants.EXCHANGE, RabbitMqExitCallProcessor.encodedStrings[6].toLowerCase());
        return names;
    }
    /**
     * Lets other classes in this package log through this class's logger.
     */
    static Logger getLogger() {
        return RabbitMqExitCallProcessor.logger;
    }
    
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        // Only a one-character input gets this extra XOR before decode runs.
        if (chars.length == 1) {
            chars[0] ^= 0x1f;
        }
        return chars;
    }
    
    // Reverses the XOR masking applied to the string constants.
    private static String decode(final char[] chars) {
        // Works in place on the array it is given, so each call needs its own fresh array, which
        // toChars supplies.
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The key repeats every five positions; for example, index 7 gives 7 % 5 = 2, which
            // selects 121.
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
