/*
 * Shares one SessionContext per thread among subclass handlers, which call lookup to get a
 * replacement object for a pojo and release to undo that binding later. readTarget, supplied by a
 * subclass, picks the object inside a holder. release passes that object to the context's reset,
 * which acts only when it is the context's primary instance. lookup hands the key to the context's
 * resolve. The context is created lazily from the class of the first object seen on a thread and
 * is reused for every later call on that thread, whatever class those objects have.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

abstract class AbstractSessionHandler implements PojoMatchTypeMap {

    /**
     * Debug messages, built once at class load by decodeString.
     */
    private static final String[] encodedStrings = new String[]{
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
            decodeString(charsOf("")),
    };

    private static final Logger logger = Logger.getLogger(decodeString(charsOf("")));

    /**
     * A ThreadLocal gives each thread its own context and with it its own attribute maps.
     */
    private final ThreadLocal<SessionContext> contexts = new ThreadLocal<SessionContext>();

    public void release(Object holder) throws Exception {
        int mode = AgentFlags.mode;
        // Subclasses decide where the target lives; a null target skips the reset and reaches only
        // the final debug message.
        Object pojo = readTarget(holder);
        if (pojo != null) {
            SessionContext context = sessionFor(pojo);
            logged:
            {
                if (context != null) {
                    // Clears something only if pojo is the context's primary instance; any other
                    // object is left untouched.
                    context.reset(pojo);
                    if (!logger.isDebugEnabled()) {
                        break logged;
                    }
                    logger.debug(encodedStrings[0]);
                    if (mode == 0) {
                        break logged;
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[2]);
                }
            }
            // With mode 0 a found target ends the call here, so the closing message is logged only
            // when no target was found or mode is non-zero.
            if (mode == 0) {
                return;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[3] + holder + encodedStrings[1]);
        }
    }

    protected Object lookup(Object originalPojo, String key) throws Exception {
        SessionContext context = sessionFor(originalPojo);
        // The key is passed on unchanged; the context decides whether the pojo gets the secondary
        // or the primary instance.
        if (context != null) {
            return context.resolve(originalPojo, key);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[4]);
        }
        return null;
    }

    // One context per thread, created from the class of the first pojo seen
    private SessionContext sessionFor(Object pojo) throws Exception {
        SessionContext session = contexts.get();
        // On a thread's first call the context reflects on this pojo's class, so that class must
        // have the fourteen-argument public constructor SessionContext asks for, or this throws.
        if (session == null) {
            session = new SessionContext(pojo.getClass());
            contexts.set(session);
        }
        return session;
    }

    private static char[] charsOf(String s) {
        char[] chars = s.toCharArray();
        // A one-character input gets an extra XOR before decodeString runs.
        if (chars.length == 1) {
            chars[0] ^= 13;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        // Decodes in place: each char is XORed with one of five keys chosen by index modulo 5, so
        // the array passed in is overwritten. The result is interned so equal strings share one
        // instance.
        for (int i = 0, j = chars.length; i < j; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? (char) 123 : (i % 5 == 1 ? (char) 63 : (i % 5 == 2 ? (char) 119 : (i % 5 == 3 ? (char) 111 : (char) 13)))));
        }
        return new String(chars).intern();
    }


}
