/*
 * Two levels; ApplicationConfiguration holds one of them as its instrumentationLevel.
 */
package com.fenvetra.ee.controller.api.constants;

/**
 * How deeply an application is instrumented.
 */
public enum InstrumentationLevel {
    PRODUCTION, DEVELOPMENT
}
