/*
 * Runs when an instrumented deserializer method returns: it pops a name stashed earlier in
 * ExitCallNameCache and caches it against the returned object. The entry hook does nothing. The
 * end hook depends on shouldCallOnMethodEnd and shouldPassReturnValueToOnMethodEnd both returning
 * true, so that it fires and receives the return value. Its name, description, debug messages and
 * logger name are decoded once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import org.apache.log4j.Logger;

public class AkkaDeserializerInterceptor extends AbstractBciInterceptor {

    private static final String name, description;

    private static final int interceptorId;

    private static Logger log;

    private static final String[] strings;

    static {
        name = xorDecode(toCharsXor(""));
        description = xorDecode(toCharsXor(""));
        strings = new String[] { xorDecode(toCharsXor("")), xorDecode(toCharsXor(""))};
        // The id is the enum ordinal, so it changes if constants are reordered in
        // FastInterceptorClassRegistry.Id.
        interceptorId = FastInterceptorClassRegistry.Id.AkkaMessageDeserializerInterceptor.ordinal();
        log = Logger.getLogger(xorDecode(toCharsXor("")));
    }

    @Override
    public Object onMethodBeginTracked(Object obj, String className, String methodName, Object[] params, int entryPoint) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object objectWrappedContext, Object nameHash, String cName, String metho, Object[] param, Throwable thrown, Object returnVal, int entryPoint) {
        if (log.isDebugEnabled()) {
            log.debug(strings[0] + (returnVal == null ? strings[1] : returnVal.getClass().getName()));
        }
        // A stashed string is popped only when the return value is non-null and its runtime class
        // name is not in knownTypeNames; in every other case this hook leaves the stash alone.
        if (returnVal != null && !ExitCallNameCache.knownTypeNames.contains(returnVal.getClass().getName())) {
            ExitCallNameCache.cacheName(returnVal, ExitCallNameCache.popStashedString());
        }
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Decodes in place by XORing each char with a key picked by index mod 5: 'b', 'p', 'K', 'F',
     * and '\\' for the default case. For example, index 7 gives 7 % 5 = 2, so the key is 'K'. The
     * input array is overwritten and the result is interned.
     */
    private static String xorDecode(char[] chars) {
        int i = 0, len = chars.length;
        while (i < len) {
            char c = chars[i];
            char k = '\\';
            switch(i % 5) {
              case 0:
                k = 'b';
                break;
              case 1:
                k = 'p';
                break;
              case 2:
                k = 'K';
                break;
              case 3:
                k = 'F';
                break;
            }
            chars[i++] = (char) (c ^ k);
        }
        return new String(chars).intern();
    }

    /**
     * Only a one-char input is pre-XORed with '\\' before xorDecode applies the index-0 key 'b';
     * longer inputs are returned unchanged.
     */
    private static char[] toCharsXor(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ '\\');
        }
        return c;
    }
}
