/*
 * Logs each method event reported through the InstrumentationListener callback and forwards it to
 * the hotspot service. recordMethod formats the path, method name, descriptor and stack depth with
 * a format string built once when the class loads. It writes that text through the manager's
 * shared logger and then passes the path, name and depth to HotspotService.onMethodEntry.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

class HotspotEventListener
    implements InstrumentationListener
{
    private final HotspotService snapshotService;
	private static final String logFormat;

    // Decodes the obfuscated literal with a rotating XOR key
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            int key;
            // The key cycles every five characters, so index 7 uses the case-2 key because 7 % 5 =
            // 2, and index 5 wraps back to the case-0 key.
            switch (index % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Runs once at class load, so every recordMethod call reuses the same interned format
        // instead of rebuilding it.
        logFormat = new String(chars).intern();
    }

    public HotspotEventListener(HotspotService hotspotService) {
        this.snapshotService = hotspotService;
    }

    public void recordMethod(InterceptorBinding interceptor, String path, MethodDescriptor mi, int stackDepth) {
        String format = logFormat;
        // The arguments go in the order path, name, descriptor and boxed depth, so the format's
        // placeholders consume them in that order. String.format ignores surplus arguments but
        // throws if the format asks for more than four.
        HotspotSnapshotManager.getLogger().info(String.format(format, new Object[] { path, mi.getName(), mi.getDescriptor(), Integer.valueOf(stackDepth) }));
        // Logging comes first, so an exception from String.format means onMethodEntry is never
        // reached for that event.
        this.snapshotService.onMethodEntry(path, mi.getName(), stackDepth);
    }
}
