/*
 * Three bean kinds. valueOf on these names is case-sensitive.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

/**
 * The kind of enterprise bean an EJB match rule is restricted to.
 */
public enum EJBType {
    SESSION,
    MESSAGE_DRIVEN,
    ENTITY
}
