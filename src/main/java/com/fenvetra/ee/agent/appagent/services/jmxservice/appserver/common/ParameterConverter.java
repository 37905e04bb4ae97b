/*
 * Parses text into the primitive or boxed type named by an MBean signature or attribute info, and
 * flattens attribute values into MBeanAttribute entries for display. Values that are not strings,
 * and types it does not know, pass through unchanged, so callers can mix typed values and text.
 * Arrays are shown as bracketed lists capped at limit elements, and composite values are split
 * recursively into dotted names.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;

import java.lang.reflect.Array;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Converts between the values of MBean attributes and operation parameters and the text the controller sends and
 * shows. A composite attribute's item is named {@code attribute.item}.
 */
public final class ParameterConverter {

    /** The default of {@link #limit}. */
    public static final int DEFAULT_LIMIT = 100;
    /** The most elements of an array value that are shown. */
    public static volatile int limit = DEFAULT_LIMIT;

    private ParameterConverter() {
    }

    /** @return the parameters, those given as text converted to the types of the signature. */
    public static Object[] convert(String[] signature, Object[] params) {
        // Parameters past the end of the signature are copied as they are. Example: signature
        // [int, java.lang.String] with params ["5", "x"] gives [5, "x"].
        Object[] converted = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            converted[i] = i < signature.length ? toType(signature[i], params[i]) : params[i];
        }
        return converted;
    }

    /** @return the value, as text, converted to the type of the named attribute of the MBean. */
    public static Object convertValue(String attributeName, String value, ObjectName name, MBeanServer server)
            throws Exception {
        // The first attribute with exactly that name decides the type; with no such attribute the
        // text is returned unconverted.
        for (MBeanAttributeInfo info : server.getMBeanInfo(name).getAttributes()) {
            if (info.getName().equals(attributeName)) {
                return toType(info.getType(), value);
            }
        }
        return value;
    }

    static Object toType(String type, Object value) {
        // Only strings are parsed; a null type or a value that is not a string is returned as it
        // is.
        if (!(value instanceof String) || type == null) {
            return value;
        }
        // Surrounding whitespace is dropped first, so " 42 " becomes 42 for type int. Text that
        // does not parse as a number throws NumberFormatException to the caller.
        String text = ((String) value).trim();
        if (type.equals("int") || type.equals(Integer.class.getName())) {
            return Integer.valueOf(text);
        }
        if (type.equals("long") || type.equals(Long.class.getName())) {
            return Long.valueOf(text);
        }
        if (type.equals("short") || type.equals(Short.class.getName())) {
            return Short.valueOf(text);
        }
        if (type.equals("byte") || type.equals(Byte.class.getName())) {
            return Byte.valueOf(text);
        }
        if (type.equals("double") || type.equals(Double.class.getName())) {
            return Double.valueOf(text);
        }
        if (type.equals("float") || type.equals(Float.class.getName())) {
            return Float.valueOf(text);
        }
        // Boolean.valueOf never throws: anything other than true, ignoring case, gives false.
        if (type.equals("boolean") || type.equals(Boolean.class.getName())) {
            return Boolean.valueOf(text);
        }
        // A char needs exactly one character after trimming; text of any other length falls
        // through and the string is returned.
        if ((type.equals("char") || type.equals(Character.class.getName())) && text.length() == 1) {
            return text.charAt(0);
        }
        return value;
    }

    /** @return whether the name is an item of a composite attribute: it has a dot and no attribute has that name. */
    public static boolean isCompositeAttribute(MBeanServer server, String attributeName, ObjectName name)
            throws Exception {
        // A name without a dot is never composite, and a real attribute with the full dotted name
        // wins over a composite reading.
        if (attributeName.indexOf('.') < 0) {
            return false;
        }
        for (MBeanAttributeInfo info : server.getMBeanInfo(name).getAttributes()) {
            if (info.getName().equals(attributeName)) {
                return false;
            }
        }
        return true;
    }

    public static Object getCompositeAttribute(MBeanServer server, String attributeName, ObjectName name)
            throws Exception {
        // Expects a dot in the name, as isCompositeAttribute checks, and splits at the first one.
        // Example: "HeapMemoryUsage.used" reads HeapMemoryUsage and takes its item used. A value
        // that is not CompositeData gives null.
        int dot = attributeName.indexOf('.');
        Object composite = server.getAttribute(name, attributeName.substring(0, dot));
        return composite instanceof CompositeData ? ((CompositeData) composite).get(attributeName.substring(dot + 1)) : null;
    }

    public static Object getAttribute(MBeanServer server, String attributeName, ObjectName name) throws Exception {
        return server.getAttribute(name, attributeName);
    }

    /** Adds the attribute's value to the list: a composite value as one entry per item, an array as a list. */
    public static void toAttributes(String name, Object value, List<MBeanAttribute> attributes, MBeanAttributeInfo info) {
        if (value instanceof CompositeData) {
            CompositeData composite = (CompositeData) value;
            // Each item is named name.item and recursed with no info, so nested composites get
            // deeper dotted names and each item's type comes from its value's class.
            for (String key : composite.getCompositeType().keySet()) {
                toAttributes(name + '.' + key, composite.get(key), attributes, null);
            }
            return;
        }
        // The declared type is used when info is given; otherwise the value's class name is used,
        // or null for a null value.
        String type = info != null ? info.getType() : value == null ? null : value.getClass().getName();
        attributes.add(new MBeanAttribute(name, type, toText(value)));
    }

    private static String toText(Object value) {
        // Non-arrays, null included, become String.valueOf text.
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        int length = Array.getLength(value);
        StringBuilder text = new StringBuilder("[");
        // Elements are rendered recursively, so nested arrays show nested brackets. Example: with
        // limit 2, the int array {1, 2, 3} gives [1, 2, ...].
        for (int i = 0; i < length && i < limit; i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(toText(Array.get(value, i)));
        }
        if (length > limit) {
            text.append(", ...");
        }
        return text.append(']').toString();
    }
}
