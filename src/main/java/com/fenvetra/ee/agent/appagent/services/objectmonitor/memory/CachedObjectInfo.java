/*
 * Keeps a weak reference to a monitored object together with its descriptive metadata: name,
 * display name, category, attributes, data type, optional configuration id, size, memory details
 * and collection kind. The class name is captured when the record is built. Because the reference
 * is weak, the object can be garbage collected while the record stays, and getObject then returns
 * null. Both public constructors delegate to the private one: one adds a configuration id, the
 * other adds size, memory details and collection kind. toString builds a bracketed summary from
 * the fields and from labels in a static string table.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionType;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.memory.MemoryDetails;

import java.lang.ref.WeakReference;
import java.util.Map;

public class CachedObjectInfo
{
    /**
     * Weak, so holding this record never keeps the monitored object alive.
     */
    private WeakReference<Object> objectRef;
    private String name;
    private String displayName;
    private String category;
    private Long configId;
    private Map<String, String> attributes;
    private ApplicationDiagnosticDataType dataType;
    /**
     * Stays -1 unless the size-taking constructor is used.
     */
    private long size = -1;
    private MemoryDetails memoryDetails;
    /**
     * Null unless the size-taking constructor is used, in which case isCollection and isMap both
     * return false.
     */
    private CollectionType collectionType;
    /**
     * Recorded at construction so the class name survives collection of the object.
     */
    private String className;

    /**
     * Labels are decoded once at class load and are indexed by position in toString.
     */
    private static final String[] strings = {decodeChars(""), decodeChars(""), decodeChars(""), decodeChars(""),
            decodeChars(""), decodeChars(""), decodeChars(""), decodeChars("")
    };

    private CachedObjectInfo(Object obj, String name, String displayType, String category, Map<String, String> attributes, ApplicationDiagnosticDataType cacheUpdateType)
    {
        objectRef = new WeakReference<Object>(obj);
        this.name = name;
        this.displayName = displayType;
        this.category = category;
        this.attributes = attributes;
        this.dataType = cacheUpdateType;
        // Calls obj.getClass(), so a null obj throws here before any field is usable.
        className = ReflectionUtil.getClassName(obj.getClass());

    }

    public CachedObjectInfo(Object obj, String name, String displayType, String category, Map<String, String> attributes, Long configId, ApplicationDiagnosticDataType cacheUpdateType) {
        this(obj, name, displayType, category, attributes, cacheUpdateType);
        this.configId = configId;
    }

    public CachedObjectInfo(Object obj, String name, String displayType, String category, Map<String, String> attributes,
                            ApplicationDiagnosticDataType cacheUpdateType, long size, MemoryDetails details, CollectionType collectionType)
    {
        this(obj, name,displayType, category, attributes, cacheUpdateType);
        this.size = size;
        this.memoryDetails = details;
        // A null collection kind becomes UNKNOWN, so both isCollection and isMap report false.
        this.collectionType = collectionType != null ? collectionType : CollectionType.UNKNOWN;
    }

    /**
     * Returns null once the referent has been garbage collected.
     */
    public Object getObject() {
        return objectRef.get();
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCategory() {
        return category;
    }

    public Long getConfigId() {
        return configId;
    }

    public ApplicationDiagnosticDataType getDataType() {
        return dataType;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public long getSize() {
        return size;
    }

    public MemoryDetails getMemoryDetails() {
        return memoryDetails;
    }

    public boolean isCollection() {
        return collectionType == CollectionType.COLLECTION;
    }

    public boolean isMap() {
        return collectionType == CollectionType.MAP;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        // Reads the shared AgentFlags.counter into a local; the incremented value is written back
        // only when AgentFlags.enabled is set.
        int counter = AgentFlags.counter;

        StringBuilder sb = new StringBuilder(); {
            sb.append(strings[2]);
            Object obj = getObject();
            if (obj == null) {
                sb.append(strings[0]);
                if (counter != 0) {
                    sb.append(strings[3]).append(ReflectionUtil.getClassName(obj.getClass()));
                }
            } else {
                sb.append(strings[3]).append(ReflectionUtil.getClassName(obj.getClass()));
            }
            // Each label is followed by the value and a closing single quote, while attributes use
            // Map.toString and the whole summary ends with ']'.
            sb.append(strings[6]).append(name).append('\'');
            sb.append(strings[5]).append(displayName).append('\'');
            sb.append(strings[1]).append(dataType).append('\'');
            sb.append(strings[7]).append(category).append('\'');
            sb.append(strings[4]).append(attributes);
            sb.append(']');
        }
        String result = sb.toString();
        if (AgentFlags.enabled) {
            counter++;
            AgentFlags.counter = counter;
        }
        return result;
    }

    // Decodes an XOR-obfuscated string.
    private static String decodeChars(String encoded) {
        // XORs the character at index i with one of five keys chosen by i % 5, so the key pattern
        // repeats every five characters; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char)(chars[i] ^ ((i % 5 == 0) ? 66 : (i % 5 == 1) ? 65 : (i % 5 == 2) ? 36 : (i % 5 == 3) ? 98 : 31));
        }

        String s = new String(chars);
        s=s.intern();
        return s;
    }

}
