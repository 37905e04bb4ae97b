/*
 * Expiring cache whose load fills a miss with the ProcessSnapshotContext that RequestInfoRegistry
 * returns for the key, and logs a warning each time. Capacity and time to live pass straight to
 * ExpiringCache.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.util.collections.ExpiringCache;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

class ProxyCache<K, V> extends ExpiringCache<K, V>
{
        private static final String STRING = decode("");

        public ProxyCache(EnvironmentInfo environmentInfo, long capacity, long timeToLiveMillis)
        {
            super(environmentInfo, capacity, timeToLiveMillis);
        }

        /**
         * Keys must be ComponentDescriptor instances, or the cast throws ClassCastException. The
         * result is returned through an unchecked cast, so V must accept a ProcessSnapshotContext.
         * A warning is logged on every load, with the key appended.
         */
        @Override
        public V load(K key){
            ProcessSnapshotContext r = RequestInfoRegistry.getOrCreateInfo((ComponentDescriptor) key);
            RequestInfoRegistry.logger.warn(STRING + key);
            return (V) r;
        }

        // Reverses the XOR masking applied to embedded string literals.
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 72;
                        break;
                    case 1:
                        key = 47;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 75;
                        break;
                    default:
                        key = 73;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
}
