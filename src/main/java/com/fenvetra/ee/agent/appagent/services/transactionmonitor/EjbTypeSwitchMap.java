/*
 * A lookup table indexed by EJBType ordinal: SESSION maps to 1, MESSAGE_DRIVEN to 2 and ENTITY to
 * 3. Any other constant stays at 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBType;

/**
 * The case of EjbTransactionMatcher's bean-kind switches for each {@link EJBType}.
 */
final class EjbTypeSwitchMap {
    static final int[] caseIndex = new int[EJBType.values().length];

    static {
        caseIndex[EJBType.SESSION.ordinal()] = 1;
        caseIndex[EJBType.MESSAGE_DRIVEN.ordinal()] = 2;
        caseIndex[EJBType.ENTITY.ordinal()] = 3;
    }

    private EjbTypeSwitchMap() {
    }
}
