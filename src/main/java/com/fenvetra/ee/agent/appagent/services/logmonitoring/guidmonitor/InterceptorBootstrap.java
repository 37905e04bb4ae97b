/*
 * Registers two groups of instrumentation bindings through one InstrumentationSession. The
 * constructor creates the session and binds Log4jAppenderInterceptor's class name in
 * InterceptorClassRegistryBoot. start then opens the session, adds three bindings that attach
 * LogbackAppenderInterceptor and three that attach Log4jAppenderInterceptor, and commits them
 * together. Each binding matches a class by exact name and a method by name with no parameters,
 * with all names taken from the constants array.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

/**
 * Registers the interceptors of the GUID monitor.
 */
public class InterceptorBootstrap {

    private static final Logger logger = Logger.getLogger(unscrambleString( scrambleChars("")));

    private final InstrumentationContext services;
    private final InstrumentationSession serviceRegistry;


    /**
     * Indices 0, 2 and 3 name the target classes and 1 the method for the first binding group; 5,
     * 6 and 8 name the classes and 7 the method for the second group; 4 is appended to the commit
     * failure message.
     */
    private final static String[] constants = new String[] {
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars("")),
            unscrambleString( scrambleChars("")),
    };



    /**
     * Creates a new InterceptorBootstrap.
     *
     * @param services the instrumentation context
     */
    public InterceptorBootstrap(InstrumentationContext services) {
        this.services = services;
        this.serviceRegistry = new InstrumentationSession(logger, services);

        // Makes the interceptor class reachable by name through the boot registry; this runs on
        // every construction, before start is called.
        InterceptorClassRegistryBoot
                .bindClass(Log4jAppenderInterceptor.class.getName(),
                        Log4jAppenderInterceptor.class);

    }

    /**
     * Starts the interceptor registration process.
     */
    public void start() {
        // begin opens the session that both register methods add to and commit closes it, so these
        // calls must stay in this order.
        serviceRegistry.begin();
        registerEntryPointcuts();
        registerExitPointcuts();
        try {
            serviceRegistry.commit();
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + constants[4]);
        }
    }

    /**
     * Registers the bindings for LogbackAppenderInterceptor.
     */
    private void registerEntryPointcuts() {


        // Exact match on the class name; the empty array in MethodSignature limits the match to
        // the overload with no parameters.
        MethodMatchRule log4j_hook = new MethodMatchRule(new StringMatch(StringMatchType.EQUALS,
                constants[2]),
                new MethodSignature(constants[1], new String[0]));
        InterceptorBinding requestGUIDBinding8 = new InterceptorBinding(log4j_hook,
                LogbackAppenderInterceptor.class);
        serviceRegistry.addBinding(requestGUIDBinding8);

        // Reuses the local variables for the next class; addBinding already holds the previous
        // binding, so reassigning them does not drop it.
        log4j_hook = new MethodMatchRule(new StringMatch(StringMatchType.EQUALS,
                constants[3]),
                new MethodSignature(constants[1], new String[0]));
        requestGUIDBinding8 = new InterceptorBinding(log4j_hook,
                LogbackAppenderInterceptor.class);
        serviceRegistry.addBinding(requestGUIDBinding8);

        log4j_hook = new MethodMatchRule(new StringMatch(StringMatchType.EQUALS,
                constants[0]),
                new MethodSignature(constants[1], new String[0]));
        requestGUIDBinding8 = new InterceptorBinding(log4j_hook,
                LogbackAppenderInterceptor.class);
        serviceRegistry.addBinding(requestGUIDBinding8);

    }

    /**
     * Registers the bindings for Log4jAppenderInterceptor.
     */
    private void registerExitPointcuts() {

        // Same pattern as the first group, but every binding here shares method name constants[7]
        // and attaches Log4jAppenderInterceptor.
        MethodMatchRule log4j_appender = new MethodMatchRule(new StringMatch(StringMatchType.EQUALS,
                constants[8]),
                new MethodSignature(constants[7], new String[0]));
        InterceptorBinding requestGUIDPostBinding3 = new InterceptorBinding(log4j_appender,
                            Log4jAppenderInterceptor.class);
        serviceRegistry.addBinding(requestGUIDPostBinding3);

        log4j_appender = new MethodMatchRule(new StringMatch(StringMatchType.EQUALS,
                constants[6]),
                new MethodSignature(constants[7], new String[0]));
        requestGUIDPostBinding3 = new InterceptorBinding(log4j_appender,
                Log4jAppenderInterceptor.class);
        serviceRegistry.addBinding(requestGUIDPostBinding3);

        log4j_appender = new MethodMatchRule(new StringMatch(StringMatchType.EQUALS,
                                                            constants[5]),
                new MethodSignature(constants[7], new String[0]));
        requestGUIDPostBinding3 = new InterceptorBinding(log4j_appender,
                Log4jAppenderInterceptor.class);
        serviceRegistry.addBinding(requestGUIDPostBinding3);

    }

    private static char[] scrambleChars( String msg){
        char[] chars = msg.toCharArray();
        if ( chars.length == 1){
            chars[0] ^= 3;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5 and interns the result, so
     * equal results share one String instance.
     */
    private static String unscrambleString( char[] chars){
        for ( int i=0, len=chars.length; i<len; i++){
            chars[i] ^= i % 5 == 0? 113: i % 5 == 1? 107: i % 5 == 2? 93: i % 5 == 3? 26: 3;
        }
        return new String(chars).intern();
    }
}
