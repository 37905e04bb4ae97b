package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The entry-point data of a transaction entered through a service (a web-service call: the web-service entry points'
 * {@code webservices.LazyServiceInfo}); the snapshot names the service from it.
 */
public interface ServiceInfo extends TransactionContext2 {
}
