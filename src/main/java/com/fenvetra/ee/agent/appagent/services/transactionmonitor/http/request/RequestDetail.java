/*
 * Carries one entry made of a name, a value, an extra string, a list position and a Boolean flag.
 * An entry is built either from ready strings or from a source object. With a source object,
 * value, extra and flag are read through ReflectiveRequestAccessor the first time their getter
 * runs, then cached in the fields. A reflection failure is logged unless suppressed and replaced
 * by a fallback (an empty string, or FALSE for the flag), so the getter does not retry. The static
 * block builds a six-entry message table and, separately, the logger name with the same per-index
 * XOR transform.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import org.apache.log4j.Logger;

public class RequestDetail {
    /**
     * Package-private and static; it is assigned in the last step of the static block, after the
     * message table.
     */
    static Logger logger;
    private String name;
    private String value;
    private String extra;
    /**
     * The object the lazy getters query reflectively. It stays null for the two string
     * constructors, so their getters only return what was set.
     */
    private Object source;
    /**
     * Stays -1 unless setPosition is called; RequestInfoBridge.addRequestInfoAtStart sets it to 0
     * before sending the entry on.
     */
    private int position = -1;
    /**
     * Boxed so that null can mean "not fetched yet" in getFlag. For an entry built without a
     * source and never given setFlag, getFlag returns null.
     */
    private Boolean flag;
    private static final String[] strings;

    static {
        String[] decodedStrings = new String[6];
        {
            char[] chars = "".toCharArray();
            // A one-character array gets an extra XOR before the per-index loop, so its single
            // character is transformed twice.
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x30);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                // The key is chosen by index modulo 5; for example, index 7 gives 7 % 5 = 2 and
                // takes the third branch of the chain.
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 48 : 4) : 17) : 109) : 110));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[0] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x30);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 48 : 4) : 17) : 109) : 110));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[1] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x30);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 48 : 4) : 17) : 109) : 110));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[2] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x30);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 48 : 4) : 17) : 109) : 110));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[3] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x30);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 48 : 4) : 17) : 109) : 110));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[4] = decoded;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x30);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 48 : 4) : 17) : 109) : 110));
            }
            String decoded = new String(buffer).intern();
            int decodedLength = length;
            decodedStrings[5] = decoded;
        }
        // The table is published before the logger is created. The logger's name comes from its
        // own transformed literal below, not from a table entry.
        strings = decodedStrings;
        {
            char[] chars = "".toCharArray();
            if (chars.length == 1) {
                int first = 0;
                chars[first] = (char) (chars[first] ^ 0x30);
            }
            char[] buffer = chars;
            int length = buffer.length;
            for (int index = 0; length > index; ++index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 48 : 4) : 17) : 109) : 110));
            }
            String decoded = new String(buffer).intern();
            logger = Logger.getLogger(decoded);
        }
    }

    /**
     * No source object here, so getValue returns exactly this value; extra and flag stay null
     * until set.
     */
    public RequestDetail(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public RequestDetail(String name, String value, String extra) {
        this.name = name;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Value, extra and flag start null and are fetched from the source on first access. The name
     * is never fetched and is only what is passed here.
     */
    public RequestDetail(String name, Object source) {
        this.name = name;
        this.source = source;
    }

    public String getExtra() {
        // Reflection runs only when nothing is cached and a source exists, so a value from
        // setExtra or the three-argument constructor takes precedence over the source. After a
        // failure the field holds an empty string, which is non-null, so later calls return it
        // without retrying.
        if (this.extra == null && this.source != null) {
            try {
                this.extra = ReflectiveRequestAccessor.getInstance().getAuthority(this.source);
            }
            catch (ReflectionException2 reflectionException) {
                // A suppressed exception is not logged, but the fallback is still stored, so the
                // caller still gets a non-null result.
                if (!reflectionException.isSuppressed()) {
                    logger.error(strings[3], reflectionException);
                }
                this.extra = "";
            }
        }
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        // Same lazy-fetch-and-cache pattern as getExtra, with the value obtained from
        // getRemoteHostName on the source.
        if (this.value == null && this.source != null) {
            try {
                this.value = ReflectiveRequestAccessor.getInstance().getRemoteHostName(this.source);
            }
            catch (ReflectionException2 reflectionException) {
                if (!reflectionException.isSuppressed()) {
                    logger.error(strings[5], reflectionException);
                }
                this.value = "";
            }
        }
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getPosition() {
        return this.position;
    }

    public Boolean getFlag() {
        // Same lazy pattern as the string getters, but through a static accessor method. A failure
        // caches FALSE.
        if (this.flag == null && this.source != null) {
            try {
                this.flag = ReflectiveRequestAccessor.isSecure(this.source);
            }
            catch (ReflectionException2 reflectionException) {
                if (!reflectionException.isSuppressed()) {
                    logger.error(strings[4], reflectionException);
                }
                this.flag = Boolean.FALSE;
            }
        }
        return this.flag;
    }

    /**
     * Takes a primitive, which is autoboxed, so the flag cannot be reset to null. After this call
     * getFlag never consults the source.
     */
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        // Reads the fields directly rather than through the getters. For a source-built entry
        // whose getters have not run yet, value and extra therefore appear as the text "null",
        // which is what StringBuffer appends for a null String.
        stringBuffer.append(strings[2]).append(this.name).append(strings[0]).append(this.value).append(strings[1]).append(this.extra);
        return stringBuffer.toString();
    }
}
