/*
 * Describes one Spring bean entry point rule as StringMatch tests on bean ID, business interface,
 * class, superclass and methods, plus enabled and excluded flags. It has EJBMatchRule's shape,
 * with beanID in place of the EJB name and bean kind. Unlike EJBMatchRule, only id has a setter
 * here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class SpringBeanMatchRule implements IMatchPointRule {

    private StringMatch beanID;
    private StringMatch businessIntf;
    private StringMatch className;
    private StringMatch extendsFromClass;
    /**
     * Returned as held, so writing into the array changes the rule.
     */
    private StringMatch[] methodMatchData;
    private boolean enabled;
    private boolean excluded;
    private long id;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setId(long id) {
        this.id = id;
    }

    public StringMatch getBeanID() {
        return beanID;
    }

    public StringMatch getBusinessIntf() {
        return businessIntf;
    }

    public StringMatch getClassName() {
        return className;
    }

    public StringMatch getExtendsFromClass() {
        return extendsFromClass;
    }

    public StringMatch[] getMethodMatchData() {
        return methodMatchData;
    }
}
