/*
 * Caches one managed statistics object per pair of key strings in a static map shared by every
 * registry instance. On a miss, getManagedObject builds the class name from a fixed prefix plus
 * the requested type name, creates an instance reflectively, stores it under the key and logs the
 * creation. Later calls with the same pair return the cached object whatever type name they pass.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ManagedObjectRegistry {
    private static final String loggerName;
    private static final Logger log;
    /**
     * A static ConcurrentHashMap, so every registry instance and every caller of getManagedObjects
     * see the same entries.
     */
    private static Map<ManagedObjectKey, AManagedObject> managedObjects;
    private static final String[] strings;

    /**
     * The first argument only chooses the class to create; the second and third form the key. Any
     * Throwable, such as a missing class, a failed cast or no usable no-argument constructor, is
     * logged and null is returned. Nothing is cached in that case, so a later call tries again.
     */
    public AManagedObject getManagedObject(String string, String string2, String string3) {
        ManagedObjectKey managedObjectKey;
        try {
            managedObjectKey = new ManagedObjectKey(string2, string3);
            AManagedObject aManagedObject = managedObjects.get(managedObjectKey);
            if (aManagedObject == null) {
                // Class.newInstance needs an accessible no-argument constructor, and the cast
                // needs the class to extend AManagedObject.
                aManagedObject = (AManagedObject)Class.forName(loggerName + string).newInstance();
                managedObjects.put(managedObjectKey, aManagedObject);
                log.info(strings[1] + string + strings[0] + string2 + strings[2] + string3);
            }
            return aManagedObject;
        }
        catch (Throwable throwable) {
            log.error(strings[3], throwable);
            return null;
        }
    }

    /**
     * Returns the live shared map itself, so callers see later additions.
     */
    public static Map<ManagedObjectKey, AManagedObject> getManagedObjects() {
        return managedObjects;
    }

    // First step of the string decoding: XORs a single-character string with a fixed key.
    private static char[] toCharArray(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            int n = 0;
            cArray[n] = (char)(cArray[n] ^ 0x7D);
        }
        return cArray;
    }

    // Second step of the string decoding: XORs each character with a five-value rotating key.
    private static String decodeString(char[] cArray) {
        char[] cArray2 = cArray;
        int n = cArray2.length;
        int n2 = 0;
        while (n2 < n) {
            char[] cArray3 = cArray2;
            int n3 = n2;
            cArray3[n3] = (char)(cArray3[n3] ^ (n2 % 5 == 0 ? 23 : (n2 % 5 == 1 ? 55 : (n2 % 5 == 2 ? 110 : (n2 % 5 == 3 ? 6 : 125)))));
            ++n2;
        }
        return new String(cArray2).intern();
    }

    static {
        String[] stringArray = new String[4];
        int n = 0;
        stringArray[n] = ManagedObjectRegistry.decodeString(ManagedObjectRegistry.toCharArray(""));
        stringArray[1] = ManagedObjectRegistry.decodeString(ManagedObjectRegistry.toCharArray(""));
        stringArray[2] = ManagedObjectRegistry.decodeString(ManagedObjectRegistry.toCharArray(""));
        stringArray[3] = ManagedObjectRegistry.decodeString(ManagedObjectRegistry.toCharArray(""));
        strings = stringArray;
        loggerName = ManagedObjectRegistry.decodeString(ManagedObjectRegistry.toCharArray(""));
        log = Logger.getLogger(ManagedObjectRegistry.decodeString(ManagedObjectRegistry.toCharArray("")));
        // The map is created last in the static block, after the texts and logger it depends on.
        managedObjects = new ConcurrentHashMap<ManagedObjectKey, AManagedObject>();
    }
}
