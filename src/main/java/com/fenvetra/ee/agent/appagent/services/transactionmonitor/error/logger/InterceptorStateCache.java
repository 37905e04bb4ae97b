/*
 * A bounded map from class to interceptor state that stops accepting entries once it holds ten. It
 * logs the first rejected class through ReflectiveMessageReader's logger, then stays quiet.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.util.collections.BoundedCache;

final class InterceptorStateCache extends BoundedCache<Class, AbstractInterceptor.State> {
    /**
     * This flag is set after the first rejection so that later overflows are not logged again.
     */
    boolean overflowLogged = false;

    @Override
    public AbstractInterceptor.State put(Class aClass, AbstractInterceptor.State state) {
        // The size check runs before any key lookup, so at ten entries even an update for a key
        // already present is dropped, and null is returned.
        if (size() < 10) {
            return super.put(aClass, state);

        } else if (!overflowLogged) {
            ReflectiveMessageReader.getLogger().error(overflowPrefix + aClass.getName());
            overflowLogged = true;
        }
        return null;
    }

    /**
     * This is the prefix for the overflow error, unmasked once at class load.
     */
    private static final String overflowPrefix;
    static {
        String s = "";
        char[] data = s.toCharArray();
        int max = data.length;
        char[] working = data;
        for (int index=0; max > index; index++) {
            char[] chars = working;
            int pos = index;
            char ch = chars[pos];
            int mask;
            switch (index % 5) {

                case 0:
                    mask = 37;
                    break;

                case 1:
                    mask = 16;
                    break;

                case 2:
                    mask = 81;
                    break;

                case 3:
                    mask = 86;
                    break;

                default:
                    mask = 27;
                    break;

            }
            chars[pos] = (char)(ch ^ mask);
        }
        String tmp = new String(working).intern();
        overflowPrefix = tmp;
    }

}
