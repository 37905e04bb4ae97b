/*
 * Carries the settings for one side of a custom activity as a read-only bean: every field has a
 * getter and none has a setter. The first group of fields describes the instrumentation point: an
 * exit point, a POJO method, a validator config, and threading, async and split flags. A second
 * group holds the activity's own correlation settings. correlationConfiguration has this class's
 * own type, so configurations can nest.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ActivityProducerConsumerConfiguration {

    /**
     * Because this field has the class's own type, configurations nest, and code walking the chain
     * stops at a null reference.
     */
    private ActivityProducerConsumerConfiguration correlationConfiguration;
    private CustomExitPointDefinition exitPointDefinition;
    private POJOMethodDefinition instrumentationConfig;
    /**
     * Typed as Object, so its shape is not fixed here, and a reader must check the runtime type
     * before use.
     */
    private Object instrumentationPointValidatorConfig;
    /**
     * This flag and the seven after it are primitives that default to false, so a flag that is
     * never set always reads as off.
     */
    private boolean activityDemarcator;
    private boolean activityProcessedInLoop;
    private boolean async;
    private boolean endMultithreadedTransaction;
    private boolean inProcess;
    private boolean pojoEntry;
    private boolean splitExit;
    private boolean startMultithreadedTransaction;

    public ActivityProducerConsumerConfiguration getCorrelationConfiguration() {
        return correlationConfiguration;
    }

    public CustomExitPointDefinition getExitPointDefinition() {
        return exitPointDefinition;
    }

    public POJOMethodDefinition getInstrumentationConfig() {
        return instrumentationConfig;
    }

    public Object getInstrumentationPointValidatorConfig() {
        return instrumentationPointValidatorConfig;
    }

    public boolean isActivityDemarcator() {
        return activityDemarcator;
    }

    public boolean isActivityProcessedInLoop() {
        return activityProcessedInLoop;
    }

    public boolean isAsync() {
        return async;
    }

    public boolean isEndMultithreadedTransaction() {
        return endMultithreadedTransaction;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public boolean isPojoEntry() {
        return pojoEntry;
    }

    public boolean isSplitExit() {
        return splitExit;
    }

    public boolean isStartMultithreadedTransaction() {
        return startMultithreadedTransaction;
    }

    // The activity's own settings, which the agent's RuleFactory hands to the binding of each of its
    // instrumentation points: whether the activity is a producer, the gatherer of the object that carries the
    // correlation and how the correlation is read from or written to it (a field, or a sub-command method with its
    // argument classes and argument), the conditions the call must meet, the items and call names of a split exit,
    // and the value a detected request must match.
    private boolean activityProducer;
    private MethodInvocationDataGathererConfig dataGathererConfig;
    private CustomActivityDefinition activity;
    private String customActivityType;
    private String customActivityMethod;
    /**
     * subCommand, commandArg and argClasses are independent fields. Nothing here checks that they
     * are set together or that argClasses agrees with commandArg.
     */
    private String subCommand;
    private String commandArg;
    private String[] argClasses;
    private boolean clientRequest;
    private boolean headerAppend;
    private boolean capturedOnMethodEnd;
    /**
     * Has the same type as activity, so it holds both activity match conditions and method-data
     * conditions.
     */
    private CustomActivityDefinition reportCondition;
    private MethodInvocationDataGathererConfig itemGatherer;
    private MethodInvocationDataGathererConfig[] nameGatherers;
    private boolean nameFromTrackedObject;
    /**
     * A StringMatch, so when it is applied through matchString a null value never matches, even
     * with an inverse rule.
     */
    private StringMatch matchRule;

    public boolean isActivityProducer() {
        return activityProducer;
    }

    public MethodInvocationDataGathererConfig getDataGathererConfig() {
        return dataGathererConfig;
    }

    public CustomActivityDefinition getActivity() {
        return activity;
    }

    public String getCustomActivityType() {
        return customActivityType;
    }

    public String getCustomActivityMethod() {
        return customActivityMethod;
    }

    public String getSubCommand() {
        return subCommand;
    }

    public String getCommandArg() {
        return commandArg;
    }

    /**
     * Returns the held array itself, not a copy, so writing into it changes this configuration.
     * getNameGatherers behaves the same way.
     */
    public String[] getArgClasses() {
        return argClasses;
    }

    public boolean isClientRequest() {
        return clientRequest;
    }

    public boolean isHeaderAppend() {
        return headerAppend;
    }

    public boolean isCapturedOnMethodEnd() {
        return capturedOnMethodEnd;
    }

    public CustomActivityDefinition getReportCondition() {
        return reportCondition;
    }

    public MethodInvocationDataGathererConfig getItemGatherer() {
        return itemGatherer;
    }

    public MethodInvocationDataGathererConfig[] getNameGatherers() {
        return nameGatherers;
    }

    public boolean isNameFromTrackedObject() {
        return nameFromTrackedObject;
    }

    public StringMatch getMatchRule() {
        return matchRule;
    }
}
