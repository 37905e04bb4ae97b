/*
 * Flattens any object's instance fields, its superclasses' included, into an ordered name-to-text
 * map for use as event properties.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a details object into an event's properties: one property per field set, named after the field.
 */
public class EventService {

    public Map<String, String> toEventProperties(Object details) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        // Walks from the concrete class upward, so a subclass field wins over a superclass field
        // of the same name, which the containsKey check then skips.
        for (Class<?> c = details.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                Object value = ReflectionUtil.getFieldValue(c, details, field.getName());
                // Null fields are left out and other values go through String.valueOf; a null
                // details object throws NullPointerException.
                if (value != null && !properties.containsKey(field.getName())) {
                    properties.put(field.getName(), String.valueOf(value));
                }
            }
        }
        return properties;
    }
}
