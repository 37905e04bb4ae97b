/*
 * Routes named events carrying string data to annotated subscriber methods. register scans an
 * object's methods for Subscribe, requires exactly one parameter, picks a Handler that converts
 * the string data to that parameter type, and appends an Event to a concurrent queue keyed by the
 * subscription name or a name derived from the method. dispatch looks up that queue, fires each
 * active event with the raw data and removes inactive ones afterwards. Built-in handlers are fixed
 * at construction; custom handler classes named in annotations are instantiated once and shared
 * through a cache.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernelImpl;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class AnnotatedEventBus {
    private static final Logger LOG;

    public static final String METHOD_PREFIX;
    /**
     * Event name to its subscribers, in registration order; concurrent so registration and
     * dispatch may overlap.
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<Event>> queuesByName;
    /**
     * Built-in converters keyed by exact parameter type (String, Integer, int, Boolean, boolean);
     * read-only once the constructor finishes.
     */
    private final Map<Class, Handler> handlersByType;
    private final ConcurrentMap<Class<? extends Handler>, Handler> handlerCache;
    private static final String[] strings;

    public AnnotatedEventBus() {
        queuesByName = new ConcurrentHashMap<String, ConcurrentLinkedQueue<Event>>(256);

        // handler instances created from the classes named in Subscribe annotations
        handlerCache = new ConcurrentHashMap<Class<? extends Handler>, Handler>();

        HashMap<Class, Handler> tmpMap = new HashMap<Class, Handler>(5);
        tmpMap.put(String.class, new StringHandler());

        tmpMap.put(Integer.class, new NumberHandler());
        tmpMap.put(Integer.TYPE, new NumberHandler());

        tmpMap.put(Boolean.class, new BooleanHandler());
        tmpMap.put(Boolean.TYPE, new BooleanHandler());
        handlersByType = Collections.unmodifiableMap(tmpMap);
    }

    public void register(Object o) {
        Class<?> clazz = o.getClass();

        // The namespace passed to every Event for this object is the EventName value when present
        // and non-empty, otherwise the class's simple name.
        EventName ns = clazz.getAnnotation(EventName.class);
        String constantNamespace = null;
        if ((ns != null) && (!ns.value().equals(""))) {
            constantNamespace = ns.value();
        } else {
            constantNamespace = o.getClass().getSimpleName();
        }
        final Method[] allMethods;
        // look the method list up reflectively on the object's class
        Method[] mArr = null;
        try {
            // The method name comes from strings[20] and is invoked with no arguments on the
            // registered object's class; a result that is not a Method[] fails the cast and falls
            // into the generic catch.
            Method method = Class.class.getDeclaredMethod(strings[20]);
            method.setAccessible(true);
            mArr = (Method[]) method.invoke( o.getClass() );
        } catch (final NoSuchMethodException e) {
            LOG.info(strings[17]);
        } catch (final Exception e) {
            LOG.error(strings[16], e);
        } finally {
            if (mArr == null) {
                // fall back to the public methods if the reflective lookup failed
                mArr = clazz.getMethods();
            }
            // Assigned in finally so allMethods is set on every normal path, even after a caught
            // lookup failure.
            allMethods = mArr;
        }

        for (Method method : allMethods) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe == null) {
                //method isn't annotated as a subscriber, so skip
                continue;
            }

            Class<?>[] parameterTypes = method.getParameterTypes();
            // A bad signature aborts registration with a RuntimeException; subscribers from this
            // object already queued earlier in the loop stay registered.
            if (parameterTypes.length != 1) {
                throw new RuntimeException(strings[12] + method + strings[10] + clazz + strings[11] + parameterTypes.length + strings[14]);
            }
            Class<?> eventData = parameterTypes[0];
            Handler handler = findHandler(eventData, subscribe.handler());
            // Null when the parameter type has no built-in handler and no custom class was named,
            // or when creating the custom handler failed.
            if (handler == null) {
                throw new RuntimeException(strings[18] + eventData + strings[19] + method + strings[10] + clazz);
            }

            String eventName = subscribe.name().trim();
            if (eventName.length() == 0) {
                eventName = eventNameFor(method, clazz);
            }

            String interceptorGroup = subscribe.group().trim();

            // Active state is tracked per Event, which dispatch checks before each fire.
            Event event = new Event(method, handler, o, interceptorGroup, constantNamespace, null);
            // putIfAbsent keeps a queue another thread may have created in the meantime, and get
            // then returns whichever queue won, so no subscriber is lost.
            if (!queuesByName.containsKey(eventName)) {
                queuesByName.putIfAbsent(eventName, new ConcurrentLinkedQueue<Event>());
            }
            queuesByName.get(eventName).add(event);
            LOG.info(strings[21] + eventName + strings[15] + method + strings[13] + clazz + " " + queuesByName.get(eventName).size());
        }
    }

    private String eventNameFor(Method m, Class<?> clazz) {
        // A derived name requires the method name to start with METHOD_PREFIX; otherwise
        // registration fails with a RuntimeException.
        if (!m.getName().startsWith(METHOD_PREFIX)) {
            throw new RuntimeException(strings[26] + m + strings[10] + clazz + strings[24] + strings[25]);
        }
        StringBuilder sb = new StringBuilder();
        char[] charArray = m.getName().toCharArray();
        // Lowercase characters after the prefix are copied as-is; any other character is
        // lowercased and, unless it comes first, preceded by '-'. For example "UserLoggedIn"
        // becomes "user-logged-in" and "Step2" becomes "step-2".
        for (int i = METHOD_PREFIX.length(); i < charArray.length; i++) {
            char c = charArray[i];
            if (!Character.isLowerCase(c)) {
                if (i > METHOD_PREFIX.length()) {
                    sb.append('-'); //separate subsequent words with a -
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        // outside debug mode, warn that the event name was derived from the method name
        if(!AgentKernelImpl.debugMode){
        	String msg = strings[27] + m + strings[23] + clazz + strings[22];
        	// The RuntimeException is created only to attach a stack trace to the warning; it is
        	// not thrown.
        	LOG.warn(msg, new RuntimeException(msg));
        }
        return sb.toString();
    }

    private Handler findHandler(Class<?> eventData, Class<? extends Handler> handlerClass) {
        // Handler.class acts as the "no custom handler" marker: the built-in table is looked up by
        // exact parameter type, with no subtype matching.
        if (handlerClass == Handler.class) {
            return handlersByType.get(eventData);
        }
        Handler h = handlerCache.get(handlerClass);
        if (h != null) {
            return h;
        }
        try {
            // Needs an accessible no-arg constructor; on failure the trace is printed and the
            // cache lookup below returns null.
            h = handlerClass.newInstance();
            // When two threads race, putIfAbsent keeps the first instance, and get returns that
            // shared one instead of the local copy.
            handlerCache.putIfAbsent(handlerClass, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handlerCache.get(handlerClass);
    }

    public boolean dispatch(String eventName, String data) {


        LOG.info(strings[2] + eventName + strings[7] + data);
        // True only if at least one active event fired without throwing; an unknown name or
        // all-inactive subscribers give false.
        boolean didDispatch = false;
        List<Event> failedEvents = null;
        ConcurrentLinkedQueue<Event> eventQ = queuesByName.get(eventName);
        if (eventQ != null) {
            for (Event event : eventQ) {
                try {
                    if (event.isActive()) {
                        // An exception from fire is logged below and leaves that event queued;
                        // only inactive events are removed.
                        event.fire(data);
                        LOG.info(strings[4] + eventName + "" + data + strings[0] + event.getTargetName());
                        didDispatch = true;
                    } else {
                        LOG.info(strings[6] + eventName + strings[3]);
                        if (failedEvents == null) {
                            failedEvents = new ArrayList<Event>();
                        }
                        failedEvents.add(event);
                    }
                } catch (Exception e) {
                    LOG.error(strings[1] + eventName + strings[9] + Event.describe(event), e);
                }
            }
        } else {
            LOG.debug(strings[8] + eventName + strings[5]);
        }

        // Inactive events are collected during iteration and removed only after the loop finishes.
        if (failedEvents != null) {
            for (Event event : failedEvents) {
                eventQ.remove(event);
            }
        }
        return didDispatch;
    }

    static {
        // Runs at class initialization, so METHOD_PREFIX, LOG and strings exist before any
        // instance registers or dispatches.
        METHOD_PREFIX = xorDecode(toXorChars(""));
        LOG = Logger.getLogger(xorDecode(toXorChars("")));

        strings = new String[28];
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        strings[7] = xorDecode(toXorChars(""));
        strings[8] = xorDecode(toXorChars(""));
        strings[9] = xorDecode(toXorChars(""));
        strings[10] = xorDecode(toXorChars(""));
        strings[11] = xorDecode(toXorChars(""));
        strings[12] = xorDecode(toXorChars(""));

        strings[13] = xorDecode(toXorChars(""));
        strings[14] = xorDecode(toXorChars(""));
        strings[15] = xorDecode(toXorChars(""));
        strings[16] = xorDecode(toXorChars(""));
        strings[17] = xorDecode(toXorChars(""));
        strings[18] = xorDecode(toXorChars(""));
        strings[19] = xorDecode(toXorChars(""));

        strings[20] = xorDecode(toXorChars(""));
        strings[21] = xorDecode(toXorChars(""));
        strings[22] = xorDecode(toXorChars(""));
        strings[23] = xorDecode(toXorChars(""));
        strings[24] = xorDecode(toXorChars(""));

        strings[25] = xorDecode(toXorChars(""));
        strings[26] = xorDecode(toXorChars(""));
        strings[27] = xorDecode(toXorChars(""));

    }

    /**
     * A single-character literal first has its character XORed with 0x6f; longer literals pass
     * through unchanged.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ 0x6f);
        return chars;
    }
    /**
     * XORs each character in place with a key chosen by position modulo 5 from 88, 26, 51, 106,
     * 111; position 3 uses 106, and position 8 also uses 106 since 8 % 5 = 3.
     */
    private static String xorDecode(char[] value) {
        for (int strLen = value.length, i = 0; i < strLen; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 111;
                    break;
            }
            value[i] = (char)(value[i] ^ key);
        }
        return new String(value).intern();
    }

}
