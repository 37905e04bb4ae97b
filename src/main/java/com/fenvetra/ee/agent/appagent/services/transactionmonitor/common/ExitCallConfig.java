package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityDefinition;

/**
 * The configuration a custom-activity (POJO producer/consumer) binding carries to its interceptor: the data gatherer
 * that finds the activity's object, and how the correlation reaches it (a field or a sub-command method with its
 * argument classes and argument), whether the interceptor is on the client side and whether the header is appended.
 */
public class ExitCallConfig implements InterceptorHandle {

    private MethodInvocationDataGathererConfig dataGathererConfig;
    private CustomActivityDefinition activity;
    private String exitPointName;
    private String customActivityType;
    private String customActivityMethod;
    private String subCommand;
    private String commandArg;
    private Class[] argClasses;
    private boolean contextBased;
    private boolean clientRequest;
    private boolean headerAppend;
    // backends: whether the binding this configures is switched on (scala.MatchPointRegistrar, scala.InterceptorRegistrar)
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
}
