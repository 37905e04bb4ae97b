/*
 * A mutable bean that a binding fills through setters and its interceptors read back through
 * getters. It has no logic, checks nothing and copies nothing, so arrays and configuration objects
 * are shared with whoever set them. Every field starts null or false except enabled, which starts
 * true. Nothing is synchronized, so values set while an interceptor is already reading have no
 * visibility guarantee.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

/**
 * The configuration a custom-activity (POJO producer/consumer) binding carries to its interceptor: the data gatherer
 * that finds the activity's object, and how the correlation reaches it (a field or a sub-command method with its
 * argument classes and argument), whether the interceptor is on the client side and whether the header is appended.
 */
public class ExitCallConfig implements InterceptorHandle {

    /**
     * Finds the object the activity acts on.
     */
    private MethodInvocationDataGathererConfig dataGathererConfig;
    private CustomActivityDefinition activity;
    private String exitPointName;
    private String customActivityType;
    private String customActivityMethod;
    /**
     * The sub-command method that carries the correlation when it does not go through a field; it
     * is used together with argClasses and commandArg.
     */
    private String subCommand;
    private String commandArg;
    /**
     * The sub-command method's parameter types; the array is stored as it is set.
     */
    private Class[] argClasses;
    private boolean contextBased;
    /**
     * True when the interceptor sits on the client side of the activity.
     */
    private boolean clientRequest;
    private boolean headerAppend;
    // Whether the binding this configures is switched on (scala.MatchPointRegistrar, scala.InterceptorRegistrar)
    private boolean enabled = true;

    public MethodInvocationDataGathererConfig getDataGathererConfig() {
        return dataGathererConfig;
    }

    public void setDataGathererConfig(MethodInvocationDataGathererConfig dataGathererConfig) {
        this.dataGathererConfig = dataGathererConfig;
    }

    public CustomActivityDefinition getActivity() {
        return activity;
    }

    public void setActivity(CustomActivityDefinition activity) {
        this.activity = activity;
    }

    public String getExitPointName() {
        return exitPointName;
    }

    public void setExitPointName(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public String getCustomActivityType() {
        return customActivityType;
    }

    public void setCustomActivityType(String customActivityType) {
        this.customActivityType = customActivityType;
    }

    public String getCustomActivityMethod() {
        return customActivityMethod;
    }

    public void setCustomActivityMethod(String customActivityMethod) {
        this.customActivityMethod = customActivityMethod;
    }

    public String getSubCommand() {
        return subCommand;
    }

    public void setSubCommand(String subCommand) {
        this.subCommand = subCommand;
    }

    public String getCommandArg() {
        return commandArg;
    }

    public void setCommandArg(String commandArg) {
        this.commandArg = commandArg;
    }

    public Class[] getArgClasses() {
        return argClasses;
    }

    public void setArgClasses(Class[] argClasses) {
        // Keeps the caller's array itself, so a later change to it reaches the interceptors.
        this.argClasses = argClasses;
    }

    public boolean isContextBased() {
        return contextBased;
    }

    public void setContextBased(boolean contextBased) {
        this.contextBased = contextBased;
    }

    public boolean isClientRequest() {
        return clientRequest;
    }

    public void setClientRequest(boolean clientRequest) {
        this.clientRequest = clientRequest;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHeaderAppend() {
        return headerAppend;
    }

    public void setHeaderAppend(boolean headerAppend) {
        this.headerAppend = headerAppend;
    }

    // What the custom-activity interceptors read of their binding besides the above (RuleFactory
    // fills it from the activity's configuration): the condition for reporting a split exit's item, the gatherers of
    // a split exit's items and of its call name, the naming rules that find the correlation id of a consumer, whether
    // the binding runs a named activity, whether it acts at the method's end rather than its start, the rule a
    // detected value must match, and the instrumentation point's validator.
    private CustomActivityDefinition reportCondition;
    /**
     * The gatherer of a split exit's individual items.
     */
    private MethodInvocationDataGathererConfig itemGatherer;
    /**
     * Holds the gatherers of a split exit's call name, possibly several.
     */
    private MethodInvocationDataGathererConfig[] nameGatherers;
    private boolean nameFromTrackedObject;
    private CustomActivityNamingRule[] namingConfig;
    private boolean namedActivity;
    private boolean capturedOnMethodEnd;
    private StringMatch matchRule;
    /**
     * Typed as Object, so any configuration is accepted here without a type check.
     */
    private Object validatorConfig;

    public CustomActivityDefinition getReportCondition() {
        return reportCondition;
    }

    public void setReportCondition(CustomActivityDefinition reportCondition) {
        this.reportCondition = reportCondition;
    }

    public MethodInvocationDataGathererConfig getItemGatherer() {
        return itemGatherer;
    }

    public void setItemGatherer(MethodInvocationDataGathererConfig itemGatherer) {
        this.itemGatherer = itemGatherer;
    }

    public MethodInvocationDataGathererConfig[] getNameGatherers() {
        return nameGatherers;
    }

    /**
     * Keeps the caller's array itself; a later change to it reaches the interceptors.
     */
    public void setNameGatherers(MethodInvocationDataGathererConfig[] nameGatherers) {
        this.nameGatherers = nameGatherers;
    }

    public boolean isNameFromTrackedObject() {
        return nameFromTrackedObject;
    }

    public void setNameFromTrackedObject(boolean nameFromTrackedObject) {
        this.nameFromTrackedObject = nameFromTrackedObject;
    }

    public CustomActivityNamingRule[] getNamingConfig() {
        return namingConfig;
    }

    /**
     * Keeps the caller's array itself; a later change to it reaches the interceptors.
     */
    public void setNamingConfig(CustomActivityNamingRule[] namingConfig) {
        this.namingConfig = namingConfig;
    }

    public boolean isNamedActivity() {
        return namedActivity;
    }

    public void setNamedActivity(boolean namedActivity) {
        this.namedActivity = namedActivity;
    }

    public boolean isCapturedOnMethodEnd() {
        return capturedOnMethodEnd;
    }

    public void setCapturedOnMethodEnd(boolean capturedOnMethodEnd) {
        this.capturedOnMethodEnd = capturedOnMethodEnd;
    }

    public StringMatch getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(StringMatch matchRule) {
        this.matchRule = matchRule;
    }

    public void setValidatorConfig(Object validatorConfig) {
        this.validatorConfig = validatorConfig;
    }
}
