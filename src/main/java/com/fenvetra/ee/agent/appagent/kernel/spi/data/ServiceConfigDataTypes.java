/*
 * XML is the only constant, so every change event has the type XML.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * The form of the data a {@link ConfigChangeEvent} carries.
 */
public enum ServiceConfigDataTypes {
    XML
}
