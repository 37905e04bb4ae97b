/*
 * Maps an ActivityProducerConsumerConfiguration and its file's naming rules onto an
 * ExitCallConfig, with one static method per binding role. All of them are built on the private
 * create and fill pair. The fill method copies every shared setting and derives context-based mode
 * from the in-process flag; a role method then sets what its role adds after fill, so its value
 * wins. Most roles add nothing and return create's plain result, while the POJO entry consumer
 * fills an existing config instead of making a new one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

/**
 * Builds the configuration that each binding of a custom activity (see {@link TransactionMonitorConfigurator})
 * carries to its interceptor: the activity's own settings, the naming rules of its file, and what the role of the
 * binding adds. A consumer reads the correlation as a value (a field or a sub-command's result) unless the activity
 * runs in process, where the object itself carries the hand-off context; a producer of a named activity writes the
 * request's correlation onto the object, one behind a custom exit point writes that exit call's.
 */
final class RuleFactory {

    private RuleFactory() {
    }

    static ExitCallConfig createInProcessProducerConfig(ActivityProducerConsumerConfiguration configuration,
                                                        CustomActivityNamingRule[] namingRules) {
        return create(configuration, namingRules);
    }

    /**
     * Split exits get no naming rules, so the config's naming config is set to null.
     */
    static ExitCallConfig createSplitExitConfig(ActivityProducerConsumerConfiguration configuration) {
        return create(configuration, null);
    }

    static ExitCallConfig createExitPointProducerConfig(ActivityProducerConsumerConfiguration configuration,
                                                        CustomActivityNamingRule[] namingRules) {
        ExitCallConfig config = create(configuration, namingRules);
        // Expects an exit point definition on the configuration; without one, getName throws
        // NullPointerException.
        CustomExitPointDefinition exitPoint = configuration.getExitPointDefinition();
        config.setExitPointName(exitPoint.getName());
        return config;
    }

    static ExitCallConfig createProducerConfig(ActivityProducerConsumerConfiguration configuration,
                                               CustomActivityNamingRule[] namingRules) {
        ExitCallConfig config = create(configuration, namingRules);
        // Only this factory sets the named-activity flag; every other role leaves it at
        // ExitCallConfig's initial value.
        config.setNamedActivity(true);
        return config;
    }

    static ExitCallConfig createLoopConsumerConfig(ActivityProducerConsumerConfiguration configuration,
                                                   CustomActivityNamingRule[] namingRules) {
        return create(configuration, namingRules);
    }

    static ExitCallConfig createInProcessConsumerConfig(ActivityProducerConsumerConfiguration configuration,
                                                        CustomActivityNamingRule[] namingRules) {
        return create(configuration, namingRules);
    }

    static ExitCallConfig createDemarcatorConfig(ActivityProducerConsumerConfiguration configuration,
                                                 CustomActivityNamingRule[] namingRules) {
        return create(configuration, namingRules);
    }

    /** The demarcated request is detected at the correlation point: its value is read, then matched. */
    static ExitCallConfig createDemarcatorCorrelationConfig(ActivityProducerConsumerConfiguration configuration,
                                                            CustomActivityNamingRule[] namingRules) {
        // Built from the nested correlation configuration rather than the activity's own, and
        // forced context-based even when that configuration runs in process, overriding what fill
        // derived.
        ExitCallConfig config = create(configuration.getCorrelationConfiguration(), namingRules);
        config.setContextBased(true);
        return config;
    }

    /**
     * The POJO entry point and the consumer at its correlation point share one configuration: the entry's, filled
     * from the correlation point's settings.
     */
    static ExitCallConfig createPojoEntryConsumerConfig(ExitCallConfig entryConfig,
                                                        ActivityProducerConsumerConfiguration configuration,
                                                        CustomActivityNamingRule[] namingRules) {
        // Mutates and returns the entry's own object, so the entry point and the consumer hold one
        // instance and a later change through either is seen by both. Settings that fill does not
        // touch keep the entry's values.
        fill(entryConfig, configuration.getCorrelationConfiguration(), namingRules);
        return entryConfig;
    }

    static ExitCallConfig createMultithreadedConfig(ActivityProducerConsumerConfiguration configuration,
                                                    CustomActivityNamingRule[] namingRules) {
        return create(configuration, namingRules);
    }

    static ExitCallConfig createConsumerConfig(ActivityProducerConsumerConfiguration configuration,
                                               CustomActivityNamingRule[] namingRules) {
        return create(configuration, namingRules);
    }

    /**
     * Every role-specific factory starts from this method, or calls fill on an existing config.
     */
    private static ExitCallConfig create(ActivityProducerConsumerConfiguration configuration,
                                         CustomActivityNamingRule[] namingRules) {
        ExitCallConfig config = new ExitCallConfig();
        fill(config, configuration, namingRules);
        return config;
    }

    private static void fill(ExitCallConfig config, ActivityProducerConsumerConfiguration configuration,
                             CustomActivityNamingRule[] namingRules) {
        config.setDataGathererConfig(configuration.getDataGathererConfig());
        config.setActivity(configuration.getActivity());
        config.setCustomActivityType(configuration.getCustomActivityType());
        config.setCustomActivityMethod(configuration.getCustomActivityMethod());
        config.setSubCommand(configuration.getSubCommand());
        config.setCommandArg(configuration.getCommandArg());
        // Arg classes are resolved through CustomActivityUtil only when given; otherwise the
        // config keeps its own initial value.
        if (configuration.getArgClasses() != null) {
            config.setArgClasses(CustomActivityUtil.resolveClasses(configuration.getArgClasses()));
        }
        // In-process activities hand the object itself over, so they are not context-based; all
        // others are.
        config.setContextBased(!configuration.isInProcess());
        config.setClientRequest(configuration.isClientRequest());
        config.setHeaderAppend(configuration.isHeaderAppend());
        config.setCapturedOnMethodEnd(configuration.isCapturedOnMethodEnd());
        config.setReportCondition(configuration.getReportCondition());
        config.setItemGatherer(configuration.getItemGatherer());
        config.setNameGatherers(configuration.getNameGatherers());
        config.setNameFromTrackedObject(configuration.isNameFromTrackedObject());
        config.setMatchRule(configuration.getMatchRule());
        // Null naming rules are stored as given, as createSplitExitConfig passes them.
        config.setNamingConfig(namingRules);
    }
}
