/*
 * Carries one scan into a privileged block: the scanner fills the package-private fields, then run
 * passes them to the scanner's static scanFor.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.BeanContext;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricDefinition;

import java.security.PrivilegedAction;

import javax.management.ObjectName;

/**
 * Scans one statistics MBean for the scanner, run through the app server's privileged call; the scanner sets the
 * bean, its rule and metric before each run.
 */
class ScanHandler implements PrivilegedAction<Object> {

    private final WebSphereMBeanScanner scanner;
    /**
     * Set, with the next two fields, before each run, because run reads whatever they hold at that
     * moment.
     */
    ObjectName objectName;
    BeanContext beanContext;
    JmxMetricDefinition metric;

    ScanHandler(WebSphereMBeanScanner scanner) {
        this.scanner = scanner;
    }

    /**
     * PrivilegedAction.run can't throw checked exceptions, so a failure is returned instead: null
     * means success, and anything else is the exception.
     */
    public Object run() {
        try {
            WebSphereMBeanScanner.scanFor(scanner, objectName, beanContext, metric);
            return null;
        } catch (Exception e) {
            return e;
        }
    }
}
