/*
 * Identifies an exit call by its exit point type, subtype and identifying properties, which are
 * the only fields equals and hashCode use; display name, optional properties and overflow backend
 * are excluded. Constructors without a subtype derive one from the type through ConfigKeys.
 * Identifying properties are stored as a cleaned copy while optional properties keep the caller's
 * map; both getters hand out new HashMaps, empty when the field is null. A non-null overflow
 * backend marks the call as overflow.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.debug.AgentDebugSerializable;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ExitCallInfo
        implements AgentDebugSerializable{
    private TransactionExitPointType exitPointType;
    private String exitPointSubtype;
    private String displayName;
    /**
     * Null only when the constructor received null; otherwise a copy made by fixPropertiesMap, so
     * later changes to the caller's map do not affect it.
     */
    private final Map<String, String> identifyingProperties;
    /**
     * Kept as the passed reference, without the cleaning applied to identifying properties.
     */
    private final Map<String, String> optionalProperties;
    /**
     * Null means not an overflow call; isOverflowBackendRegistered further excludes the value held
     * in the first string table entry.
     */
    private String overflowBackend = null;
    private static final String[] strings;

    static {
        String[] decoded = new String[5];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        strings = decoded;
    }

    public ExitCallInfo(TransactionExitPointType exitPointType, Map<String, String> identifyingProperties)
    {
        this(exitPointType, identifyingProperties, null);
    }

    public ExitCallInfo(TransactionExitPointType exitPointType, Map<String, String> identifyingProperties, Map<String, String> optionalProperties)
    {
        // The subtype comes from ConfigKeys.keyFor with the type passed twice, so two infos built
        // this way with the same type get the same subtype.
        this(exitPointType, ConfigKeys.keyFor(exitPointType, exitPointType), identifyingProperties, optionalProperties);
    }

    public ExitCallInfo(TransactionExitPointType exitPointType, String subtype, Map<String, String> identifyingProperties)
    {
        this(exitPointType, subtype, identifyingProperties, null);
    }

    public ExitCallInfo(TransactionExitPointType exitPointType, String subtype, Map<String, String> identifyingProperties, Map<String, String> optionalProperties)
    {
        this.exitPointType = exitPointType;
        this.exitPointSubtype = subtype;
        this.identifyingProperties = fixPropertiesMap(identifyingProperties);
        this.optionalProperties = optionalProperties;
    }

    public TransactionExitPointType getExitPointType()
    {
        return this.exitPointType;
    }

    public Map<String, String> getIdentifyingProperties()
    {
        // Returning a copy keeps callers from altering the map that equals and hashCode depend on.
        Map<String, String> newMap = new HashMap();

        if (this.identifyingProperties != null) {
            newMap.putAll(this.identifyingProperties);
        }
        return newMap;
    }

    public Map<String, String> getOptionalProperties()
    {
        Map<String, String> newMap = new HashMap();

        if (this.optionalProperties != null) {
            newMap.putAll(this.optionalProperties);
        }
        return newMap;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getExitPointSubtype()
    {
        return this.exitPointSubtype;
    }

    public void setExitPointSubtype(String exitPointSubtype)
    {
        this.exitPointSubtype = exitPointSubtype;
    }

    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        ExitCallInfo that = (ExitCallInfo)o;

        if (this.exitPointType != that.exitPointType) {
            return false;
        }
        // Subtypes are compared only when this side has one, using String equality rather than
        // reference identity.
        if (this.exitPointSubtype != null) {
            if (that.exitPointSubtype == null) {
                return false;
            }
            if (!this.exitPointSubtype.equals(that.exitPointSubtype)) {
                return false;
            }

        }

        // Delegates the map comparison to StringUtils.areEqual when this side's map is non-null;
        // otherwise the other side must also be null.
        if (this.identifyingProperties != null ? !StringUtils.areEqual(this.identifyingProperties, that.identifyingProperties) : that.identifyingProperties != null)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns null for null input; otherwise builds a new map that drops entries whose value
     * StringUtils.isEmpty rejects and replaces every ';' in the kept values with '_', so "a;b" is
     * stored as "a_b".
     */
    private Map<String, String> fixPropertiesMap(Map<String, String> identifyingProperties) {
        int flag = AgentFlags.primaryFlag;
        if (identifyingProperties == null) {
            return null;
        }
        Map newProps = new HashMap();
        for (String key : identifyingProperties.keySet()) {
            String value = identifyingProperties.get(key);
            if (!StringUtils.isEmpty(value))
            {
                newProps.put(key, value.replace(';', '_'));
            }
            if (flag != 0) {
                break;
            }
        }
        return newProps;
    }

    public int hashCode()
    {
        // Uses the same three fields as equals, skipping nulls: with only the type set the result
        // is 37 * 17 + hashOf(type), that is 629 plus the type's hash.
        int result = 17;

        if (this.exitPointType != null) {
            result = 37 * result + ConfigKeys.hashOf(this.exitPointType);
        }

        if (this.exitPointSubtype != null) {
            result = 37 * result + this.exitPointSubtype.hashCode();
        }

        if (this.identifyingProperties != null) {
            result = 37 * result + CollectionUtils2.hashOf(this.identifyingProperties);
        }

        return result;
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Labels come from the string table; the identifying properties are rendered with
        // CollectionUtils2.toDisplayString, and the optional properties and overflow backend are
        // not printed.
        builder.append(strings[4]).append(this.exitPointType).append(strings[3]).append(this.exitPointSubtype).append(strings[2]).
                append(CollectionUtils2.toDisplayString(this.identifyingProperties)).append(strings[1]).append(this.displayName).append("");

        return builder.toString();
    }

    public void setOverflowBackend(String overflowBackend)
    {
        this.overflowBackend = overflowBackend;
    }

    public boolean isOverflowBackend() {
        return this.overflowBackend != null;
    }

    public String getOverflowBackend() {
        return this.overflowBackend;
    }

    public boolean isOverflowBackendRegistered() {
        // True only for a non-null backend that differs from the first string table entry, so it
        // implies isOverflowBackend.
        return (this.overflowBackend != null) && (!this.overflowBackend.equals(strings[0]));
    }

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Same scheme as the other class but with its own five keys; for example index 3 uses key
        // 62, and the result is interned.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
