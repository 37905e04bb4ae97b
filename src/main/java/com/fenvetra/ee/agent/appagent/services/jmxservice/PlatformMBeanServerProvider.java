/*
 * Supplies the Java platform MBeanServer from ManagementFactory, logging the result at debug level
 * and returning null if the lookup throws. A separate private routine walks every server known to
 * MBeanServerFactory and picks the first one whose query for a fixed ObjectName pattern matches
 * anything. Both routines take their log text and that name from a string table decoded at class
 * load.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Provides the Java platform MBeanServer.
 */
@Deprecated
public class PlatformMBeanServerProvider {
    private static final String[] encodedStrings = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
    };
    private static Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    public PlatformMBeanServerProvider() {
        super();
    }

    /**
     * Returns the platform MBean server.
     */
    public MBeanServer getMBeanServer() {
        // Looks the server up again on every call instead of caching it.
        return this.getPlatformMBeanServer();
    }

    /**
     * Get hold of the Java platform MBeanServer instance, or null if that fails.
     */
    private MBeanServer getPlatformMBeanServer() {
        MBeanServer result = null;
        try {
            // ManagementFactory creates the platform server on the first call and returns that
            // same instance afterward.
            result = ManagementFactory.getPlatformMBeanServer();
            logger.debug(encodedStrings[7] + result);
        } catch (Exception e) {
            logger.debug(encodedStrings[6] + e.getMessage());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private MBeanServer findMBeanServer() {
        MBeanServer result = null;
        try {
            //get a list of all mbean servers
            List<MBeanServer> mbeanServers = (List<MBeanServer>) MBeanServerFactory.findMBeanServer(null);
            // A malformed name throws here, and the catch below turns that into a null result.
            ObjectName platform = new ObjectName(encodedStrings[5]);
            logger.debug(encodedStrings[1] + mbeanServers);

            //look for a server holding MBeans that match the name
            for (MBeanServer jmxServer : mbeanServers) {
                // A null query expression filters by the name pattern only; the first server in
                // list order with any match wins.
                Set<ObjectInstance> matches = jmxServer.queryMBeans(platform, null);
                if (matches.size() > 0) {
                    logger.info(encodedStrings[0]
                            + jmxServer + encodedStrings[4] + matches);
                    result = jmxServer;
                    break;
                }
            }
            // Reached when no server matched, and the method then returns null.
            if (result == null) {
                logger.info(encodedStrings[3]);
            }
        } catch (Exception e) {
            logger.debug(encodedStrings[2]
                    + e.getMessage());
        }
        return result;
    }

    /**
     * A one-character string gets an extra XOR with a space; any other length is returned
     * unchanged.
     */
    static private char[] toXorChars(String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= ' ';
        }
        return chars;
    }

    /**
     * Applies a five-character repeating XOR key chosen by index modulo 5, then interns the
     * result.
     */
    static private String decodeString(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
            c[i] = (char) ((char) c[i] ^ (i % 5 == 0 ? 's' : (i % 5 == 1 ? 'L' : (i % 5 == 2 ? '\n' : (i % 5 == 3 ? '0' : ' ')))));
        }
        return new String(c).intern();
    }

}
