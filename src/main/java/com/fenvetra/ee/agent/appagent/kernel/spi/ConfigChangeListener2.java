/*
 * A callback registered per file path through the config manager, with one method for a change and
 * one for a deletion.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Told when a watched configuration file changes or is deleted.
 */
public interface ConfigChangeListener2 {

    void configFileChanged(String path, long lastModified, long length);

    void configFileDeleted(String path);
}
