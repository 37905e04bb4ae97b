/*
 * A no-op marker interceptor: its begin hook keeps no state and its end hook does nothing.
 * shouldCallOnMethodEnd returns false, so the engine is told to skip the end hook. Its identity is
 * the EUMJspServiceMarker ordinal in FastInterceptorClassRegistry, and its name and description
 * come from the static strings table. EUMRuleManager.start binds an instance of it into the fast
 * interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import org.apache.log4j.Logger;

public class EUMJspServiceMarkerInterceptor
        extends AbstractBciInterceptor {

    /**
     * Built once when the class loads. Index 0 is returned by getName and index 1 by
     * getDescription.
     */
    private static final String[] strings = {
            decode(toChars("")),
            decode(toChars(""))
    };

    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    public Object onMethodBeginTracked(final Object instrumentedObj, final String className, final String methodName,
            final Object[] args, final int transactionId) {
        // Null is the begin state, so there is nothing to hand to an end hook.
        return null;
    }

    public void onMethodEndTracked(Object object1, Object object2, String string, String string1, Object[] objects, Throwable throwable, Object object, int i) {
    }

    public int getInterceptorId() {
        // The id is the enum constant's position, so reordering FastInterceptorClassRegistry.Id
        // changes the id this interceptor reports.
        return FastInterceptorClassRegistry.Id.EUMJspServiceMarker.ordinal();
    }
    
    public boolean shouldCallOnMethodEnd() {
        return false;
    }
    
    public String getName() {
        return strings[0];
    }

    public String getDescription() {
        return strings[1];
    }

    // First unmasking step: a string shorter than two characters has its first character flipped.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // Only a string of exactly one character is changed here. Any other length passes
            // through unchanged.
            chars[0] ^= 0x60;
        }
        return chars;
    }

    // Second unmasking step: every character is XORed with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance, so equal table entries share one String object.
        return new String(chars).intern();
    }
}
