package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class ActivityProducerConsumerConfiguration {

    private ActivityProducerConsumerConfiguration correlationConfiguration;
    private CustomExitPointDefinition exitPointDefinition;
    private POJOMethodDefinition instrumentationConfig;
    private Object instrumentationPointValidatorConfig;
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
}
