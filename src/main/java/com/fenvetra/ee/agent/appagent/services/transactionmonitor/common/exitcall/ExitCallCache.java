/*
 * Holds the exit-call cache, a BoundedCacheMap sized by the monitor's maximum number of discovered
 * backends and exposed through the ActiveRequestMap interface. Construction also registers a
 * CacheListener on the monitor that wraps the same map, so the monitor's observer notifications
 * reach this cache from then on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;

/**
 * {@link ExitCall} cache.
 *
 */
public class ExitCallCache {
    private final ActiveRequestMap<String, String[]> cache;

    private static final String[] STRINGS;

    static {
        String[] strings = new String[2];
        // Decodes the cache's two encoded name strings.
        char[] chars = "".toCharArray();
        // Each character is XORed with a key chosen by its position modulo 5. The second loop
        // below repeats the same key cycle for strings[1].
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        strings[0] = new String(chars).intern();
        char[] chars2 = "".toCharArray();
        for (int index = 0; index < chars2.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars2[index] = (char) (chars2[index] ^ key);
        }
        strings[1] = new String(chars2).intern();
        STRINGS = strings;
    }

    public ExitCallCache(TransactionMonitor agentContext) {
        // Capacity comes from getMaxDiscoveredBackends, and the monitor is passed to the map
        // together with both STRINGS values.
        int size = agentContext.getMaxDiscoveredBackends();
        BoundedCacheMap<String, String[]> cacheMap = new BoundedCacheMap<String, String[]>(size,
                STRINGS[0], STRINGS[1], agentContext);
        // The listener wraps the same map instance that getCache returns, so both act on one
        // shared cache.
        agentContext.registerObserver(new CacheListener(cacheMap));
        cache = cacheMap;
    }

    public ActiveRequestMap<String, String[]> getCache() {
        return cache;
    }
}
