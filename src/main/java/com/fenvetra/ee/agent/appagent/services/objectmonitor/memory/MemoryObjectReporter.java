/*
 * Receives objects reported through MemoryObjectListener and records them when the reporting class
 * and method match a registered threshold configuration. For a match, it binds that
 * configuration's cache settings to the object's class in the cache registry. It then invokes the
 * configured identifying method reflectively to name the object, and adds a CachedObjectInfo
 * tagged with the configuration id and the MEMORY data type to the memory service. Reports with no
 * matching configuration id are dropped without any record.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdConfig;
import com.fenvetra.ee.agent.util.reflect.ReflectionResult;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.MemoryObjectListener;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashMap;
import java.util.Map;

class MemoryObjectReporter implements MemoryObjectListener
{
    final MemoryStructureMonitor monitor;
    public MemoryObjectReporter(MemoryStructureMonitor monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public void reportCacheObject(Object object, String clz, String method) {
        // One-entry attribute map, sized for exactly that entry, attached to the record.
        Map<String, String> attrs = new HashMap<String, String>(1);
        attrs.put(strings[2], strings[1]);

        // A null id means no configuration covers this class and method, so nothing is recorded.
        Long configID = ThresholdConfig.findConfigId(clz, method);
        if (null != configID) {
            com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigEntry cacheConfig = ThresholdConfig.getEntry(configID.longValue());
            ObjectMonitorService.getMonitorController().getCacheRegistry().
                    bindConfiguration(cacheConfig.getCacheConfiguration(), object.getClass());

            // Calls the method named by the configuration's identifying name on the reported
            // object and uses its toString as the record name.
            Object identifier = ReflectionUtil.invokeMethod(object,
                    cacheConfig.getCacheConfiguration().getCacheObject().getIdentifyingName(), new ReflectionResult());
            String name = identifier != null ? identifier.toString() : null;

            // When the call yields null or an empty string, the object's simple class name is used
            // instead and a warning is logged.
            if (StringUtils.isEmpty(name)) {
                name = object.getClass().getSimpleName();
                MemoryStructureMonitor.getLogger().warn( strings[3] +
                        name + "");
            }

            // The same name serves as both name and display name.
            CachedObjectInfo info = new CachedObjectInfo(object,
                    name, name, strings[0], attrs,
                    configID, com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType.MEMORY);

            ObjectMonitorService.getMemoryService().addRecord(info);

        }
    }

    private static final String[] strings = {decodeChars("".toCharArray()),decodeChars("".toCharArray()),decodeChars("".toCharArray()),decodeChars("".toCharArray())
    };

    // Decodes an XOR-obfuscated string.
    private static String decodeChars(char[] xored) {
        // XORs each character with one of five keys chosen by i % 5 and interns the result.
        char[] newChars = new char[xored.length];
        for (int i = 0; i < newChars.length; i++) {
            newChars[i] = (char)(xored[i] ^ ((i % 5 == 0) ? 86 : (i % 5 == 1) ? 47 : (i % 5 == 2) ? 65 : (i % 5 == 3) ? 56 : 93));
        }

        String s = new String(newChars);
        s=s.intern();
        return s;
    }

}
