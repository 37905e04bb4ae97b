/*
 * Assigns every fast interceptor an int id from one number line: the ordinals of the enum
 * constants come first, starting at zero, and a block of extra ids starts right after the last
 * constant and counts up by one. Because FIRST_EXTRA_ID is the number of constants, the two ranges
 * never overlap and no id is skipped. Every id therefore depends on the count and order of the
 * constants, not on their names. The getters expose the package-private extra ids to code outside
 * this package.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/**
 * The ids of the fast interceptors. An interceptor returns its id from getInterceptorId(): the ordinal of its
 * constant here, or one of the ids above the constants for the interceptors that have no constant.
 * Loaded from the boot class path, beside the dispatcher.
 */
public class FastInterceptorClassRegistry {

    /**
     * An id is the constant's position in this list, so inserting, removing or reordering a
     * constant changes the ids of every later constant and of all the extra ids; appending at the
     * end shifts only the extra ids. Renaming a constant keeps its id but breaks code that refers
     * to it by name.
     */
    public enum Id {
        ActionInvocationInterceptor,
        Akka210RemoteActorIncomingCorrelationInterceptor,
        Akka210RemoteProtocolTransactionDecorator,
        Akka220RemoteActorIncomingCorrelationInterceptor,
        Akka220RemoteProtocolTransactionDecorator,
        AkkaConsumerInterceptor,
        AkkaExitPointInterceptor,
        AkkaLocalActorConsumerInterceptor,
        AkkaMarkerInterceptor,
        AkkaMessageDeserializerInterceptor,
        AnnotatedControllerInterceptor,
        ApacheHTTP4TransactionDecorator,
        ApacheHTTPTransactionDecorator,
        ApacheHttpNioInterceptor,
        AsyncHandOffExecutionInterceptor,
        AxisHTTPCorrelationInterceptor,
        AxisServiceInterceptor,
        BeanResolveInterceptor,
        BindingUnmarshalInterceptor,
        BoundHotspotInterceptor,
        CQLErrorInterceptor,
        CQLRemotingIncomingCorrelationInterceptor,
        CQLRemotingMessageMarkerInterceptor,
        CQLRemotingOutgoingCorrelationInterceptor,
        CQLRemotingResponseExitInterceptor,
        CQLRemotingTransactionContinuationInterceptor,
        CassandraBatchMutateExitPointInterceptor,
        CassandraGetCountExitPointInterceptor,
        CassandraGetExitPointInterceptor,
        CassandraGetIndexedSlicesExitPointInterceptor,
        CassandraGetRangeSlicesExitPointInterceptor,
        CassandraGetSliceExitPointInterceptor,
        CassandraInsertExitPointInterceptor,
        CassandraMultigetCountExitPointInterceptor,
        CassandraMultigetSliceExitPointInterceptor,
        CassandraRemoveExitPointInterceptor,
        CassandraSetKeyspaceInterceptor,
        CastorClassDescriptorResolverInterceptor,
        ClassInstanceCreationInterceptor,
        CommonsLog4jLoggerExceptionInterceptor,
        CompletionListenerInterceptor,
        CustomCorrelationIncomingInterceptor,
        CustomReceiverInterceptor,
        CustomXMLExitInterceptor,
        DBCamIntegrationPreparedStatementInterceptor,
        DBCamIntegrationStatementInterceptor,
        Datastax1ExitPointInterceptor,
        DatastaxExitPointInterceptor,
        DebugInterceptor,
        DispatcherServletInterceptor,
        DocumentParseInterceptor,
        EUMGrailsAttributeBindInterceptor,
        EUMJspServiceMarker,
        EUMVelocityAttributeBindInterceptor,
        ForkingThreadInstanceTrackerInterceptor,
        ForkingThreadRunTrackerInterceptor,
        GenericTransactionMethodSplitter,
        GlassfishLifecycleEventInterceptor,
        GlueHTTPCorrelationInterceptor,
        GlueJavaToSOAPCallInterceptor,
        HTTPResponseTimeInterceptor,
        HotspotInterceptor,
        InitialContextInterceptor,
        JAXWSRIServiceInterceptor,
        JaxRsInterceptorOne,
        JaxRsInterceptorTwo,
        JBossJRMPServerCorrelationInterceptor,
        JBossRemoting3ServerCorrelationInterceptor,
        JBossRemotingServerCorrelationInterceptor,
        JBossWSEntryInterceptor,
        JBossWSServiceInterceptor,
        JDBCConnectionRollbackInteceptor,
        JDBCGetConnectionInteceptor,
        JDBCIdentificationInterceptor,
        JDBCPreparedStatementBindInterceptor,
        JDBCPreparedStatementInterceptor,
        JDBCResultSetCloseInterceptor,
        JDBCResultSetInterceptor,
        JDBCStatementInterceptor,
        JDBCUpdateBatchInteceptor,
        JMSEntryMarkerInterceptor,
        JRMPExitPointInterceptor,
        JRubyHttpCorrelationInterceptor,
        JRubyNetHttpExitInterceptor,
        JSONBindingInterceptor,
        JdbcPreparedStatementIdInterceptor,
        JdbcStatementIdInterceptor,
        LocalPOJOEntryPointInterceptor,
        Log4j2LoggerExceptionInterceptor,
        Log4j2LoggerMessageInterceptor,
        Log4jAppenderInterceptor,
        Log4jLoggerExceptionInterceptor,
        Log4jLoggerMessageInterceptor,
        LogbackAppenderInterceptor,
        MessageListenerInterceptor,
        MongoDBCommandFailedListenerInterceptor,
        MongoDBCommandStartListenerInterceptor,
        MongoDBCommandSucceededListenerInterceptor,
        MongoDBFindInterceptor,
        MongoDBLastDitchCleanupInterceptor,
        Mule34HTTPServerCorrelationInterceptor,
        MuleHTTPServerCorrelationInterceptor,
        NamingManagerInterceptor,
        NingAsyncHttpExitInterceptor,
        Oc4JHTTPCorrelationInterceptor,
        OkHttpResponseTimeInterceptor,
        OkHttpTransactionDecorator,
        OracleOSBHTTPResponseTimeInterceptor,
        POJOEntryPointInterceptor,
        PauseClockInterceptor,
        PlayEntryPointInterceptor,
        PlayForJavaHttpErrorCodeInterceptor,
        PlayFrameworkEntryPointInterceptor,
        RabbitMqClientCorrelationInterceptor,
        RabbitMqConsumerInterceptor,
        RabbitMqExitPointInterceptor,
        RibbonHttpExitInterceptor,
        SLF4JLoggerExceptionInterceptor,
        SNSExitInterceptor,
        SOAPIncomingInterceptor,
        SOAPOutgoingInterceptor,
        SQSEntryPoint,
        SQSExitPointInterceptor,
        SQSRequestSingularityMessageAttributeInterceptor,
        SQSSendMessageBatchExitInterceptor,
        SelfServiceSocketBindInterceptor,
        SelfServiceSocketListenerInterceptor,
        ServleRequestInterceptor,
        ServletInterceptor,
        ShutdownInterceptor,
        SprayEntryPointInterceptor,
        SprayExitPointInterceptor,
        SpringAmqpConsumerInterceptor,
        SpringControllerInterceptor,
        SpringIntegrationMessageChannelExitInterceptor,
        SpringIntegrationMessageHandlerEntryInterceptor,
        SpringIntegrationReceiveEntryInterceptor,
        SpringRESTClientInterceptor,
        SpringRMIClientCorrelationInterceptor,
        SpringRMIEntryPointInterceptor,
        SpringWSInterceptor,
        SpringWSInterceptorPost2dot0,
        Struts2ResultInterceptor,
        StrutsActionProxyInterceptor,
        SynapseCallbackExecutionInterceptor,
        SynapseCallbackIdentificationInterceptor,
        SynapseContextCloneInterceptor,
        SynapseHttpCorrelationInterceptor,
        SynapseHttpDecorator,
        SynapseHttpNioDecorator,
        SynapseServerWorkerCorrelationInterceptor,
        SynapseWebServiceInterceptor,
        SynpaseHttpInterceptor,
        ThriftBinaryProtocolCorrelationReaderInterceptor,
        ThriftBinaryProtocolCorrelationWriterInterceptor,
        ThriftEntryPointInterceptor,
        ThriftExitPointInterceptor,
        ThriftMessageWriteBeginInterceptor,
        ThriftReadFieldBeginInterceptor,
        TibcoBWServletTransportDriverTransactionDecorator,
        TurboExitPointInterceptor,
        TurboPOJOIdentifier,
        WASIIOPServerCorrelationInterceptor,
        WASJAXRPCServiceInterceptor,
        WASJAXWSServiceInterceptor,
        WLSEJBInterceptor,
        WLSIIOPServerCorrelationInterceptor,
        WLSJAXRPCServiceInterceptor,
        WLSRMIClientCorrelationInterceptor,
        WebMethodsBrokerEntry,
        WebMethodsBrokerExit,
        WebMethodsHTTPClientInterceptor,
        WebMethodsServerCorrelationInterceptor,
        WebMethodsTransactionDecorator,
        WebSocketExitInterceptor,
        WebSocketOnCloseInterceptor,
        WebSocketOnOpenInterceptor,
        /**
         * The last constant; its ordinal is FIRST_EXTRA_ID minus one, so the first extra id
         * follows it directly.
         */
        XFireServiceInterceptor;
    }

