/*
 * Describes one EJB entry point rule. It holds StringMatch tests on the business interface, class,
 * bean name, superclass and methods, plus a bean kind and enabled and excluded flags. Only
 * enabled, className and id have setters; the other fields can only be read.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class EJBMatchRule implements IMatchPointRule {

    private StringMatch businessIntf;
    private StringMatch className;
    private StringMatch ejbName;
    private EJBType ejbType;
    private StringMatch extendsFromClass;
    /**
     * Holds one StringMatch per method test. The getter returns the array itself.
     */
    private StringMatch[] methodMatchData;
    private boolean enabled;
    /**
     * excluded and enabled are separate flags, so a rule can be enabled and excluded at the same
     * time.
     */
    private boolean excluded;
    private long id;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setClassName(StringMatch className) {
        this.className = className;
    }

    public void setId(long id) {
        this.id = id;
    }

    public StringMatch getBusinessIntf() {
        return businessIntf;
    }

    public StringMatch getClassName() {
        return className;
    }

    public StringMatch getEjbName() {
        return ejbName;
    }

    public EJBType getEjbType() {
        return ejbType;
    }

    public StringMatch getExtendsFromClass() {
        return extendsFromClass;
    }

    public StringMatch[] getMethodMatchData() {
        return methodMatchData;
    }
}
