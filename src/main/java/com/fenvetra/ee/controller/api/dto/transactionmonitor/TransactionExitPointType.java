/*
 * Lists exit call kinds held by SnapshotExitCall; Enum.valueOf is case-sensitive, so mixed-style
 * names such as DOTNETMessaging must be spelled exactly.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The kind of backend an exit call goes to.
 */
public enum TransactionExitPointType {
    HTTP, JDBC, DB, JMS, WEB_SERVICE, RMI,
    THRIFT, RABBITMQ, CACHE, MQ, ESB, NETWORK,
    WEBSOCKET, DOTNETMessaging, CUSTOM, CUSTOM_ASYNC,
    HTTPS, IIOP, EJB_CORBA, EJB_RMI, END_USER_TX, SOAP_ALT, SPRING_BEAN_CALL, LDAP
}
