/*
 * String keys in alphabetical order, each equal to its own field name, so the text compared or
 * sent is exactly what appears here. Most kinds come as a *_TYPE and *_MAPPING pair. As
 * compile-time constants they are inlined into the classes that use them, so changing a value also
 * means recompiling those classes.
 */
package com.fenvetra.ee.controller;

/**
 * Names the controller gives to exit call types and to the property mappings of their backends.
 */
public final class ControllerConstants {

    public static final String CACHE_MAPPING = "CACHE_MAPPING";
    public static final String CACHE_TYPE = "CACHE_TYPE";
    public static final String DETAIL_MAPPING = "DETAIL_MAPPING";
    public static final String DETAIL_TYPE = "DETAIL_TYPE";
    /**
     * HTTP_BACKEND_TYPE has no mapping of its own, unlike HTTP_TYPE and HTTP_CLIENT_TYPE, which
     * each have one.
     */
    public static final String HTTP_BACKEND_TYPE = "HTTP_BACKEND_TYPE";
    public static final String HTTP_CLIENT_MAPPING = "HTTP_CLIENT_MAPPING";
    public static final String HTTP_CLIENT_TYPE = "HTTP_CLIENT_TYPE";
    public static final String HTTP_MAPPING = "HTTP_MAPPING";
    public static final String HTTP_TYPE = "HTTP_TYPE";
    /**
     * JDBC_EXIT_TYPE, like JMS_EXIT_TYPE and LEGACY_JMS_EXIT_TYPE, is a type key with no matching
     * *_MAPPING constant.
     */
    public static final String JDBC_EXIT_TYPE = "JDBC_EXIT_TYPE";
    public static final String JDBC_MAPPING = "JDBC_MAPPING";
    public static final String JDBC_TYPE = "JDBC_TYPE";
    /**
     * JMS has destination, queue and topic pairs besides the general JMS_TYPE and JMS_MAPPING.
     */
    public static final String JMS_DESTINATION_MAPPING = "JMS_DESTINATION_MAPPING";
    public static final String JMS_DESTINATION_TYPE = "JMS_DESTINATION_TYPE";
    public static final String JMS_EXIT_TYPE = "JMS_EXIT_TYPE";
    public static final String JMS_MAPPING = "JMS_MAPPING";
    public static final String JMS_QUEUE_MAPPING = "JMS_QUEUE_MAPPING";
    public static final String JMS_QUEUE_TYPE = "JMS_QUEUE_TYPE";
    public static final String JMS_TOPIC_MAPPING = "JMS_TOPIC_MAPPING";
    public static final String JMS_TOPIC_TYPE = "JMS_TOPIC_TYPE";
    public static final String JMS_TYPE = "JMS_TYPE";
    public static final String LEGACY_JMS_EXIT_TYPE = "LEGACY_JMS_EXIT_TYPE";
    public static final String MAIL_MAPPING = "MAIL_MAPPING";
    public static final String MAIL_TYPE = "MAIL_TYPE";
    public static final String MESSAGING_MAPPING = "MESSAGING_MAPPING";
    public static final String MESSAGING_TYPE = "MESSAGING_TYPE";
    public static final String NORMALIZED_MAPPING = "NORMALIZED_MAPPING";
    public static final String NORMALIZED_TYPE = "NORMALIZED_TYPE";
    public static final String R = "R";
    public static final String REMOTING_TYPE = "REMOTING_TYPE";
    public static final String REQUEST_MAPPING = "REQUEST_MAPPING";
    public static final String REQUEST_TYPE = "REQUEST_TYPE";
    /**
     * RMI_KEY is the only *_KEY constant; it sits beside the RMI type and mapping pair.
     */
    public static final String RMI_KEY = "RMI_KEY";
    public static final String RMI_MAPPING = "RMI_MAPPING";
    public static final String RMI_TYPE = "RMI_TYPE";
    public static final String SOAP_MAPPING = "SOAP_MAPPING";
    public static final String SOAP_TYPE = "SOAP_TYPE";
    /**
     * THREAD_TYPE, TIMER_TYPE and UNMAPPED_TYPE, like REMOTING_TYPE, have no mapping constant.
     */
    public static final String THREAD_TYPE = "THREAD_TYPE";
    public static final String TIMER_TYPE = "TIMER_TYPE";
    public static final String UNMAPPED_TYPE = "UNMAPPED_TYPE";
    public static final String WEB_SERVICE_MAPPING = "WEB_SERVICE_MAPPING";
    public static final String WEB_SERVICE_TYPE = "WEB_SERVICE_TYPE";

    /**
     * Constants only; the private constructor blocks instances.
     */
    private ControllerConstants() {
    }
}
