/*
 * Variant of HttpRequestData for a request identified by an explicit URL. attach stores the URL
 * with the usual request, target and name; getRequestUrl returns that URL in place of the accessor
 * value; and reset clears it. The target name is always empty, and the target class falls back to
 * UrlRequestData itself when no target is set. toString wraps the parent's text between a fixed
 * prefix and a closing bracket.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

public class UrlRequestData extends HttpRequestData {
    private String url;


    private static final String prefix;

    static {
        // Each character is XORed with a key chosen by its position modulo 5, and the result is
        // interned.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        prefix = new String(chars).intern();
    }

    public UrlRequestData attach(Object request, Object target, String name, String url) {
        super.attach(request, target, name);
        this.url = url;
        return this;
    }

    @Override
    public void reset() {
        super.reset();
        this.url = null;
    }

    /**
     * Uses the URL given on attach as the request URL.
     */
    @Override
    public String getRequestUrl() {
        // The parent's getRequestName also reads this, so its last-slash rule works on the
        // attached URL.
        return this.url;
    }

    @Override
    public String getTargetName() {
        return "";
    }

    @Override
    public String getTargetClassName() {
        // A target is always present after attach, so this check matters only after reset.
        if (target == null) {
            return "";
        }
        return target.getClass().getName();
    }

    @Override
    public Class getTargetClass() {
        if (target == null) {
            return UrlRequestData.class;
        }
        return target.getClass();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append('\n');
        sb.append(super.toString());
        sb.append('\n');
        sb.append(']');
        return sb.toString();
    }
}
