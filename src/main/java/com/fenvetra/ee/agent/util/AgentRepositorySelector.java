/*
 * Supplies one fixed log4j repository whose root logger starts at DEBUG; every call to
 * getLoggerRepository returns that same instance, so all loggers obtained through this selector
 * share one hierarchy.
 */
package com.fenvetra.ee.agent.util;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;

/**
 * Gives the agent its own log4j hierarchy, apart from the default one that other code in the process may configure:
 * the agent's log configuration applies to it alone.
 */
public class AgentRepositorySelector implements RepositorySelector {

    private final LoggerRepository repository = new Hierarchy(new RootLogger(Level.DEBUG));

    public LoggerRepository getLoggerRepository() {
        return repository;
    }
}
