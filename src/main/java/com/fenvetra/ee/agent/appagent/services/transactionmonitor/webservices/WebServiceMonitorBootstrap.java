/*
 * Turns on web-service monitoring by registering bytecode instrumentation rules. The constructor
 * records two servlet patterns as SERVLET call types with the SnapshotManager and binds three
 * interceptor classes by name in InterceptorClassRegistryBoot. install() then opens the
 * InstrumentationSession, adds method-match bindings for AxisServiceInterceptorDefinition,
 * SynapseWebServiceInterceptor and CorrelationInjectionInterceptor, registers one servlet and
 * commits. The class and method names these rules match are static constants produced at class
 * load by passing each literal through xorChars and then decode. install() relies on the session
 * that the constructor creates.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.SynapseWebServiceInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class WebServiceMonitorBootstrap extends AbstractServletConfigurator
{
    /**
     * Filled by the static block. Entries 0 and 1 are the third arguments of the two
     * registerCallType calls, entry 2 is the suffix of the install failure message, and entry 3 is
     * the second method name matched in registerMethodRules.
     */
    private static final String[] stringTable =
        new String[4];
        private static final Logger logger;
        private static final String classNameA;
        private static final String classNameB;
        private static final String servletPatternA = decode(xorChars(""));
        private static final String servletPatternB = decode(xorChars(""));
        private static final String servletRegistrationValue = decode(xorChars(""));
        /**
         * Per-instance session created in the constructor; every binding and the servlet
         * registration go through it between begin and commit.
         */
        private InstrumentationSession transformer;
        private InstrumentationContext bciContext;
        public static final String interceptedMethodName = decode(xorChars(""));
        /**
         * Declared and initialized before the static block, which adds to both sets. Static
         * initializers run in textual order, so moving these below the block would make its add
         * calls hit null. Because these are sets, duplicate decoded values collapse into one
         * entry.
         */
        private static Set<String> methodNames = new HashSet<String>();
        private static Set<String> otherNames = new HashSet<String>();
        private static final String handlerName;
        
        static {
            WebServiceMonitorBootstrap.stringTable[0] = decode(xorChars(""));
            WebServiceMonitorBootstrap.stringTable[1] = decode(xorChars(""));
            WebServiceMonitorBootstrap.stringTable[2] = decode(xorChars(""));
            WebServiceMonitorBootstrap.stringTable[3] = decode(xorChars(""));
            logger = Logger.getLogger(decode(xorChars("")));
            classNameA = decode(xorChars(""));
            classNameB = decode(xorChars(""));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.methodNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.otherNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.otherNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.otherNames.add(decode(xorChars("")));
            WebServiceMonitorBootstrap.otherNames.add(decode(xorChars("")));
            handlerName = decode(xorChars(""));
        }
        
        /**
         * Builds the session from this class's logger and the given context. The call-type and
         * class-binding registrations that follow go to SnapshotManager and
         * InterceptorClassRegistryBoot directly, not through the session.
         */
        public WebServiceMonitorBootstrap(final InstrumentationContext bciContext, final SnapshotManager context) {
            super(bciContext);
            final boolean guardSet = AgentFlags.guard;
            this.bciContext = bciContext;
            this.transformer = new InstrumentationSession(WebServiceMonitorBootstrap.logger, this.bciContext);
            // Both servlet patterns are registered as SERVLET call types, each with its own table
            // entry, although only servletPatternB is later passed to registerServlet in install.
            context.registerCallType(WebServiceMonitorBootstrap.servletPatternA, CallType.SERVLET, WebServiceMonitorBootstrap.stringTable[0]);
            context.registerCallType(WebServiceMonitorBootstrap.servletPatternB, CallType.SERVLET, WebServiceMonitorBootstrap.stringTable[1]);
            // Each class is bound under its own fully qualified getName() string, which keeps the
            // key and the class object in step.
            InterceptorClassRegistryBoot.bindClass(AxisServiceInterceptorDefinition.class.getName(), AxisServiceInterceptorDefinition.class);
            InterceptorClassRegistryBoot.bindClass(CorrelationInjectionInterceptor.class.getName(), CorrelationInjectionInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(SynapseWebServiceInterceptor.class.getName(), SynapseWebServiceInterceptor.class);
            if (guardSet) {
                AgentFlags.toggle = !AgentFlags.toggle;
            }
        }
        
        @Override
        protected Logger getLogger() {
            return WebServiceMonitorBootstrap.logger;
        }
        
        public void install() {
            final boolean guardSet = AgentFlags.guard;
            try {
                // Bindings are only added between begin and commit. Commit is reached only if both
                // rule methods and registerServlet finish without an InstrumentationException.
                this.transformer.begin();
                this.registerMethodRules();
                this.registerServletRules();
                this.registerServlet(WebServiceMonitorBootstrap.servletPatternB, WebServiceMonitorBootstrap.servletRegistrationValue);
                this.transformer.commit();
            }
            catch (InstrumentationException e) {
                e.log(WebServiceMonitorBootstrap.logger, this.getClass().getSimpleName() + WebServiceMonitorBootstrap.stringTable[2]);
            }
            if (AgentFlags.toggle) {
                AgentFlags.guard = !guardSet;
            }
        }
        
        private void registerMethodRules() {
            final boolean guardSet = AgentFlags.guard;
            // Entries of methodNames are used as the type match and paired with
            // interceptedMethodName. HashSet iteration order is unspecified, so these bindings are
            // added in no fixed order.
            for (final String methodName : WebServiceMonitorBootstrap.methodNames) {
                final StringMatch type = new StringMatch(StringMatchType.EQUALS, methodName);
                final StringMatch name = new StringMatch(StringMatchType.EQUALS, WebServiceMonitorBootstrap.interceptedMethodName);
                final MethodMatchRule rule = new MethodMatchRule(type, name);
                final InterceptorBinding binding = new InterceptorBinding(rule, AxisServiceInterceptorDefinition.class);
                this.transformer.addBinding(binding);
                if (guardSet) {
                    break;
                }
            }
            // This is a second pass over the same set with a different method name, so each entry
            // is bound on two methods. With all 16 added values distinct, that makes up to 32
            // AxisServiceInterceptorDefinition bindings.
            for (final String methodName : WebServiceMonitorBootstrap.methodNames) {
                final StringMatch type = new StringMatch(StringMatchType.EQUALS, methodName);
                final StringMatch name = new StringMatch(StringMatchType.EQUALS, WebServiceMonitorBootstrap.stringTable[3]);
                final MethodMatchRule rule = new MethodMatchRule(type, name);
                final InterceptorBinding binding = new InterceptorBinding(rule, AxisServiceInterceptorDefinition.class);
                this.transformer.addBinding(binding);
                if (guardSet) {
                    break;
                }
            }
            // classNameA and classNameB each get exactly one binding, on interceptedMethodName,
            // and it is routed to SynapseWebServiceInterceptor instead of the Axis definition.
            final StringMatch type2 = new StringMatch(StringMatchType.EQUALS, WebServiceMonitorBootstrap.classNameA);
            final StringMatch name2 = new StringMatch(StringMatchType.EQUALS, WebServiceMonitorBootstrap.interceptedMethodName);
            final MethodMatchRule rule2 = new MethodMatchRule(type2, name2);
            final InterceptorBinding binding2 = new InterceptorBinding(rule2, SynapseWebServiceInterceptor.class);
            this.transformer.addBinding(binding2);
            final StringMatch type3 = new StringMatch(StringMatchType.EQUALS, WebServiceMonitorBootstrap.classNameB);
            final StringMatch name3 = new StringMatch(StringMatchType.EQUALS, WebServiceMonitorBootstrap.interceptedMethodName);
            final MethodMatchRule rule3 = new MethodMatchRule(type3, name3);
            final InterceptorBinding binding3 = new InterceptorBinding(rule3, SynapseWebServiceInterceptor.class);
            this.transformer.addBinding(binding3);
        }
        
        private void registerServletRules() {
            final boolean guardSet = AgentFlags.guard;
            // Each otherNames entry is matched as the type, with handlerName as the method, and
            // routed to CorrelationInjectionInterceptor. This gives up to four bindings, one per
            // distinct entry.
            for (final String methodName : WebServiceMonitorBootstrap.otherNames) {
                final StringMatch type = new StringMatch(StringMatchType.EQUALS, methodName);
                final StringMatch name = new StringMatch(StringMatchType.EQUALS, WebServiceMonitorBootstrap.handlerName);
                final MethodMatchRule rule = new MethodMatchRule(type, name);
                final InterceptorBinding binding = new InterceptorBinding(rule, CorrelationInjectionInterceptor.class);
                this.transformer.addBinding(binding);
                if (guardSet) {
                    break;
                }
            }
        }
        
        // First step of decoding an obfuscated string constant.
        private static char[] xorChars(final String value) {
            // toCharArray returns a fresh array, so the in-place XOR here and in decode never
            // touches the literal. Only a one-character value gets this extra XOR on its sole
            // character; a value of any other length passes through unchanged.
            final char[] chars = value.toCharArray();
            if (chars.length == 1) {
                final char[] array = chars;
                final int n = 0;
                array[n] ^= 'o';
            }
            return chars;
        }
        
        // Applies the repeating five-key XOR and interns the result.
        private static String decode(final char[] result) {
            final int n = result.length;
            // The key is chosen by index modulo 5: indexes 0 and 5 use case 0, while indexes 4 and
            // 9 fall to default. The array is overwritten in place, and its content becomes the
            // returned string.
            for (int i = 0; i < n; ++i) {
                final char[] array = result;
                final int n2 = i;
                final char c = array[n2];
                final int n3 = i % 5;
                char c2 = '\0';
                switch (n3) {
                    case 0: {
                        c2 = ')';
                        break;
                    }
                    case 1: {
                        c2 = '<';
                        break;
                    }
                    case 2: {
                        c2 = 'e';
                        break;
                    }
                    case 3: {
                        c2 = '&';
                        break;
                    }
                    default: {
                        c2 = 'o';
                        break;
                    }
                }
                final char c3 = c2;
                array[n2] = (char)(c ^ c3);
            }
            // Interning returns the canonical String instance for the decoded content.
            return new String(result).intern();
        }
    }
