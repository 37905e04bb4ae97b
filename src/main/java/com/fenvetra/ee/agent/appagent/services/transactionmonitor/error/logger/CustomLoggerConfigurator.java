/*
 * Builds the bytecode-instrumentation rules that attach logging interceptors to logger methods and
 * to user-defined logger methods. Rules go into three InstrumentationSession objects, one each for
 * the fixed error rules, the rules switched by a config property, and the user logger definitions.
 * Each session is reset, filled with InterceptorBinding objects and committed on its own, so
 * rebuilding one leaves the others alone. The constructor must run first: it creates the sessions,
 * maps interceptor class names and subscribes to property changes. After that,
 * registerErrorMatchers, refreshEnabledRules and addLoggerDefinitions can each be called again to
 * rebuild their session.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassInterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomLoggerConfigurator implements ServicePropertyListener {

    private static final Logger LOGGER;
    private static final String LOGGER_NAME_A;
    private static final String LOGGER_NAME_B;
    public static final String TARGET_CLASS;
    public static final String OTHER_METHOD;
    public static final String TARGET_NAME;
    public static final String TRACE_METHOD;
    private static final String CLASS_NAME;
    private static final String ARG_PREFIX;
    private static final String METHOD_NAME;
    private static final String ENTRY_CLASS;
    private static final String ARG_TYPE;
    private static final String LOGGER_METHOD;
    private static final String ARG_CLASS;
    public static final String ARG_NAME;
    public static final String ALTERNATE_NAME;
    private static final String[] STRINGS;

    static {
        // All name constants and the 20-slot STRINGS table are filled during class initialization,
        // before any instance exists. LOGGER is created last, so it is null while the lines above
        // run.
        String[] strings = new String[20];
        ALTERNATE_NAME = decode(toChars(""));
        METHOD_NAME = decode(toChars(""));
        ARG_PREFIX = decode(toChars(""));
        ARG_NAME = decode(toChars(""));
        TARGET_CLASS = decode(toChars(""));
        LOGGER_METHOD = decode(toChars(""));
        ARG_CLASS = decode(toChars(""));
        LOGGER_NAME_A = decode(toChars(""));
        ARG_TYPE = decode(toChars(""));
        CLASS_NAME = decode(toChars(""));
        OTHER_METHOD = decode(toChars(""));
        TRACE_METHOD = decode(toChars(""));
        ENTRY_CLASS = decode(toChars(""));
        LOGGER_NAME_B = decode(toChars(""));
        TARGET_NAME = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        strings[13] = decode(toChars(""));
        strings[14] = decode(toChars(""));
        strings[15] = decode(toChars(""));
        strings[16] = decode(toChars(""));
        strings[17] = decode(toChars(""));
        strings[18] = decode(toChars(""));
        strings[19] = decode(toChars(""));
        STRINGS = strings;
        LOGGER = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Engine shared by the three sessions; registerDefaultRule also adds to its class rules and
     * interceptor registry directly.
     */
    private final InstrumentationContext bciEngine;

    /**
     * One session per rule group, each reset and committed separately: loggerRules by
     * addLoggerDefinitions, errorRules by registerErrorMatchers and enabledRules by
     * refreshEnabledRules.
     */
    private final InstrumentationSession loggerRules;
    private final InstrumentationSession errorRules;
    private final InstrumentationSession enabledRules;

    /**
     * Starts true and is changed only by servicePropertyChanged. refreshEnabledRules reads it to
     * decide whether its bindings are added.
     */
    private boolean enabled;


    /**
     * Builds no rules itself; callers invoke registerErrorMatchers, refreshEnabledRules and
     * addLoggerDefinitions afterwards.
     */
    public CustomLoggerConfigurator(InstrumentationContext bciEngine, IConfigManager configManager) {
        boolean active = AgentFlags.active;
        this.bciEngine = bciEngine;
        this.loggerRules = new InstrumentationSession(LOGGER, bciEngine);
        this.errorRules = new InstrumentationSession(LOGGER, bciEngine);
        this.enabledRules = new InstrumentationSession(LOGGER, bciEngine);
        enabled = true;

        // Maps each interceptor's class name to its class, so interceptors can later be looked up
        // by name.
        InterceptorClassRegistryBoot.bindClass(Log4j2MessageInterceptor.class.getName(), Log4j2MessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Log4j2ExceptionInterceptor.class.getName(), Log4j2ExceptionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Log4j2ThrowableInterceptor.class.getName(), Log4j2ThrowableInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Slf4jLoggerExceptionInterceptor.class.getName(),
                Slf4jLoggerExceptionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Slf4jMessageInterceptor.class.getName(), Slf4jMessageInterceptor.class);

        // Subscribes this object to one property, STRINGS[17], under the STRINGS[18] key; its
        // changes arrive in servicePropertyChanged.
        configManager
                .registerConfigPropertyChangeListener(
                        STRINGS[18],
                        new String[] { STRINGS[17] }, this);
        if (AgentFlags.toggle) {
            AgentFlags.active = !active;
        }
    }

    /**
     * Register all matchers.
     */
    public void registerErrorMatchers() {

        // Starts errorRules from reset, so the bindings added below make up the whole group that
        // is committed.
        errorRules.reset();

        // Two class-name equality matches share the same four method shapes; only the matched
        // class name and the interceptor pair differ.
        registerStringMatchRules(
                new StringMatch(StringMatchType.EQUALS, LOGGER_NAME_A),
                Log4jExceptionInterceptor.class , Log4jMessageInterceptor.class);

        registerStringMatchRules(
                new StringMatch(StringMatchType.EQUALS, LOGGER_NAME_B),
                CommonsLog4jExceptionInterceptor.class, CommonsLog4jMessageInterceptor.class);

        // Both helpers add to errorRules only; nothing is committed until the commit below.
        registerArgumentRules();

        registerCallbackRules();

        try {
            // One commit covers every binding added above. If it fails, the error is logged and
            // not rethrown.
            errorRules.commit();

        } catch (InstrumentationException e) {
            e.log(LOGGER, this.getClass().getSimpleName() + STRINGS[14]);
        }

        // Runs even after a failed commit, because the catch block swallows the exception. This
        // rule bypasses errorRules and goes straight into the engine.
        registerDefaultRule();

    }

    /**
     * Argument rules for the error session.
     */
    private void registerArgumentRules() {

        // Four TARGET_CLASS shapes on CLASS_NAME, each with and without ARG_PREFIX as an extra
        // first parameter. The two- and three-parameter forms go to
        // Slf4jLoggerExceptionInterceptor; the one- and two-parameter forms that end in STRINGS[0]
        // go to Log4j2ThrowableInterceptor.
        ClassMatchRule classMatchRule =
                new ClassMatchRule(CLASS_NAME,
                        new MethodSignature(
                                TARGET_CLASS,
                                new String[] { STRINGS[0], STRINGS[1] }));
        InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule, Slf4jLoggerExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(CLASS_NAME,
                        new MethodSignature(
                                TARGET_CLASS,
                                new String[] { ARG_PREFIX, STRINGS[0], STRINGS[1] }));
        interceptorBinding = new InterceptorBinding(classMatchRule, Slf4jLoggerExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule = new ClassMatchRule(CLASS_NAME,
                new MethodSignature(
                        TARGET_CLASS,
                        new String[]{ STRINGS[0] }));
        // Same class and method as the rules above, but with the STRINGS[0]-only parameter lists,
        // so these bind a different interceptor.
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ThrowableInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule = new ClassMatchRule(CLASS_NAME,
                new MethodSignature(
                        TARGET_CLASS,
                        new String[]{ ARG_PREFIX, STRINGS[0] }));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ThrowableInterceptor.class);
        errorRules.addBinding(interceptorBinding);

    }

    /**
     * Register all matchers.
     */
    public void refreshEnabledRules() {

        // Reset happens whether or not enabled is set. When disabled, the session is committed
        // below with no bindings.
        enabledRules.reset();

        // Adds seven bindings. Six are on METHOD_NAME for TARGET_CLASS: (STRINGS[0], STRINGS[7]),
        // (STRINGS[0], STRINGS[7], STRINGS[7]) and (STRINGS[0], STRINGS[16]), each also with
        // ARG_PREFIX prepended. The seventh is on ENTRY_CLASS.
        if (enabled) {

            // Every shape here uses a MethodMatchRule, where registerArgumentRules uses a
            // ClassMatchRule.
            MethodMatchRule methodRule =
                    new MethodMatchRule(METHOD_NAME,
                            new MethodSignature(
                                    TARGET_CLASS,
                                    new String[] { STRINGS[0], STRINGS[7] }));

            InterceptorBinding interceptorBinding =
                    new InterceptorBinding(methodRule, Slf4jMessageInterceptor.class);

            enabledRules.addBinding(interceptorBinding);
            methodRule =
                    new MethodMatchRule(METHOD_NAME,
                            new MethodSignature(
                                    TARGET_CLASS,
                                    new String[]{ STRINGS[0], STRINGS[7], STRINGS[7] }));

            interceptorBinding =
                    new InterceptorBinding(methodRule, Slf4jMessageInterceptor.class);
            enabledRules.addBinding(interceptorBinding);

            methodRule =
                    new MethodMatchRule(METHOD_NAME,
                            new MethodSignature(
                                    TARGET_CLASS,
                                    new String[]{ STRINGS[0], STRINGS[16] }));
            interceptorBinding =
                    new InterceptorBinding(methodRule, Slf4jMessageInterceptor.class);
            enabledRules.addBinding(interceptorBinding);

            methodRule =
                    new MethodMatchRule(METHOD_NAME,
                            new MethodSignature(
                                    TARGET_CLASS,
                                    new String[]{ ARG_PREFIX, STRINGS[0], STRINGS[7] }));

            interceptorBinding =
                    new InterceptorBinding(methodRule, Slf4jMessageInterceptor.class);
            enabledRules.addBinding(interceptorBinding);

            methodRule =
                    new MethodMatchRule(METHOD_NAME,
                            new MethodSignature(
                                    TARGET_CLASS,
                                    new String[]{ ARG_PREFIX, STRINGS[0], STRINGS[7], STRINGS[7] }));

            interceptorBinding =
                    new InterceptorBinding(methodRule, Slf4jMessageInterceptor.class);
            enabledRules.addBinding(interceptorBinding);

            methodRule =
                    new MethodMatchRule(METHOD_NAME,
                            new MethodSignature(
                                    TARGET_CLASS,
                                    new String[]{ ARG_PREFIX, STRINGS[0], STRINGS[16] }));
            interceptorBinding =
                    new InterceptorBinding(methodRule, Slf4jMessageInterceptor.class);

            enabledRules.addBinding(interceptorBinding);

            // The only binding in this group on ENTRY_CLASS and its single ARG_TYPE parameter; it
            // uses Log4j2MessageInterceptor, not the SLF4J one.
            methodRule =
                    new MethodMatchRule(METHOD_NAME,
                            new MethodSignature(
                                    ENTRY_CLASS,
                                    new String[]{ ARG_TYPE }));

            interceptorBinding =
                    new InterceptorBinding(methodRule, Log4j2MessageInterceptor.class);
            enabledRules.addBinding(interceptorBinding);

        }

        // A failed commit is logged with the STRINGS[15] suffix and swallowed, so property changes
        // never throw out of this method.
        try {
            enabledRules.commit();

        } catch (InstrumentationException e) {
            e.log(LOGGER, this.getClass().getSimpleName() + STRINGS[15]);
        }

    }

    private void registerDefaultRule() {

        //binds the error log interceptor to the trace method of the target class
        StringMatch stringMatch =
                new StringMatch(StringMatchType.EQUALS, TARGET_NAME);

        // Matches TRACE_METHOD with the STRINGS[8] descriptor and one STRINGS[19] parameter, on
        // the class whose name equals TARGET_NAME.
        MethodSignature methodSignature =
                new MethodSignature(TRACE_METHOD, STRINGS[8], new String[] { STRINGS[19] });
        MethodMatchRule methodMatchRule = new MethodMatchRule(stringMatch, methodSignature);
        InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatchRule, ErrorLogInterceptor.class);

        //registers the target class itself for instrumentation
        ClassMatchRule classMatcher = new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, TARGET_NAME));
        // Goes into the engine directly, outside any session, so no reset in this class removes
        // it. Each call to registerErrorMatchers adds the rule and the binding again.
        bciEngine.getClassRules().addRule(classMatcher);
        bciEngine.getInterceptorRegistry().register(interceptorBinding);

    }

    /**
     * Register all matchers.
     */
    public void addLoggerDefinitions(CustomLoggerDefinition[] customLoggerDefinitions ){
        boolean active = AgentFlags.active;

        try {
            // The session is rebuilt from scratch on each call, so the definitions passed now
            // replace the previous set once committed.
            loggerRules.reset();

            LOGGER.info(STRINGS[4] + CollectionUtils2.toDisplayString(customLoggerDefinitions) );

            // A null array is treated as empty; the session is then committed with no bindings.
            for (CustomLoggerDefinition customLoggerDefinition : customLoggerDefinitions != null
                    ? customLoggerDefinitions : new CustomLoggerDefinition[0]) {

                // Must run before the parameter types are read, because it may replace each type
                // entry with its reduced form. The array length stays the same, so parameterCount
                // is unaffected.
                applyMatchConditions(customLoggerDefinition);
                final POJOMethodDefinition pojoMethodDefinition = customLoggerDefinition.getDefinition();
                final String[] parameterTypes = pojoMethodDefinition.getMethodParameterTypes();
                // A null parameter-type array counts as zero parameters, so every exception index
                // is rejected for it.
                final int parameterCount = parameterTypes != null ? parameterTypes.length : 0;

                final int parameterMessageIndex = customLoggerDefinition.getMethodParamExceptionIndex();

                // Valid indexes are 0 to parameterCount - 1. With two parameters, index 1 passes,
                // while 2 and -1 are warned about and the definition is skipped (when the flag
                // read at entry is off).
                if (parameterMessageIndex < 0 || parameterMessageIndex >= parameterCount) {
                    LOGGER.warn(STRINGS[2] + parameterMessageIndex
                            + STRINGS[5] + parameterCount + STRINGS[3] + customLoggerDefinition);
                    if (!active) {
                        continue;
                    }
                }

                // Each accepted definition gets its own context. That context is attached to a
                // rule that targets ArgumentInterceptor by class name.
                RequestContext errorRequestDataContext = new RequestContext(customLoggerDefinition);
                ClassInterceptionRule classInterceptionRule =
                        ClassInterceptionRule.create(pojoMethodDefinition, ArgumentInterceptor.class.getName());

                classInterceptionRule.setConfig(errorRequestDataContext);

                loggerRules.addBinding(classInterceptionRule);

                if (active) {
                    break;
                }
            }

            // Committed once after the loop; a failure is logged with the STRINGS[6] suffix and
            // not rethrown.
            loggerRules.commit();

        } catch (InstrumentationException e) {
            e.log(LOGGER, this.getClass().getSimpleName() + STRINGS[6]);
        }

    }

    /**
     * Turns each parameter-type entry that splits into three parts into a plain type plus a match
     * condition on that argument position, and writes both back into the definition.
     */
    private void applyMatchConditions(CustomLoggerDefinition nedErrorDefinition) {
        boolean active = AgentFlags.active;
        final POJOMethodDefinition pojoMethodDefinition = nedErrorDefinition.getDefinition();

        // A definition that already carries match conditions is only warned about and left as it
        // is (when the flag read at entry is off).
        if (pojoMethodDefinition.getMatchConditions() != null && pojoMethodDefinition.getMatchConditions().length > 0) {
            LOGGER.warn(STRINGS[13]);
            if (!active) {
                return;
            }
        }

        final String[] parameterTypes = pojoMethodDefinition.getMethodParameterTypes();

        // Null or empty parameter lists have no argument to match on, so the definition is left
        // unchanged.
        if (parameterTypes == null || parameterTypes.length <= 0) {
            return;
        }

        final String[] reducedTypes = new String[parameterTypes.length];
        List<MethodInvocationDataMatchCondition> matchConditions = null;

        for (int i=0;i<parameterTypes.length;i++) {
            final String regexedValue = parameterTypes[i];
            // String.split takes a regular expression and drops trailing empty parts, so an entry
            // whose last part is empty splits into two parts and is reported as an error below.
            String[] values = regexedValue.split(STRINGS[10]);
            // Three parts mean type, match type and match value. For an entry at position 1,
            // reducedTypes[1] gets the first part and a condition is built on argument 1 comparing
            // against the last two parts.
            if (values.length == 3) {
                reducedTypes[i] = values[0];

                if (matchConditions == null) {
                    matchConditions = new ArrayList<MethodInvocationDataMatchCondition>();
                }

                // The gatherer reads the argument at position i with gatherer type STRINGS[12] and
                // transformer STRINGS[9]. The resulting string is compared by the StringMatch set
                // just below.
                MethodInvocationDataMatchCondition matchCondition = new MethodInvocationDataMatchCondition();
                MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
                config.setGathererType(STRINGS[12]);
                config.setPosition(i);
                config.setObjectDataTransformer(new ObjectDataTransformer(STRINGS[9], (String[]) null ));
                matchCondition.setMethodDataGathererConfig(config);
                matchCondition.setMatch(new StringMatch(values[1], values[2]));

                matchConditions.add(matchCondition);
                if (!active) {
                    continue;
                }
            }
            // A single part means no separator, so the entry is kept unchanged.
            if (values.length == 1) {
                reducedTypes[i] = parameterTypes[i];
                if (!active) {
                    continue;
                }
            }
            // Reached for any other part count, such as two or four or more. The error is logged
            // and reducedTypes[i] stays null.
            LOGGER.error(STRINGS[11] + parameterTypes[i]);
            if (active) {
                break;
            }
        }

        // The definition is updated only if at least one condition was built. With none, the
        // original types are kept, even if some entries were reported as errors.
        if (matchConditions != null) {
            pojoMethodDefinition.setMatchConditions(matchConditions.toArray(new MethodInvocationDataMatchCondition[0]));
            pojoMethodDefinition.setMethodParameterTypes(reducedTypes);
        }
    }

    /**
     * Adds four bindings for one class-name match: TARGET_CLASS and OTHER_METHOD, each with
     * (STRINGS[7], STRINGS[1]) bound to the second argument and with (STRINGS[7]) bound to the
     * third. The callers pass their exception interceptor as the second argument.
     */
    private void registerStringMatchRules(StringMatch classNameMatch,
                                          Class<? extends AbstractLogInterceptor> messageInterceptor,
                                          Class<? extends AbstractLogInterceptor2> exceptionInterceptor) {
        MethodMatchRule methodMatchRule =
                new MethodMatchRule(classNameMatch,
                        new MethodSignature(TARGET_CLASS, STRINGS[8], new String[]{STRINGS[7], STRINGS[1]}));
        InterceptorBinding interceptorBinding =
                new InterceptorBinding((MatchCriteria2) methodMatchRule, (Class) messageInterceptor);

        errorRules.addBinding(interceptorBinding);

        methodMatchRule =
                new MethodMatchRule(classNameMatch,
                        new MethodSignature(OTHER_METHOD, STRINGS[8], new String[]{STRINGS[7], STRINGS[1]}));
        interceptorBinding =
                new InterceptorBinding((MatchCriteria2) methodMatchRule, (Class) messageInterceptor);

        errorRules.addBinding(interceptorBinding);
        // The one-parameter form binds the third argument; the callers pass their message
        // interceptor there.
        methodMatchRule =
                new MethodMatchRule(classNameMatch,
                        new MethodSignature(TARGET_CLASS, STRINGS[8], new String[]{STRINGS[7]}));
        interceptorBinding =
                new InterceptorBinding((MatchCriteria2) methodMatchRule, (Class) exceptionInterceptor);
        errorRules.addBinding(interceptorBinding);

        methodMatchRule =
                new MethodMatchRule(classNameMatch,
                        new MethodSignature(OTHER_METHOD, STRINGS[8], new String[]{STRINGS[7]}));
        interceptorBinding =
                new InterceptorBinding((MatchCriteria2) methodMatchRule, (Class) exceptionInterceptor);
        errorRules.addBinding(interceptorBinding);
    }

    /**
     * Registers the message and exception interceptors for both logger methods.
     */
    public void registerCallbackRules() {
        // Adds 24 bindings to errorRules on LOGGER_METHOD, 12 for TARGET_CLASS and 12 for
        // OTHER_METHOD. Six parameter lists go to Log4j2MessageInterceptor; the same six with
        // STRINGS[1] appended go to Log4j2ExceptionInterceptor. Nothing is committed here, so a
        // caller must commit errorRules, as registerErrorMatchers does.
        boolean active = AgentFlags.active;
        ClassMatchRule classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{ARG_CLASS, ARG_NAME}));
        InterceptorBinding interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{ARG_CLASS, STRINGS[7]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{ARG_CLASS, STRINGS[0]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);


        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{ARG_NAME}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{STRINGS[7]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{STRINGS[0]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{ARG_CLASS, ARG_NAME, STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{ARG_CLASS, STRINGS[7], STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{ARG_CLASS, STRINGS[0], STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{ARG_NAME, STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{STRINGS[7], STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(TARGET_CLASS,
                                new String[]{STRINGS[0], STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);


        // Repeats the twelve TARGET_CLASS shapes above for OTHER_METHOD, in the same order and
        // with the same interceptors.
        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{ARG_CLASS, ARG_NAME}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{ARG_CLASS, STRINGS[7]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{ARG_CLASS, STRINGS[0]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);


        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{ARG_NAME}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{STRINGS[7]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{STRINGS[0]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2MessageInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{ARG_CLASS, ARG_NAME, STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{ARG_CLASS, STRINGS[7], STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{ARG_CLASS, STRINGS[0], STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{ARG_NAME, STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{STRINGS[7], STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        classMatchRule =
                new ClassMatchRule(LOGGER_METHOD,
                        new MethodSignature(OTHER_METHOD,
                                new String[]{STRINGS[0], STRINGS[1]}));
        interceptorBinding = new InterceptorBinding(classMatchRule, Log4j2ExceptionInterceptor.class);
        errorRules.addBinding(interceptorBinding);

        if (active) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }



    /**
     * serviceName is not consulted; only the property name selects the action.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String newValue) {

        // Only the property subscribed to in the constructor is handled; any other name is
        // ignored.
        if (STRINGS[17].equals(propertyName)) {
            // The current value is passed as the fallback, so the value parsed from newValue is
            // compared with the present setting.
            boolean enabled = StringUtils.parseBoolean(newValue, this.enabled);
            if (enabled != this.enabled) {
                this.enabled = enabled;
                // During premain, only the field is updated. The rules are rebuilt by the next
                // refreshEnabledRules call, which reads the new value.
                if (!AgentEntryPoint.isInPreMain()) {
                    refreshEnabledRules();
                }
            }
        }
    }

    // Applies the single-character mask to the encoded constant's characters.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Strings of any other length pass through unchanged before decode runs.
        if (chars.length == 1) {
            chars[0] ^= 0x2f;
        }
        return chars;
    }

    // Decodes an encoded string constant with a rotating XOR key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, so character 7 uses the same key as character
            // 2.
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded constants share one instance.
        return new String(chars).intern();
    }

}
