/*
 * Implementations map raw property text to one subscriber argument object.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

/**
 * Converts a property's text to the value a subscriber method takes.
 */
public interface Handler {

    Object convert(String data);
}
