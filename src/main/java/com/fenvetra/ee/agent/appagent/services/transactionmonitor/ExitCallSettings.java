/*
 * Immutable bundle of a custom XML exit point's settings, filled once through the constructor and
 * afterwards only read through its getters. The fields fall into two groups. The correlation group
 * is the carrier's gatherer, the on/off flag, the custom-configuration mark and the injection
 * target. The naming group is the source choice, the destination gatherer, the fixed destination
 * and the prefix. Every field is final, so an instance never changes after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The settings a custom XML exit point carries to its interceptor ({@link CustomXmlExitInterceptor}, through an
 * {@link InterceptorStateHolder}): the gatherer of the object that carries the call, whether the call's correlation
 * is written onto that object and where ({@link CorrelationFieldDefinition}), whether the written header is marked as
 * a custom configuration's, and how the exit call is named: from a fixed destination, or from data gathered from the
 * carried object or the call, with an optional prefix.
 */
public class ExitCallSettings {

    /**
     * The gatherer that yields the object carrying the call, which is the object the correlation
     * header is later written onto.
     */
    private final MethodInvocationDataGathererConfig correlationConfig;
    private final boolean correlationEnabled;
    private final boolean customConfiguration;
    private final CorrelationFieldDefinition injectionConfig;
    /**
     * Chooses which naming field applies: the fixed customDestination or the value that
     * destinationConfig gathers. The values it may take are not checked here.
     */
    private final String destinationSource;
    private final MethodInvocationDataGathererConfig destinationConfig;
    private final String customDestination;
    private final String destinationPrefix;

    /**
     * Every argument is stored as given, without null checks. A null injectionConfig later makes
     * ExitInterceptor.tryInjectCorrelation return false without writing anything.
     */
    public ExitCallSettings(MethodInvocationDataGathererConfig correlationConfig, boolean correlationEnabled,
                            boolean customConfiguration, CorrelationFieldDefinition injectionConfig,
                            String destinationSource, MethodInvocationDataGathererConfig destinationConfig,
                            String customDestination, String destinationPrefix) {
        this.correlationConfig = correlationConfig;
        this.correlationEnabled = correlationEnabled;
        this.customConfiguration = customConfiguration;
        this.injectionConfig = injectionConfig;
        this.destinationSource = destinationSource;
        this.destinationConfig = destinationConfig;
        this.customDestination = customDestination;
        this.destinationPrefix = destinationPrefix;
    }

    public MethodInvocationDataGathererConfig getCorrelationConfig() {
        return correlationConfig;
    }

    public boolean isCorrelationEnabled() {
        return correlationEnabled;
    }

    public boolean hasCustomConfiguration() {
        return customConfiguration;
    }

    public CorrelationFieldDefinition getInjectionConfig() {
        return injectionConfig;
    }

    public String getDestinationSource() {
        return destinationSource;
    }

    public MethodInvocationDataGathererConfig getDestinationConfig() {
        return destinationConfig;
    }

    public String getCustomDestination() {
        return customDestination;
    }

    public String getDestinationPrefix() {
        return destinationPrefix;
    }
}
