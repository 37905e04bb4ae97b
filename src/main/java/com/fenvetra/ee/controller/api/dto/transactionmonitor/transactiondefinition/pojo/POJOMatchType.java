/*
 * Six constants. POJOMatchTypeParser accepts their names in any case and with surrounding blanks,
 * for example " matches_class ".
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

/**
 * How a class is matched against a class name pattern.
 */
public enum POJOMatchType {
    MATCHES_CLASS, INHERITS_FROM_CLASS, IMPLEMENTS_INTERFACE, HAS_CLASS_ANNOTATION, DOTNET_CLASS_NAME_SUFFIX, POJO_INSTANCEOF
}
