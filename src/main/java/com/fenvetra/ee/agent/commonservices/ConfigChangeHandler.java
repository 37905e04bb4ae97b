/*
 * Each implementation gets the key with its new value as text and parses the value itself.
 */
package com.fenvetra.ee.agent.commonservices;

/**
 * Told when a setting it registered for changes.
 */
public interface ConfigChangeHandler {

    void onConfigChange(String key, String value);
}
