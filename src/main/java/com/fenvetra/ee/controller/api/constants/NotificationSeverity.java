/*
 * Declared from least to most severe, so compareTo, which uses ordinals, orders INFO below WARN
 * below ERROR.
 */
package com.fenvetra.ee.controller.api.constants;

/**
 * The severity of an agent event.
 */
public enum NotificationSeverity {
    INFO, WARN, ERROR
}
