/*
 * Pairs a Type with a regex compiled once in the constructor, so a bad regex throws
 * PatternSyntaxException there rather than at match time. The scrubbers in this package read both
 * through package-private getters.
 */
package com.fenvetra.ee.agent.util.scrub;

import java.util.regex.Pattern;

/**
 * A pattern of sensitive data: for system properties and environment variables it matches the names whose values
 * are hidden, for logs the text that is hidden.
 */
public class SensitiveDataConfig {

    public enum Type {
        SYSTEM_PROPERTIES, ENVIRONMENT_VARIABLES, LOGS
    }

    /**
     * This is the replacement both scrubbers write; it has no $ or backslash, so replaceAll takes
     * it literally.
     */
    static final String MASK = "****";

    private final Type type;
    private final Pattern pattern;

    public SensitiveDataConfig(Type type, String regex) {
        this.type = type;
        this.pattern = Pattern.compile(regex);
    }

    Type getType() {
        return type;
    }

    Pattern getPattern() {
        return pattern;
    }
}
