/*
 * Most of the interface is state the controller assigned at registration. Numeric node and
 * component ids also come in String forms, while the application, server, vendor, account and
 * controller identities are plain strings. The flags keep initialized, registered, enabled and
 * told-to-stop-reporting apart, and isInitializedAndAgentEnabled combines two of them. Listeners
 * attach for connectivity events, named configuration groups and completed registration, and
 * update feeds the channel the agent settings of each reply.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityListener;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.version.Version;

/**
 * The node's channel to the controller: where the controller is, the ids it gave the node at registration, and
 * the agent's state as the controller's configuration sets it.
 */
public interface IConfigurationChannel {

    String getControllerHost();

    int getControllerPort();

    String getMachineID();

    /** This machine's host information as the node registers it (rmi: the endpoint host when a remote ref names none). */
    String getUniqueHostInformation();

    long getNodeID();

    String getNodeIDString();

    long getComponentID();

    String getComponentIDString();

    String getComponentName();

    String getComponentNodeName();

    String getApplicationName();

    String getApplicationID();

    String getServerID();

    String getVendorID();

    String getAccountGUID();

    String getControllerGUID();

    Version getControllerVersion();

    /**
     * The skew handler relates local time to the controller's; MetricStreamService takes one to
     * stamp its answers.
     */
    SkewHandler getSkewHandler();

    boolean isInitialized();

    boolean isInitializedAndAgentEnabled();

    boolean isAgentEnabled();

    boolean isRegistered();

    boolean isStopReportingData();

    boolean isSupportCrossAppCorrelation();

    boolean isSelfService();

    int getFullConfigRequestsCount();

    void addEventListener(ConnectivityListener listener);

    void addListener(String name, ConfigListener listener);

    void registerRegistrationCompleteListener(RegistrationCompleteListener listener);

    void deregisterRegistrationCompleteListener(RegistrationCompleteListener listener);

    /** Applies the agent-level settings of a configuration reply (the node config of the config poll). */
    void update(NameValuePair[] settings);
}
