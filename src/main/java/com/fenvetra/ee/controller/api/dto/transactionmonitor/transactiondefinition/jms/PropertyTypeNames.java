/*
 * Maps a JMSPropertyType to the capitalised name part of a typed accessor through one stateless
 * switch.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * The part of a message accessor's name that stands for a property type, as in getIntProperty or getInt.
 */
public final class PropertyTypeNames {

    private PropertyTypeNames() {
    }

    public static String getName(JMSPropertyType type) {
        // Switching on a null type throws NullPointerException.
        switch (type) {
            case BOOLEAN:
                return "Boolean";
            case BYTE:
                return "Byte";
            case CHARACTER:
                // CHARACTER maps to "Char", not "Character", to fit accessor names such as
                // getChar.
                return "Char";
            case SHORT:
                return "Short";
            case INT:
                return "Int";
            case LONG:
                return "Long";
            case FLOAT:
                return "Float";
            case DOUBLE:
                return "Double";
            case STRING:
                return "String";
            // OBJECT and UNDEFINED both fall through to "Object".
            default:
                return "Object";
        }
    }
}
