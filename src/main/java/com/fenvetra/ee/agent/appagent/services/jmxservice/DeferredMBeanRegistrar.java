package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

class DeferredMBeanRegistrar implements Task {

    private static final String[] encodedStrings = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
    };

    private final long startTime = System.currentTimeMillis();
    private final long delayMillis = JmxServiceConfig.registrationDelaySeconds * 1000L;

    /** Indicates whether the delay has elapsed after which we can register things.
     *  Once it's set it won't be cleared. */
    private volatile boolean delayElapsed;

    /**
     * MBeans we have delayed registration for, as (object, name) pairs.
     */
    private List<PendingRegistration> pendingRegistrations;

    /** Set when we've scheduled a task to flush our pending registrations. */
    private ScheduledTask flushTask;

    /**
     * Maps domain names to target MBeanServer that we want to register
     * MBeans into.
     */
    private Map<String, MBeanServer> serversByDomain;

    /** All MBeanServers we know about. */
    private MBeanServer[] servers;

    /**
     * The Logger
     */
    public static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    static private char[] toXorChars(String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'm';
        }
        return chars;
    }

    /**
     * Defer registration of an MBean if we are still inside the deferral period.
     * If we're past the deferral period, we just register immediately.
     */
    public synchronized void registerMBean(Object mbean, ObjectName name) {
        if (!isDelayExpired()) {
            queueRegistration(mbean, name);
            if (!logger.isDebugEnabled()) {
                return;
            }
            logger.debug(String.format(encodedStrings[2], mbean, name));
        } else {
            try {
                MBeanServer server = findServerForDomain(name);
                if (server != null) {
                    server.registerMBean(mbean, name);
                    logger.info(String.format(encodedStrings[1], mbean, name));
                } else {
                    logger.warn(String.format(encodedStrings[0], name));
                }
            } catch (Exception e) {
                logger.error(String.format(encodedStrings[3], e, name));
            }
        }
    }

    /**
     * @param name
     * @return MBeanServer we would like this to be registered in, or null if none.
     */
    private synchronized MBeanServer findServerForDomain(ObjectName name) {
        if (serversByDomain == null) {
            serversByDomain = new HashMap<String, MBeanServer>();
        }

        String domain = name.getDomain();
        MBeanServer server = serversByDomain.get(domain);
        if (server == null) {
            MBeanServer[] allServers = getServers();
            if (allServers != null) {
                for (MBeanServer mbs : allServers) {
                    String defDom = mbs.getDefaultDomain();
                    if (domain.equals(defDom)) {
                        server = mbs;
                        break;
                    }
                }

                if (server == null && servers.length > 0) {
                    server = servers[0];
                }
            }
            if (server != null) {
                serversByDomain.put(domain, server);
            }
        }
        return server;
    }

    @SuppressWarnings("unchecked")
    MBeanServer[] getServers() {
        if (servers == null) {
            List<MBeanServer> allServers = MBeanServerFactory.findMBeanServer(null);
            if (allServers == null || allServers.isEmpty()) {
                allServers = Collections.singletonList(ManagementFactory.getPlatformMBeanServer());
            }
            if (allServers != null && allServers.size() > 0) {
                servers = allServers.toArray(new MBeanServer[allServers.size()]);
            }
        }
        return servers;
    }

    /**
     * See whether we have passed the delay interval.  Once we get past it we can start
     * registering things.
     */
    private synchronized boolean isDelayExpired() {
        if (!delayElapsed) {
            delayElapsed = System.currentTimeMillis() >= startTime + delayMillis;
        }
        return delayElapsed;
    }

    /**
     * @return milliseconds remaining in the deferred registration window, or
     * a negative value if the window has expired.
     */
    private long remainingDelay() {
        return (startTime + delayMillis) - System.currentTimeMillis();
    }

    private synchronized void queueRegistration(Object mbean, ObjectName name) {
        if (pendingRegistrations == null) {
            pendingRegistrations = new ArrayList<PendingRegistration>();
        }
        pendingRegistrations.add(new PendingRegistration(this, mbean, name));
        if (flushTask == null) {
            long remains = remainingDelay();
            if (remains > 0) {
                scheduleFlush(remains);
            } else {
                flushPending();
            }
        }
    }

    private void scheduleFlush(long remains) {
        flushTask = AgentConfiguration.getScheduler().schedule(this, remains, AgentTimeUnit.MILLISECONDS);
    }

    public synchronized void run() {
        flushTask = null;
        flushPending();
    }

    private synchronized void flushPending() {
        if (pendingRegistrations != null) {
            if (isDelayExpired()) {
                List<PendingRegistration> tmp = pendingRegistrations;
                pendingRegistrations = null;
                for (PendingRegistration p : tmp) {
                    p.register();
                }
            } else {
                // reschedule
                scheduleFlush(5L);
            }
        }
    }
    static private String decodeString(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
            c[i] = (char) ((char) c[i] ^ (i % 5 == 0 ? '\u001d' : (i % 5 == 1 ? 'e' : (i % 5 == 2 ? 'I' : (i % 5 == 3 ? '!' : 'm')))));
        }
        return new String(c).intern();
    }
}
