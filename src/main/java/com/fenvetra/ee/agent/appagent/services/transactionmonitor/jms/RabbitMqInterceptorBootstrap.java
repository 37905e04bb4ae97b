/*
 * Registers two sets of bytecode interceptors for RabbitMQ messaging and holds two lazily filled
 * detectors. register runs consumer registration, then producer registration. Each uses a cached
 * InstrumentationSession that is begun, given its bindings and committed, and an
 * InstrumentationException is logged rather than rethrown, so a consumer failure still lets the
 * producer step run. The consumer side binds RabbitMqConsumerEntryPoint to a class rule with one
 * four-parameter signature; the producer side binds SpringAmqpConsumerEntryPoint to a method-name
 * rule for one- and two-argument signatures.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InternalClassName;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptorFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import org.apache.log4j.Logger;

public class RabbitMqInterceptorBootstrap {
    private static final Logger logger;
    private static final com.fenvetra.ee.util.spi.LazyHolder<com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqHeaderDetector> publisherHolder;
    private static final com.fenvetra.ee.util.spi.LazyHolder<com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqPropertyDetector> consumerHolder;
    private static InstrumentationSession consumerRegistrar;
    private static InstrumentationSession producerRegistrar;
    private static volatile TransactionMatchPointConfig matchPointConfig;
    private static volatile ServiceEndpointMatchRules serviceEndpointConfig;

    /**
     * Decoded once at class load and read only by position, so reordering entries changes which
     * signature parts and messages are used; index 2 is shared by the consumer signature and both
     * producer signatures.
     */
    private static final String[] encodedStrings = { 
        xorDecode(xorToChars("")), 
        xorDecode(xorToChars("")), 
        xorDecode(xorToChars("")), 
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")), 
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")), 
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars(""))
    };

    static {
        logger = Logger.getLogger(xorDecode(xorToChars("")));
        // Raw casts turn each JavaLazyInit into a typed holder without a check; initializeHolders
        // treats a null get() as an empty holder.
        publisherHolder = (com.fenvetra.ee.util.spi.LazyHolder) new com.fenvetra.ee.util.javaspecific.JavaLazyInit(null);
        consumerHolder = (com.fenvetra.ee.util.spi.LazyHolder) new com.fenvetra.ee.util.javaspecific.JavaLazyInit(null);
    }

    public static void setMatchPointConfig(TransactionMatchPointConfig config) {
        matchPointConfig = config;
    }

    public static void setServiceEndpointConfig(ServiceEndpointMatchRules config) {
        serviceEndpointConfig = config;
    }

    /**
     * Only an empty holder is filled, so a second call keeps the detectors from the first call and
     * ignores its agentContext.
     */
    public static void initializeHolders(JmsTransactionService monitorConfig, TransactionMonitor agentContext) {
        // Create publisher holder only if currently null
        if (publisherHolder.get() == null) {
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqHeaderDetector publisher = 
                new com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqHeaderDetector(agentContext);
            publisherHolder.set(publisher);
        }
        
        // Create consumer holder only if currently null  
        if (consumerHolder.get() == null) {
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqPropertyDetector consumer = 
                new com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqPropertyDetector(agentContext);
            consumerHolder.set(consumer);
        }
    }
    
    /**
     * Returns whatever the holder holds, which is null while initializeHolders has not yet filled
     * it.
     */
    public static com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqHeaderDetector getPublisher() {
        return publisherHolder.get();
    }
    
    public static com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqPropertyDetector getConsumer() {
        return consumerHolder.get();
    }

    /**
     * Consumer registration always runs first; each step catches its own InstrumentationException.
     */
    public static void register(InstrumentationContext registry) {
        registerConsumerInterceptor(registry);
        registerProducerInterceptor(registry);
    }

    private static void registerConsumerInterceptor(InstrumentationContext registry) {
        try {
           
            // The session is created on the first call and reused afterwards, so the registry
            // passed to later calls is not used here.
            if( null == consumerRegistrar ) {
                consumerRegistrar = new InstrumentationSession(logger, registry);
            }
            
            // begin must come before any binding is added, and commit after the last one; bindings
            // added outside that window are not part of the commit.
            consumerRegistrar.begin();
            
            // bind the interceptor class
            InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqConsumerEntryPoint.class.getName(),
                    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqConsumerEntryPoint.class);
                    
            // The matcher takes encodedStrings[11] and [2] plus a four-entry parameter array; the
            // array order must match the target method's parameters.
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase matcher = MethodDescriptorFactory
                    .create(
                        new MethodSignature(encodedStrings[11], encodedStrings[2],
                                new String[] {
                                      encodedStrings[6],
                                      encodedStrings[10],
                                      encodedStrings[5],
                                      encodedStrings[12]
                                }
                        )
                    );
                    
           
            // The class rule carries the matcher, and the filter narrows it further by internal
            // class name.
            ClassMatchRule2 rule = new ClassMatchRule2(encodedStrings[8], matcher);
            rule.addFilter(new InternalClassName(encodedStrings[7]));

            InterceptorBinding binding = new InterceptorBinding(
                    rule,
                    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqConsumerEntryPoint.class);

            // activate the interceptor
            binding.markRetransform();
            consumerRegistrar.addBinding(binding);
            
            consumerRegistrar.commit();

        } catch (InstrumentationException e) {
            // The message is this class's simple name plus encodedStrings[9]; nothing is rethrown,
            // so register goes on to the producer side.
            e.log(logger, RabbitMqInterceptorBootstrap.class.getSimpleName() + encodedStrings[9]);
        }
    }

    private static void registerProducerInterceptor(InstrumentationContext registry) {
        try {
           
            // Cached like the consumer session: it is built once, and the registry of later calls
            // is ignored.
            if( null == producerRegistrar ) {
                producerRegistrar = new InstrumentationSession(logger, registry);
            }
            
            // Both producer bindings are added between this begin and the commit below, so they
            // are committed together.
            producerRegistrar.begin();
            InterceptorClassRegistryBoot.bindClass(com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.SpringAmqpConsumerEntryPoint.class.getName(),
                    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.SpringAmqpConsumerEntryPoint.class);

            // Register for the one-argument signature
           
            registerInterceptorPoint(MethodDescriptorFactory
                    .create(new MethodSignature(encodedStrings[4], encodedStrings[2],
                            new String[] { encodedStrings[0] })));

            // Register for the two-argument signature
            
            registerInterceptorPoint(MethodDescriptorFactory
                    .create(
                            new MethodSignature(encodedStrings[4], encodedStrings[2],
                                    new String[] { encodedStrings[0], encodedStrings[1] })));

            producerRegistrar.commit();

        } catch (InstrumentationException e) {
            // The message is this class's simple name plus encodedStrings[3].
            e.log(logger, RabbitMqInterceptorBootstrap.class.getSimpleName() +
                    encodedStrings[3]);
        }
    }

    private static void registerInterceptorPoint(
            com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase matcher) {
        // Uses producerRegistrar, so it may only run after that session exists and begin has been
        // called, as in registerProducerInterceptor.
        MethodMatchRule nameRule = new MethodMatchRule(encodedStrings[13], matcher);

        InterceptorBinding binding = new InterceptorBinding(nameRule,
                com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.SpringAmqpConsumerEntryPoint.class);

        // Activate then Register
        binding.markRetransform();

        producerRegistrar.addBinding(binding);
    }
    
    /**
     * An input of exactly one char has that char XORed with 0x6a before xorDecode runs; inputs of
     * any other length pass through as a fresh char array.
     */
    private static char[] xorToChars(String encoded) {
        final char[] mask = encoded.toCharArray();
        if (mask.length == 1) mask[0] ^= 0x6a;
        return mask;
    }

    /**
     * Works in place on the given array, since chars and enc are the same array; xorToChars always
     * supplies a fresh array, so no caller's data is changed. Each char is XORed with the key char
     * at i mod 5, e.g. i = 6 uses key index 1.
     */
    private static String xorDecode(char[] enc) {
        int len = enc.length;
        char[] chars = enc;
        for (int i = 0; i < len; i++) {
            chars[i] ^= (char) ("J6\u0011]j".charAt(i % "J6\u0011]j".length()));
        }
        return new String(chars).intern();
    }
}
