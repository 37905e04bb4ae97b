/*
 * Null-tolerant helpers for enum constants used as keys. A null constant maps to null, -1 or 0,
 * and parseEnum turns text, or a constant, back into a constant.
 */
package com.fenvetra.ee.util;

/** Helpers on the agent's enum constants used as configuration keys. */
public final class ConfigKeys {
    private ConfigKeys() {
    }

    /** The constant's name; callers pass the constant twice. */
    public static String keyFor(Enum<?> value, Enum<?> same) {
        return value == null ? null : value.name();
    }

    /**
     * The constant of the enum with the given name (the value itself if it is one already); null for no value or
     * a name the enum does not have.
     */
    public static <T extends Enum<T>> T parseEnum(Class<T> type, Object name) {
        if (name == null) {
            return null;
        }
        if (type.isInstance(name)) {
            return type.cast(name);
        }
        try {
            // The text is trimmed but matched case-sensitively: for an enum with RED, " RED "
            // gives RED and "red" gives null.
            return Enum.valueOf(type, name.toString().trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The constant's position, for arrays indexed by the enum; -1 for none. */
    public static int indexOf(Enum<?> value) {
        return value == null ? -1 : value.ordinal();
    }

    /** A hash code of the constant for equals/hashCode of objects keyed by it; 0 for none. */
    public static int hashOf(Enum<?> value) {
        return value == null ? 0 : value.hashCode();
    }

    /** How many constants the enum has. */
    public static int sizeOf(Class<? extends Enum<?>> type) {
        // getEnumConstants lists every constant, so the result is one past the highest index
        // indexOf can return.
        return type.getEnumConstants().length;
    }
}
