/*
 * Lets an entry-point configuration parser look up a NamingScheme by its type name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

/**
 * What an entry-point handler's configuration offers its parser: the naming scheme of each type its business
 * transactions may be named by.
 */
public interface ConfigSource {

    NamingScheme getNamingScheme(String namingSchemeType);
}
