package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Reads and writes a named header element of a SOAP message (a SAAJ SOAPMessage, or its SOAPHeader), reached by
 * reflection since the SAAJ classes are the application's.
 */
public final class SoapHeaderHelper {

    private SoapHeaderHelper() {
    }

    /** The text of the message's header element with this local name, or null when there is none. */
    public static String getHeaderValue(Object message, String name) throws Exception {
        Object header = findHeader(message, false);
        if (header == null) {
            return null;
        }
        Iterator<?> elements = (Iterator<?>) invoke(header, "examineAllHeaderElements");
        while (elements != null && elements.hasNext()) {
            Object element = elements.next();
            if (name.equals(invoke(element, "getLocalName"))) {
                return (String) invoke(element, "getValue");
            }
        }
        return null;
    }

    /** Adds a header element with this local name and text to the message (its header is created when missing). */
    public static void addHeader(Object message, String name, String value) throws Exception {
        Object header = findHeader(message, true);
        if (header == null) {
            return;
        }
        Object element = header.getClass().getMethod("addChildElement", String.class).invoke(header, name);
        element.getClass().getMethod("addTextNode", String.class).invoke(element, value);
    }

    private static Object findHeader(Object message, boolean create) throws Exception {
        if (hasMethod(message, "examineAllHeaderElements")) {
            return message;
        }
        Object part = hasMethod(message, "getSOAPPart") ? invoke(message, "getSOAPPart") : message;
        Object envelope = hasMethod(part, "getEnvelope") ? invoke(part, "getEnvelope") : part;
        if (!hasMethod(envelope, "getHeader")) {
            return null;
        }
        Object header = invoke(envelope, "getHeader");
        if (header == null && create) {
            header = invoke(envelope, "addHeader");
        }
        return header;
    }

    private static boolean hasMethod(Object target, String name) {
        try {
            target.getClass().getMethod(name);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static Object invoke(Object target, String name) throws Exception {
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
