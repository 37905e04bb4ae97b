/*
 * Hooks the start of a web application so that automatic script injection needs no change to the
 * application. The begin callback installs the EUM filter into the starting context, but only
 * while the EUM configuration reports both automatic injection and active injection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

/**
 * Bound on the start of a web application in the container (EUMRuleManager): with automatic injection on, the
 * EUM filter is installed in the application ({@link EUMFilterInstaller#installFilter}).
 */
public class ServletContextInitInterceptor extends AbstractBciInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        EumConfigManager config = EumConfigManager.getInstance();
        // Both flags are read at each startup. An application that starts while either flag is off
        // gets no filter from this path, and a null invoked object also skips the install.
        if (invokedObject != null && config.isAutomaticInjection() && config.isInjectionActive()) {
            // The application's own class loader is passed so that the filter is set up where that
            // application loads its classes.
            EUMFilterInstaller.installFilter(invokedObject, invokedObject.getClass().getClassLoader());
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName,
                                   Object[] params, Throwable thrown, Object returnValue, int siteId) {
        // not called: shouldCallOnMethodEnd() is false
    }
}
