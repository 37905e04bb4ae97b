package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

public final class ServerConfigEntry
{
    private String name = null;
    private String type = null;
    private String className = null;
    private String objectName = null;
    private String defaultValue = null;
    private boolean hasDefaultValue = false;
    private boolean primaryPresent = false;
    private boolean fallbackPresent = true;
    private String resolvedValue;

    public ServerConfigEntry(String name, String type, String className, String objectName, String defaultValue,
                             boolean primaryPresent, boolean fallbackPresent)
    {
        this.name = name;
        this.type = type;
        this.className = className;
        this.objectName = objectName;
        this.defaultValue = defaultValue;
        this.hasDefaultValue = (this.defaultValue != null);
        this.primaryPresent = primaryPresent;
        this.fallbackPresent = fallbackPresent;
    }

    public String getName()
    {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean hasDefault() {
        return hasDefaultValue;
    }

    public String getResolvedValue() {
        return resolvedValue;
    }

    public void setResolvedValue(String resolvedValue) {
        try
        {
            Float val = Float.parseFloat(resolvedValue);
            this.resolvedValue = this.name + "" + resolvedValue;
        }
        catch (Exception exc)
        {
            this.resolvedValue = resolvedValue;
        }
    }

    public boolean isPrimaryPresent() {
        return primaryPresent;
    }

    public boolean isFallbackPresent() {
        return fallbackPresent;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ServerConfigEntry that = (ServerConfigEntry) obj;

        if (!name.equals(that.name)) return false;

        return true;
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(strings[7]).append(strings[4])
            .append(name).append(strings[5])
            .append(strings[6]).append(type).append(strings[5])
            .append(strings[3]).append(defaultValue).append(strings[5])
            .append(strings[1]).append(hasDefaultValue).append(strings[5])
            .append(strings[0]).append(className).append(strings[5])
            .append(strings[2]).append(objectName).append(strings[5]);
        return builder.toString();
    }

    
    private static final String[] strings;

    static 
    {
        String[] decodedStrings = new String[8];
        char[] chars = "9^Ds~-\u0006-\u001e\u0017".toCharArray();
        for (int k = 0, len = chars.length; k < len; k++) {
            chars[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? '\u0013'
                    : 'd'
                    : 'H'
                    : 'A'
                    : '\u001d';
        }
        String deobStr = new String(chars).intern();
        decodedStrings[0] = deobStr;
        chars = "+4Dv".toCharArray();
        for (int k = 0, len = chars.length; k < len; k++) {
            chars[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? '\u0013'
                    : 'd'
                    : 'H'
                    : 'A'
                    : '\u001d';
        }
        deobStr = new String(chars).intern();
        decodedStrings[1] = deobStr;
        chars = ".8Ax\u001f\u0000 U1\u00146".toCharArray();
        for (int k = 0, len = chars.length; k < len; k++) {
            chars[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? '\u0013'
                    : 'd'
                    : 'H'
                    : 'A'
                    : '\u001d';
        }
        deobStr = new String(chars).intern();
        decodedStrings[2] = deobStr;
        chars = "0:M8".toCharArray();
        for (int k = 0, len = chars.length; k < len; k++) {
            chars[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? '\u0013'
                    : 'd'
                    : 'H'
                    : 'A'
                    : '\u001d';
        }
        deobStr = new String(chars).intern();
        decodedStrings[3] = deobStr;
        chars = "-+Ei:+2".toCharArray();
        for (int k = 0, len = chars.length; k < len; k++) {
            chars[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? '\u0013'
                    : 'd'
                    : 'H'
                    : 'A'
                    : '\u001d';
        }
        deobStr = new String(chars).intern();
        decodedStrings[4] = deobStr;
        chars = "#\"irm\"#:~".toCharArray();
        for (int k = 0, len = chars.length; k < len; k++) {
            chars[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? '\u0013'
                    : 'd'
                    : 'H'
                    : 'A'
                    : '\u001d';
        }
        deobStr = new String(chars).intern();
        decodedStrings[5] = deobStr;
        chars = "#\"4Ch".toCharArray();
        for (int k = 0, len = chars.length; k < len; k++) {
            chars[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? '\u0013'
                    : 'd'
                    : 'H'
                    : 'A'
                    : '\u001d';
        }
        deobStr = new String(chars).intern();
        decodedStrings[6] = deobStr;
        chars = ".(M\\Dy\u001f\u00120.s\u000ey)\u0018^.N\u000f\u0016\u0007\u0000A\u0013;.Bd\u000f{\u0012.)\u007f@])\u001dc.\u0014pl0c\n*Ec|B\u007f<g!s$I+.\u0004\u0015|fJc.1<S\u001cJy\\\u0005\u001c".toCharArray();
        for (int k = 0, len = chars.length; k < len; k++) {
            chars[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? '\u0013'
                    : 'd'
                    : 'H'
                    : 'A'
                    : '\u001d';
        }
        deobStr = new String(chars).intern();
        decodedStrings[7] = deobStr;
        strings = decodedStrings;
    }
}