    /**
     * Computed at class initialisation from values().length, so it is not a compile-time constant:
     * the ids below are read at run time instead of being copied into other compiled classes,
     * which keeps callers in step when the list changes, but none of them can serve as a case
     * label in a switch.
     */
    private static final int FIRST_EXTRA_ID = Id.values().length;

    /**
     * With N constants in Id, this first extra id is N, and the ids below count up from it to N +
     * 17 for NETWORK.
     */
    static final int TRANSACTION_MONITOR = FIRST_EXTRA_ID;
    static final int TRANSACTION_DETECTION = FIRST_EXTRA_ID + 1;
    static final int INFO_POINT = FIRST_EXTRA_ID + 2;
    static final int ASYNC_CUSTOM_EXIT = FIRST_EXTRA_ID + 3;
    static final int CUSTOM_EXIT_POINT = FIRST_EXTRA_ID + 4;
    static final int SERVLET_EXECUTION = FIRST_EXTRA_ID + 5;
    /**
     * From here on the extra ids are public and can be read directly; the six above are reached
     * only through the getters below.
     */
    public static final int ACTIVITY_MARKER = FIRST_EXTRA_ID + 6;
    public static final int ACTIVITY_PROCESSING_LOOP = FIRST_EXTRA_ID + 7;
    public static final int ACTIVITY_PRODUCER_IN_PROCESS_CORRELATION = FIRST_EXTRA_ID + 8;
    public static final int ACTIVITY_PRODUCER_MULTI_EXIT = FIRST_EXTRA_ID + 9;
    /** The object monitor's collection and instance capture interceptors. */
    public static final int COLLECTION_MONITOR = FIRST_EXTRA_ID + 10;
    /** The snapshot service's interceptor of the methods whose calls are always snapshotted. */
    public static final int SNAPSHOT_ENTRY = FIRST_EXTRA_ID + 11;
    /** The custom-activity producer, and the start and end of a multithreaded transaction (TM common). */
    public static final int ACTIVITY_PRODUCER_ENTRY = FIRST_EXTRA_ID + 12;
    /**
     * These two get their own ids, N + 13 and N + 14, distinct from ACTIVITY_PRODUCER_ENTRY at N +
     * 12.
     */
    public static final int MULTITHREADED_START = FIRST_EXTRA_ID + 13;
    public static final int MULTITHREADED_END = FIRST_EXTRA_ID + 14;
    /** The transaction monitor's own entry interceptor (TM TransactionInterceptor). */
    public static final int TRANSACTION_ENTRY = FIRST_EXTRA_ID + 15;
    /** The JDK HTTP clients' exit and correlation interceptors (TM http), which have no constant of their own. */
    public static final int HTTP_CLIENT = FIRST_EXTRA_ID + 16;
    /** The socket and channel read/write interceptors of network monitoring (TM network). */
    public static final int NETWORK = FIRST_EXTRA_ID + 17;

    /**
     * Returns N, the first extra id, with N the number of constants in Id.
     */
    public static int getTransactionMonitorInterceptorId() {
        return TRANSACTION_MONITOR;
    }

    /**
     * Returns N + 1.
     */
    public static int getTransactionDetectionInterceptorId() {
        return TRANSACTION_DETECTION;
    }

    /**
     * Returns N + 2.
     */
    public static int getInfoPointInterceptorId() {
        return INFO_POINT;
    }

    /**
     * Returns N + 3.
     */
    public static int getAsyncCustomExitInterceptorId() {
        return ASYNC_CUSTOM_EXIT;
    }

    /**
     * Returns CUSTOM_EXIT_POINT, which is N + 4.
     */
    public static int getId() {
        return CUSTOM_EXIT_POINT;
    }

    /**
     * Returns SERVLET_EXECUTION, N + 5; it looks nothing up and always gives the same value.
     */
    public static int findInterceptorId() {
        return SERVLET_EXECUTION;
    }
}
