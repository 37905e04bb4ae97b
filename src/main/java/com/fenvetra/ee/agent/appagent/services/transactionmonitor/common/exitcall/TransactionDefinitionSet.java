/*
 * Builds the correlation headers that carry a transaction's identity and its chain of exit points
 * from one tier to the next, and parses them on the receiving tier. The buildHeader overloads
 * funnel into buildCorrelationHeader. For a backend transaction it builds a full header on the
 * first exit call and caches a base header and exit-point lists in the context's
 * TransactionNamingData; later calls reuse that cache and add only their per-call entries.
 * buildHeaderWithId and buildResponseHeader build id and response variants, and any
 * CorrelationException becomes the no-correlation header through handleError.
 * processIncomingHeader parses a received header, rejects or records cross-application calls, and
 * starts a backend transaction from the parsed exit points. Every header key is read by index from
 * encodedStrings, so writers and readers agree only through those indexes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallSupport;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IndexedMapParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNamingData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChainBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.CompatList;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class includes all the method that integrate auto bt and BT correlation features.
 */
@Deprecated
public class TransactionDefinitionSet {
    /** The log */
    private static final Logger log;

    /**
     * Added to the summed exit point weight before it is compared with the header limit.
     */
    public static final int callWeightLimit = 51;

    /**
     * Cached result of detectSelfServiceStatus, shared by every header built in this class. It
     * starts as UNDETERMINED and is detected again only while it stays UNDETERMINED, so a failed
     * lookup is retried on the next header while an ENABLED or DISABLED answer is kept.
     */
    private static TransactionCorrelator.SelfServiceStatus selfServiceState;

    /**
     * Strings decoded once during class initialization and afterwards read only by index: header
     * keys, header values, log message prefixes and format patterns. A given index names the same
     * header key in every builder and in the parsers, so writer and reader stay matched only while
     * indexes are neither reused nor reordered. This initializer runs before the static block, so
     * nothing called from it may use log, which is still unset here.
     */
    private static final String[] encodedStrings = {
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars(""))
    };

    static {
        // The logger is assigned here, after encodedStrings has been filled, and its name comes
        // from the same decoding as the table.
        log = Logger.getLogger(decodeString(toScrambledChars("")));
        selfServiceState = TransactionCorrelator.SelfServiceStatus.UNDETERMINED;
    }

    /**
     * Asks the configuration channel, reached through the agent kernel, whether self-service is
     * on. Any Throwable on that path is logged through the pattern at encodedStrings[4], and the
     * method then reports UNDETERMINED, which makes addNodeId call it again next time rather than
     * caching a guess.
     */
    private static final TransactionCorrelator.SelfServiceStatus detectSelfServiceStatus()
    {
        TransactionCorrelator.SelfServiceStatus status = TransactionCorrelator.SelfServiceStatus.UNDETERMINED;
        try {
            status = JavaAgent.getInstance()
                            .getKernel()
                            .getConfigManager()
                            .getIConfigChannel()
                            .isSelfService()
                            ? TransactionCorrelator.SelfServiceStatus.ENABLED
                            : TransactionCorrelator.SelfServiceStatus.DISABLED;
        } catch (Throwable t) {
            log.error(String.format(encodedStrings[4], t), t);
        }
        return status;
    }


    /**
     * Builds a header from a {@link TransactionRecord} using info from the transaction context.
     * @param ctx
     * @param record
     *            TransactionRecord for the exitcall
     * @return The correlation header string
     */
    public static String buildHeader(TransactionContext5 ctx, TransactionRecord record){
        // Uses the record's exit type, name and qualified flag, with the context's current exit
        // call count as call index. Traced through the overloads, isQualified() reaches
        // buildCorrelationHeader as its final boolean, globalCanditate, while globalCall and
        // hdResponse there are both false.
        return buildHeader(ctx, record.getExitPointType(), record.getName2(), record.isQualified());
    }

    /**
     * The correlation header of an exit call (a hand-off) of the transaction: built as for a record, from the exit
     * call's record or else the transaction's current one, and kept on the exit call as its correlation.
     * @param ctx the transaction making the call
     * @param exitCall the exit call
     * @return The correlation header string, or the no-correlation header when there is no record to build it from
     */
    public static String appendExitPoint(TransactionContext5 ctx, ExitCallContext2 exitCall) {
        // The exit call's own record takes precedence and the transaction's current record is the
        // fallback; a null exitCall also selects the context's record, so ctx must not be null in
        // that case.
        TransactionRecord record = exitCall != null && exitCall.getRecord() != null ? exitCall.getRecord() : ctx.getRecord();
        if (record == null) {
            // Without any record there is nothing to name the exit point, so the constant
            // no-correlation header is returned and nothing is stored on the exit call.
            return getNoCorrelationHeader();
        }
        String header = buildHeader(ctx, record);
        if (exitCall != null) {
            // Storing the header lets the exit call keep the exact string that was built for it;
            // when exitCall is null the header is only returned.
            exitCall.setCorrelationString(header);
        }
        return header;
    }

    /**
     * Builds a header using the call index of the transaction context.
     * @param ctx
     * @param exitPointType
     * @param firstName
     * @param hdResponse
     * @return The correlation header string
     */
    public static String buildHeader(TransactionContext5 ctx, TransactionExitPointType exitPointType, String firstName, boolean hdResponse) {

        // The call index is the number of exit calls the context has counted so far, so two
        // headers built before that count changes share a call key.
        return buildHeader(ctx,exitPointType, firstName, ctx.getExitCallCount(),hdResponse);
    }


    /**
     * @param ctx
     * @param exitPointType
     * @param firstName
     * @param callIndex
     * @param hdResponse
     * @return The correlation header string
     */
    public static String buildHeader(TransactionContext5 ctx, TransactionExitPointType exitPointType, String firstName, int callIndex, boolean hdResponse) {
        // Sets globalCall to false; the boolean named hdResponse here becomes includeCrossAppData
        // in the next overload.
        return buildHeader(ctx, exitPointType, firstName, callIndex, false, hdResponse);
    }

    /**
     * Sets globalCandidate to false and passes on to the overload that supplies the current
     * transaction monitor.
     */
    public static String buildHeader(TransactionContext5 ctx, TransactionExitPointType exitPointType, String firstName, int callIndex, boolean globalCall, boolean includeCrossAppData) {
        return buildHeader(ctx, exitPointType, firstName, callIndex, globalCall, false, includeCrossAppData);
    }

    /**
     * Variant with a separate last name; it sets globalCanditate to false and forwards to the
     * eight-argument form.
     */
    public static String buildHeader(TransactionContext5 ctx, TransactionExitPointType exitPointType, String firstName, String lastName, int callIndex, boolean globalCall, boolean includeCrossAppData){
        return buildHeader(ctx, exitPointType, firstName, lastName, callIndex, globalCall, false, includeCrossAppData);
    }

    /**
     * Maps arguments by position into buildCorrelationHeader: firstName becomes exitIdentifier,
     * lastName becomes exitComponentId, isEntryPoint becomes globalCall, globalCanditate becomes
     * hdResponse and includeCrossAppData becomes globalCanditate. The configuration channel and
     * component id come from TransactionMonitorService3, and a CorrelationException is turned into
     * the no-correlation header by handleError.
     */
    public static String buildHeader(TransactionContext5 context, TransactionExitPointType exitPointType, String firstName, String lastName, int callIndex, boolean isEntryPoint, boolean globalCanditate, boolean includeCrossAppData) {
        String header = null;

        try {
            header = buildCorrelationHeader(context,exitPointType,firstName,lastName,callIndex,isEntryPoint,globalCanditate,includeCrossAppData,TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel(),TransactionMonitorService3.getComponentIdString());
        } catch (CorrelationException e) {
            header = handleError(e, context);
        }

        return header;
    }

    public static String buildHeader(TransactionContext5 ctx, TransactionExitPointType exitPointType, String firstName, int callIndex, boolean globalCall, boolean globalCandidate, boolean includeCrossAppData) {
        return buildHeader(ctx, exitPointType, firstName, callIndex, globalCall, globalCandidate, includeCrossAppData, TransactionMonitorService3.getTransactionMonitor());
    }

    /**
     * The monitor is passed in here. The exit identifier is the config key derived from
     * exitPointType, firstName is used as the exit component id, and the component id string comes
     * from the monitor's configuration channel. globalCandidate lands in hdResponse and
     * includeCrossAppData lands in globalCanditate.
     */
    public static String buildHeader(TransactionContext5 ctx, TransactionExitPointType exitPointType, String firstName, int callIndex, boolean globalCall, boolean globalCandidate, boolean includeCrossAppData, TransactionMonitor agentContext) {
        String header = null;
        try {
            header = buildCorrelationHeader(ctx,exitPointType, ConfigKeys.keyFor(exitPointType, exitPointType), firstName, callIndex,globalCall,globalCandidate,includeCrossAppData,agentContext.getConfigurationChannel(),agentContext.getConfigurationChannel().getComponentIDString());
        } catch (CorrelationException e) {
            header = handleError(e, ctx);

        }
        return header;
    }

    /**
     * The common implementation of buildHeader.
     * Builds the correlation header string based the information from current BT and current transaction context.
     *
     * @param context The current transaction context.
     * @param exitPointType The type of the exitcall.
     * @return The correlation header string.
     */
    protected static String buildCorrelationHeader(TransactionContext5 context,TransactionExitPointType exitPointType, String exitIdentifier, String exitComponentId, int callIndex, boolean globalCall, boolean hdResponse, boolean globalCanditate, IConfigurationChannel configChannel, String component) throws CorrelationException {

        //check if there is no correlation header flag
        final boolean is_perf_trace_log_enabled = AgentFlags.perfTraceLogEnabled;
        // Read once at entry because the async marker is added near the end of both branches
        // below.
        final boolean isAsyncEp = context.isAsyncEntryPoint();

        // A starting exit record that exists but is disabled suppresses correlation for the whole
        // transaction. The no-correlation header is returned before any naming data is read or
        // created.
        if (null != context.getStartingExitRecord() && !context.getStartingExitRecord().isEnabled()) {
            return getNoCorrelationHeader();
        }

        if (globalCanditate && !exitComponentId.startsWith("")) {
            exitComponentId = "" + exitComponentId;
        }


        //  if the local naming data existed, build the correlation header from it
       TransactionNamingData correlationNamingData = context.getNamingData();

       // Naming data exists once an earlier header for this context (a backend one, or one from
       // buildIdHeader) has cached a base header and exit-point lists. In that case the cached
       // base is reused and only per-call entries are added, so the application, account, node and
       // BT entries are not rebuilt for each exit call.
       if (null != correlationNamingData) {
           //local correlation
            if (log.isDebugEnabled()) {
                log.debug(encodedStrings[56]+correlationNamingData.toString());
            }

           StringBuilder sb = new StringBuilder(128);
           sb.append(correlationNamingData.getHeader());
           CorrelationHeader header = new CorrelationHeader(sb);
           // With hdResponse set, the value at encodedStrings[59] goes under the key that
           // processIncomingHeader reads back as its root-call flag.
           if (hdResponse) {
               header.put(encodedStrings[12], encodedStrings[59]);
           }

           // The call key and exit call id differ between exit calls, so they are kept out of the
           // cached base and added here on every call.
           header.put(encodedStrings[19], buildCallKey(context, callIndex));
           header.put(encodedStrings[57], getExitCallId(context));
           // Covers a transaction flagged after its base was cached. The flag entry is added per
           // call when the cached data was not marked flagged, the context is flagged now, and
           // flagging is not suppressed; a base that already carries the flag does not get it
           // twice.
           if (!correlationNamingData.isFlagged() &&
                           context.isFlagged() && !context.isFlagSuppressed()) {
               header.put(encodedStrings[27], Boolean.TRUE.toString());
           }
           if (isAsyncEp) {
               header.put(encodedStrings[24], Boolean.TRUE.toString());
           }

           // Reuses the exit-point lists cached by addExitPointData and adds the current exit
           // point to them. globalCall is passed in the position addExitPointLists uses to decide
           // whether the current exit point merges with the last cached one.
           addExitPointLists(exitPointType, exitIdentifier, exitComponentId, correlationNamingData.getExitCalls(),
                   correlationNamingData.getExitCallNames(), correlationNamingData.getExitMethodNames(),
                   correlationNamingData.getExitPointLabels(), correlationNamingData.getExitPointTypes(), header,
                   globalCall, correlationNamingData.getExitPointMatching());

           if (log.isDebugEnabled()) {
               log.debug( encodedStrings[50] + header.build() + "");
           }
           // Added last so the disabled-exit flag reflects the context's exit call at the moment
           // the header is built.
           addEntryFlag(context, header);

           return header.build();
       } else {
           if (log.isDebugEnabled()) {
               log.debug(encodedStrings[60]);
           }
       }
        //otherwise, build the first correlation header
        CorrelationHeader header = new CorrelationHeader();

        //Pass the application name
        String appName = configChannel.getApplicationID();
        // From here a first header is built from scratch: the application id, then account and
        // controller ids, then the node id when self-service is enabled.
        header.put(encodedStrings[33], appName);

        // pass account identifiers across tiers
        addAccountIdentifiers(header);

        // pass the node id
        addNodeId(header);

        // The response id is included unless the context suppresses it; buildIdHeader checks only
        // for null.
        if (!context.isResponseIdSuppressed() && null != context.getResponseId()) {
           if (log.isDebugEnabled()) {
              log.debug( encodedStrings[40]  + context.getResponseId());
           }
            header.put(encodedStrings[34], String.valueOf(context.getResponseId()));
        }

        //Check if it is a backend transaction

        BusinessTransaction2 bt = context.getBusinessTransaction();

        // with the agent flag set, the backend branch falls through to the frontend one
        frontendHeader:
        {
            // A backend BT gets fresh naming data stored on the context before its entries are
            // added. Every later buildCorrelationHeader or buildIdHeader for this context
            // therefore takes the cached branch.
            if ((null != bt) && (bt.isBackend())) {
                correlationNamingData =  new TransactionNamingData();
                context.setNamingData(correlationNamingData);
                //the correlation header will have the backend bt id information
                String id = BTStringConverter.convert(bt, BTStringConverter.ConversionType.ID);

                header.put(encodedStrings[26], id);

                flagCheck:
                {
                    // In a diagnostic session the diagnostic marker is added and, with the agent
                    // flag off, the block is left before the flag check. The cached base then
                    // lacks the flag and the naming data stays unflagged, so the per-call check in
                    // the cached branch adds the flag later if the context is flagged.
                    if (context.isDiagnosticSession()) {

                        if (log.isDebugEnabled()) {
                            log.debug(encodedStrings[58]  + context.toString());
                        }
                        header.put(encodedStrings[54], Boolean.TRUE.toString());
                        if (!is_perf_trace_log_enabled) {
                            break flagCheck;
                        }
                    }
                    if (context.isFlagged()) {
                        header.put(encodedStrings[27], Boolean.TRUE.toString());
                        correlationNamingData.markFlagged();
                    }
                }

                if (context.isDetailEnabled()) {
                    header.put(encodedStrings[55], Boolean.TRUE.toString());
                }

                //add the end-to-end incoming request id
                header.put(encodedStrings[13], context.getEndToEndId());

                // The base is snapshotted before the call key is added, so the cached base holds
                // only entries that stay the same for every exit call of this transaction.
                // Anything put after this line is missing from later headers unless the cached
                // branch adds it again.
                correlationNamingData.setHeader(header.build());
                //put the exit call identifier
                header.put(encodedStrings[19], buildCallKey(context, callIndex));
                if (!is_perf_trace_log_enabled) {
                    // With the agent flag off, leaving here skips the frontend entries below; the
                    // backend header already holds its end-to-end id and call key at this point.
                    break frontendHeader;
                }
            }
            // A frontend BT sends its name, component, type and match criteria instead of an id,
            // and no naming data is created, so each later exit call of such a transaction
            // rebuilds the whole header. When bt is null neither identity is sent.
            if(null != bt && !bt.isBackend()) {
                //Add correlation information from a frontend BT - no special matching, type, or id
                addBackendIdentity(header, bt);
            }

            //add the end-to-end incoming request id
            header.put(encodedStrings[13], context.getEndToEndId());
            if (context.isFlagged()) {
                header.put(encodedStrings[27], Boolean.TRUE.toString());
            }
            header.put(encodedStrings[19], buildCallKey(context, callIndex));
        }

        // From here the entries are common to backend and frontend transactions.
        if (hdResponse) {
            header.put(encodedStrings[12], encodedStrings[59]);
        }

        // The exit call id is the starting exit record's CPU time as text, or getExitCallId's
        // initial default when there is no starting record.
        header.put(encodedStrings[57], getExitCallId(context));

        // correlationNamingData is non-null here only for a backend BT. For a frontend or missing
        // BT the exit lists go into the header but are not cached.
        addExitPointData(context, header, exitPointType, exitIdentifier, exitComponentId, correlationNamingData, globalCall, component);

        if (isAsyncEp) {
            header.put(encodedStrings[24], Boolean.TRUE.toString());
        }

        addEntryFlag(context,header);

        if (log.isDebugEnabled()) {
            log.debug(encodedStrings[53] + (null == correlationNamingData ? null : correlationNamingData.toString()));
            log.debug(encodedStrings[41]  + header.build() + "");
        }

        return header.build();
    }

    /**
     * If {@link ExitCallProperties#isEnabled()} is false, a flag is added to
     * the correlation header.
     * @param context
     * @param header
     * @throws CorrelationException
     */
    private static void addEntryFlag(TransactionContext5 context, CorrelationHeader header) throws CorrelationException {
           // When the context has no exit call, or that exit call has no properties, no entry is
           // added.
           ExitCallContext2 exitCallContext = context.getExitCallContext();
           if (exitCallContext != null) {
              ExitCallProperties exitCallproperties = exitCallContext.getExitCallProperties();
              if (null != exitCallproperties) {
                 if (!exitCallproperties.isEnabled()) {
                    // processIncomingHeader reads this key on the receiving side and passes its
                    // value to setEntryFlag.
                    header.put(encodedStrings[0], Boolean.TRUE.toString());
                 }
              }
           }
    }


    /**
     * add the account/controller identifiers to the correlation header
     * @param header
     * @throws CorrelationException
     */
    private static void addAccountIdentifiers(CorrelationHeader header) throws CorrelationException{

       // Controller and account ids are each added only when known. The receiving side compares
       // both with its own before it records a call from another application.
       IConfigurationChannel configChannel = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel();

       if (configChannel != null) {
          String controllerCorrelationId = configChannel.getControllerGUID();
          if (controllerCorrelationId != null) {
             header.put(encodedStrings[15], controllerCorrelationId);
          }

          String accountNameCorrelationId = configChannel.getAccountGUID();
          if (accountNameCorrelationId != null) {
             header.put(encodedStrings[14], accountNameCorrelationId);
          }
       }

    }


    private static void addNodeId(CorrelationHeader header) throws CorrelationException{

        // Resolves the self-service state on first use, and again after a failed detection. The
        // early return means only self-service agents send the node id entry.
        if(selfServiceState == TransactionCorrelator.SelfServiceStatus.UNDETERMINED) {
            selfServiceState = detectSelfServiceStatus();
        }

        if(selfServiceState != TransactionCorrelator.SelfServiceStatus.ENABLED) {
            return;
        }

        IConfigurationChannel configChannel = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel();

        if (configChannel != null) {
           String nodeKey = configChannel.getNodeIDString();
           if (nodeKey != null) {
              header.put(encodedStrings[52], nodeKey);
           }
        }

    }

    /**
     * The starting exit record's CPU time, converted with String.valueOf, serves as the exit call
     * id; without a starting record the initial default is returned.
     */
    private static String getExitCallId(TransactionContext5 context) {
        String exitCallId = "";
            TransactionRecord startingExitRecord = context.getStartingExitRecord();
            if (null != startingExitRecord) {
                exitCallId = String.valueOf(startingExitRecord.getCpuTime());
            }
            return exitCallId;
    }

      /**
       * add backend identity to the {@link CorrelationHeader}
       *
       * @param backendListener Back end listener
       */
    private static void addBackendIdentity(CorrelationHeader header, BusinessTransaction2 backendListener) throws CorrelationException {

        // Each attribute of the frontend BT is converted to text by BTStringConverter and sent
        // under its own key. processIncomingHeader reads the same keys back as name, tier, type
        // and the two match criteria parts.
        String name = BTStringConverter.convert(backendListener, BTStringConverter.ConversionType.NAME);
        String component = BTStringConverter.convert(backendListener, BTStringConverter.ConversionType.COMPONENT);
        String type = BTStringConverter.convert(backendListener, BTStringConverter.ConversionType.TYPE);
        String matchingMethod = BTStringConverter.convert(backendListener, BTStringConverter.ConversionType.MATCH_CRITERIA_TYPE);
        String matchingString = BTStringConverter.convert(backendListener, BTStringConverter.ConversionType.MATCH_CRITERIA_VALUE);

        header.put(encodedStrings[28], name);
        header.put(encodedStrings[30], component);
        header.put(encodedStrings[17], type);
        header.put(encodedStrings[8], matchingMethod);
        header.put(encodedStrings[25], matchingString);

    }

    /**
     * adds exit call data to the correlation header and the local transaction record
     * @param context the current transaction context
     * @param header the forming correlation header. exit point information is added to the header
     * @param exitType the new exit point's type
     * @param correlationNamingData the local naming data. new exit point information is also added to the local naming keys
     * @param componentId the component id appended to the list of exit calls
     */
    private static void addExitPointData(TransactionContext5 context, CorrelationHeader header, TransactionExitPointType exitType, String exitCall, String exitMethodName, TransactionNamingData correlationNamingData, boolean hdResponse, String componentId) throws CorrelationException {
        final boolean is_perf_trace_log_enabled = AgentFlags.perfTraceLogEnabled;
        List<ExitPointDescriptor> tempExitPoints = context.getExitPoints();
        // Only a capacity hint for the lists, one slot for the current exit call plus the exit
        // history when the context includes it; it does not limit them.
        int tempStoreSize = 1;    // to include current exitCall
        if (context.includesExitPointHistory()) {
            tempStoreSize += tempExitPoints.size();
        }
        List<String> exitcalls  = new ArrayList<String>(tempStoreSize);
        List<String> exitMethodNames = new ArrayList<String>(tempStoreSize);
        List<String> exitPointLabels = new ArrayList<String>(tempStoreSize);
        List<String> exitPointTypes = new ArrayList<String>(tempStoreSize);
        Map<Integer,String> exitPointMatchingMap = null;

        String candidateMatchingCriteria = null;
        // Id-provider exit points are not listed; only their matching criteria is kept, and with
        // several of them the last one wins. Each listed exit point adds its component id to
        // exitcalls, its type's config key to exitMethodNames, its display name (or that key when
        // there is none) to exitPointLabels, and its reference id to exitPointTypes.
        if (null != context.getExitPoints()) {
            //go through all exit points and build the lists of the exit method names and labels
            for (int i =0; i < context.getExitPoints().size(); i++) {
                ExitPointDescriptor epDesc = context.getExitPoints().get(i);

               if (epDesc.isIdProvider()) {
                  candidateMatchingCriteria = epDesc.getMatchingCriteria();
                  if (!is_perf_trace_log_enabled) {
                     continue;
                  }
               }

               // determine the exit type and method name
               exitcalls.add(epDesc.getComponentId());
               String epMethodName = ConfigKeys.keyFor(epDesc.getExitPointType(), epDesc.getExitPointType());
               exitMethodNames.add(epMethodName);

               String label = epDesc.getDisplayName();
               if (null == label) {
                  label = epMethodName; //default to the method name
               }

               //add the exit point label
               exitPointLabels.add(label);
               exitPointTypes.add(epDesc.getReferenceId());

               if (null != epDesc.getMatchingCriteria()) {
                   if (null == exitPointMatchingMap) {
                       exitPointMatchingMap = new HashMap<Integer, String>(4);
                   }
                   // The map key is the one-based position in the context's full exit point list,
                   // skipped id providers included. Example: for exit points [id provider, P, Q]
                   // with criteria on Q, key 3 is stored although Q is only the second listed
                   // entry.
                   exitPointMatchingMap.put((i+1), epDesc.getMatchingCriteria());
               }
               if (is_perf_trace_log_enabled) {
                  break;
               }
            }
        }

        //add the component id to the exitcall list
        exitcalls.add(componentId);
        String exitCallNames = StringUtils.join(exitcalls, ",");
        String exitMethodNameSignatures = StringUtils.join(exitMethodNames, ",");
        String exitPointLabelStr = StringUtils.join(exitPointLabels, ",");
        String exitPointTypeStr = StringUtils.join(exitPointTypes, ",");

        // apply exitid  matching criteria if there any
        if ((null != exitPointMatchingMap && !exitPointMatchingMap.isEmpty()) || (candidateMatchingCriteria != null)) {

            String exitPointMatchingStr = IndexedMapParser.format(exitPointMatchingMap, (exitMethodNames.size() + 1), candidateMatchingCriteria);
            header.put(encodedStrings[3], exitPointMatchingStr);
            if(null != correlationNamingData) {
                correlationNamingData.setExitPointMatching(exitPointMatchingStr);
            }
        }

        // Only backend transactions have naming data here. The cached exit-call list already ends
        // with this component's id, while the other three lists do not yet hold a current entry,
        // so each later call appends its own exit point to them.
        if (null != correlationNamingData) {
            //set the name of the naming data
            correlationNamingData.setExitCalls(exitcalls,exitCallNames);

            //add local entries
            correlationNamingData.setExitMethodNames(exitMethodNameSignatures);
            correlationNamingData.setExitPointLabels(exitPointLabelStr);
            correlationNamingData.setExitPointTypes(exitPointTypeStr);
        }

        //set the exit point names, methods and labels to the correlation header
        addExitPointLists(exitType, exitCall, exitMethodName, exitcalls, exitCallNames, exitMethodNameSignatures,
                exitPointLabelStr, exitPointTypeStr, header, hdResponse, (null != correlationNamingData) ? correlationNamingData.getExitPointMatching() : null);

    }

    /**
     * Writes the four exit lists including the current exit point, whose name is the last entry of
     * exitcalls and whose label is the config key of exitType.
     */
    private static  void addExitPointLists(TransactionExitPointType exitType, String exitCall,
            String exitMethodName, List<String> exitcalls, String exitCallNames, String exitMethodNameSignatures,
            String exitPointLabelStr, String exitPointTypeStr, CorrelationHeader header, boolean hdResponse, String exitPointMatching) throws CorrelationException {

        String currentExitName = exitcalls.get(exitcalls.size()-1);
        String currentExitLabel = ConfigKeys.keyFor(exitType, exitType);

        // Merge case: hdResponse is set, the last exit call equals exitMethodName, the joined keys
        // already end with the current label, and the joined types already end with
        // exitMethodName. Example: exitcalls [c1, c2, m], exitMethodName m, keys "k1,k2", types
        // "t1,m" and current label k2 produce "c1,c2", "k1,k2" and "t1,m", so every list keeps two
        // entries.
        if (hdResponse && (currentExitName.equals(exitMethodName) &&
                exitMethodNameSignatures.endsWith(currentExitLabel) &&
                exitPointTypeStr.endsWith(exitMethodName))) {
            //merge the last exit point if it is a duplicate
            String mergeExitCallNames = StringUtils.join(exitcalls.subList(0, exitcalls.size() - 1), ",");

            header.put(encodedStrings[49], mergeExitCallNames);
            header.put(encodedStrings[45], exitMethodNameSignatures);
            header.put(encodedStrings[47], exitPointLabelStr);
            header.put(encodedStrings[46], exitPointTypeStr);

            if (!AgentFlags.perfTraceLogEnabled) {
                return;
            }
        }
        // Non-merge case: exitcalls is sent whole and each other string gets one entry appended,
        // so all four lists carry the same count. Example: exitcalls [c1, m] and keys "k1" with
        // current label k2 give "c1,m" and "k1,k2". The labels string gets exitCall and the types
        // string gets exitMethodName, in the positions parseExitPoints reads as label and type
        // data.
        header.put(encodedStrings[49], exitCallNames);

        // now append this exit point's label.
        StringBuilder exitLabels = new StringBuilder(exitMethodNameSignatures);
        // The comma is added only after earlier entries, so a first exit point yields a single
        // value with no leading separator.
        if (exitLabels.length() > 0) exitLabels.append(',');
        exitLabels.append(currentExitLabel);
        header.put(encodedStrings[45], exitLabels);

        //append this exit point's types
        StringBuilder exitPointTypes = new StringBuilder(exitPointLabelStr);
        if (exitPointTypes.length() > 0) exitPointTypes.append(',');
        exitPointTypes.append(exitCall);
        header.put(encodedStrings[47], exitPointTypes);

        //append this exit point's signatures
        StringBuilder exitSignature = new StringBuilder(exitPointTypeStr);
        if (exitSignature.length() > 0) exitSignature.append(',');
        exitSignature.append(exitMethodName);
        header.put(encodedStrings[46], exitSignature);

        // Whenever a matching string exists, every header built through this method carries it.
        if (StringUtils.isNotEmpty(exitPointMatching)) {
            header.put(encodedStrings[3], exitPointMatching);
        }
    }

    /**
     * Generates the key for the exit call identified by the supplied index.
     * @param context
     *            the {@code TransactionContext5} to which this call is associated
     * @param index
     *            the index of the exit call within its transaction
     * @return The transaction's call key followed by the supplied index, or only the index
     *         when the transaction has no call key.
     */
    public static String buildCallKey(TransactionContext5 context, int index) {
        // With no prefix on the context the key is just the index, so index 3 gives "3"; otherwise
        // the index follows the prefix.
        String key = context.getCallKeyPrefix();
        return (null == key) ? String.valueOf(index) : key + "" + index;
    }

    /**
     * @return The header value used when no correlation takes place.
     */
    public static String getNoCorrelationHeader() {
       // Each path that gives up on correlation ends here, and the debug message is logged once
       // per call.
       if (log.isDebugEnabled()) {
          log.debug( encodedStrings[38] );
       }
        return encodedStrings[39];
    }

    /**
     * Builds the response header for an exit call context.
     *
     * @param exitContext
     *            the exit call context the response belongs to
     * @return The encoded response header string
     */
    public static String buildResponseHeader(ExitCallContext2 exitContext) {
        String header = null;
        try {
            header = encodeResponseHeader(exitContext);
        } catch (CorrelationException e) {
            header = handleError(e,exitContext);
        }
        return header;
    }

    /**
     * Response variant. Both paths below put the flag entry, true or false, whereas request
     * headers carry it only when it is true; the perf-trace agent flag sets the value back to
     * false.
     */
    private static String encodeResponseHeader(ExitCallContext2 exitContext) throws CorrelationException {
        final boolean is_perf_trace_log_enabled = AgentFlags.perfTraceLogEnabled;
        StringBuilder builder = new StringBuilder();

        CorrelationHeader header = new CorrelationHeader(builder);

        String activeApplicationName = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getApplicationID();
        //add application name
        header.put(encodedStrings[33], activeApplicationName);

        header.put(encodedStrings[26], String.valueOf(exitContext.getCorrelationBtId()));
        if (exitContext.isFlagged()) {
            header.put(encodedStrings[27], Boolean.TRUE.toString());
            if (is_perf_trace_log_enabled) {
                header.put(encodedStrings[27], Boolean.FALSE.toString());
            }
        } else {
            header.put(encodedStrings[27], Boolean.FALSE.toString());
        }

        //add the end-to-end incoming request id
        header.put(encodedStrings[13], exitContext.getEndToEndId());
        header.put(encodedStrings[19], exitContext.getCallKey());

        // Each exit point on the exit path adds one entry to each of three lists. An id provider
        // is replaced by this agent's component id, the CUSTOM_ASYNC config key and the component
        // id again as label; other exit points send their component id, type key and reference id.
        // No current exit point is appended, and nothing is put under encodedStrings[47].
        List<ExitPointDescriptor> exitPoints = exitContext.getExitPath();
        int tempStoreSize = exitPoints.size();
        List<String> exitcalls  = new ArrayList<String>(tempStoreSize);
        List<String> exitMethodNames = new ArrayList<String>(tempStoreSize);
        List<String> exitPointLabels = new ArrayList<String>(tempStoreSize);
        Map<Integer,String> exitPointMatchingMap = null;

        int i = 0;
        while (i < exitPoints.size()) {

            ExitPointDescriptor epDesc = exitPoints.get(i);

             if (epDesc.isIdProvider()) {
                exitcalls.add(TransactionMonitorService3.getComponentIdString());
                exitMethodNames.add(ConfigKeys.keyFor(TransactionExitPointType.CUSTOM_ASYNC, TransactionExitPointType.CUSTOM_ASYNC));
                exitPointLabels.add(TransactionMonitorService3.getComponentIdString());
                if (is_perf_trace_log_enabled) {
                   exitcalls.add(epDesc.getComponentId());
                   exitMethodNames.add(ConfigKeys.keyFor(epDesc.getExitPointType(), epDesc.getExitPointType()));
                   exitPointLabels.add(epDesc.getReferenceId());
                }
             } else {
               exitcalls.add(epDesc.getComponentId());
               exitMethodNames.add(ConfigKeys.keyFor(epDesc.getExitPointType(), epDesc.getExitPointType()));
               exitPointLabels.add(epDesc.getReferenceId());
            }

            // Criteria are keyed by one-based position on the exit path; here id providers also
            // produce an entry, so positions and entries line up.
            if (null != epDesc.getMatchingCriteria()) {
                if (null == exitPointMatchingMap) {
                    exitPointMatchingMap = new HashMap<Integer, String>(4);
                }
                exitPointMatchingMap.put((i+1), epDesc.getMatchingCriteria());
            }
            i++;
            if (is_perf_trace_log_enabled) {
               break;
            }
        }

        String exitCallNames = StringUtils.join(exitcalls, ",");
        String methodExitNames = StringUtils.join(exitMethodNames, ",");
        String exitPointLabelsStr = StringUtils.join(exitPointLabels, ",");

        // apply exitid  matching criteria if there any
        if (null != exitPointMatchingMap && !exitPointMatchingMap.isEmpty()) {
            String exitPointMatchingStr = IndexedMapParser.format(exitPointMatchingMap, (exitMethodNames.size() +1), null);
            header.put(encodedStrings[3], exitPointMatchingStr);
        }

        //add exit point lists
        header.put(encodedStrings[49], exitCallNames);
        header.put(encodedStrings[45], methodExitNames);
        header.put(encodedStrings[46], exitPointLabelsStr);

        //add the response id
        if (exitContext.getResponseId() != null) {
           header.put(encodedStrings[34], exitContext.getResponseId());
        }

        return header.build();
   }

   /**
   * Build an id header that plugins can use to re-attach to the transactions
   *
   * @param ctx - The current transaction context.
   * @param callIndex call index
   * @param id reference id
   * @return The aggregated correlation header string.
   */
    public static String buildHeaderWithId(TransactionContext5 ctx, int callIndex, Long id) {
        String header = null;
        try {
            header = buildIdHeader(ctx, callIndex, id);
        }
        catch (CorrelationException e) {
            header = handleError(e, ctx);
        }
        return header;
    }

    /**
     * handleError logs the first CorrelationException seen by the monitor at warn level and marks
     * the monitor, so later errors appear only at debug level. Either way the caller gets the
     * no-correlation header, so a header that cannot be built gives an uncorrelated call rather
     * than an exception.
     */
    private static String handleError(CorrelationException e, ExitCallContext2 exitContext) {
        return handleError(e, exitContext.toString());
    }

    private static String handleError(CorrelationException e, TransactionContext5 ctx) {
        return handleError(e, ctx.toString());
    }

    private static String handleError(CorrelationException e, String contextString) {
        TransactionMonitor agent = TransactionMonitorService3.getTransactionMonitor();
        if (!agent.isErrorReported()) {
            String header = formatError(e, agent.getMaxCorrelationHeaderSize(), contextString);
            log.warn(header);
            agent.markErrorReported();
            if (!AgentFlags.perfTraceLogEnabled) {
                return getNoCorrelationHeader();
            }
        }
        if (log.isDebugEnabled()) {
            String header = formatError(e, agent.getMaxCorrelationHeaderSize(), contextString);
            log.debug(header);
        }
        return getNoCorrelationHeader();
    }

    /**
     * Formats the rejected header, its length in chars, the monitor's maximum header size, the
     * exception's reason and the context string through the pattern at encodedStrings[51];
     * e.getHeader() must not be null because its length is read.
     */
    private static String formatError(CorrelationException e, int maxBytes, String contextString) {
        String s = e.getHeader();
        String header = String.format(encodedStrings[51], s, s.length(), maxBytes, e.getReason(), contextString);
        return header;
    }


    /**
     * Like buildCorrelationHeader, this reuses cached naming data when it exists, but it adds a
     * reference id instead of appending a current exit point.
     */
    private static String buildIdHeader(TransactionContext5 ctx, int callIndex, Long id) throws CorrelationException {

        final boolean is_perf_trace_log_enabled = AgentFlags.perfTraceLogEnabled;
        final boolean isAsyncEp = ctx.isAsyncEntryPoint();

        TransactionNamingData correlationNamingData = ctx.getNamingData();
        // Built once from callIndex so that both branches put the same call key.
        String exitCallId = buildCallKey(ctx, callIndex);

       //  if the local naming data existed, build the correlation header from it
       if (null != correlationNamingData) {
            StringBuilder sb = new StringBuilder(128);
            if (log.isDebugEnabled()) {
               log.debug( encodedStrings[44]  + correlationNamingData.toString()
                     + encodedStrings[42]  + ctx.toString() + encodedStrings[43]  +
                     (null != correlationNamingData.getHeader() ?
                           correlationNamingData.getHeader() : encodedStrings[48] ));
            }
            sb.append(correlationNamingData.getHeader());
            CorrelationHeader header = new CorrelationHeader(sb);

            header.put(encodedStrings[19], exitCallId);

            if (!correlationNamingData.isFlagged() &&
                            ctx.isFlagged() &&
                            !ctx.isFlagSuppressed()) {
                header.put(encodedStrings[27], Boolean.TRUE.toString());
            }
            if (isAsyncEp) {
                header.put(encodedStrings[24], Boolean.TRUE.toString());
            }

            String referenceId = null;
            // The reference id defaults to the matching criteria of the last exit point when that
            // one is an id provider, and an explicit id overrides it; for example, id 42 sends
            // "42" whatever the exit points hold.
            List<ExitPointDescriptor> exitPoints = ctx.getExitPoints();

            //set reference Id as the id of last exit point
            if(!exitPoints.isEmpty()){
                ExitPointDescriptor epDesc = exitPoints.get(exitPoints.size() - 1);
                if(epDesc.isIdProvider()){
                    referenceId = epDesc.getMatchingCriteria();
                }
            }
            //overwrite the reference Id if passed in call explicitly
            if(null != id){
                referenceId = String.valueOf(id);
            }

            //add reference Id to the outgoing header for correlation
            if(null != referenceId){
                header.put(encodedStrings[7], referenceId);
            }
            // This variant adds account and node ids on every call that takes the cached path.
            addAccountIdentifiers(header);
            addNodeId(header);

            if (log.isDebugEnabled()) {
               log.debug( encodedStrings[50]  + header.build() + "");
            }

            return header.build();
       }

        // otherwise, build the id header
        CorrelationHeader header = new CorrelationHeader();
        //Pass the application name
        String activeApplicationName = TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getApplicationID();
        header.put(encodedStrings[33], activeApplicationName);
        addAccountIdentifiers(header);

        BusinessTransaction2 bt = ctx.getBusinessTransaction();

        // build local naming data
        TransactionNamingData backendNaming =  new TransactionNamingData();
        // Naming data is created here whatever the BT is, so the next header for this context
        // takes a cached branch even for a frontend transaction.
        ctx.setNamingData(backendNaming);

        String btId = BTStringConverter.convert(bt, BTStringConverter.ConversionType.ID);
        header.put(encodedStrings[26], btId);

        if (ctx.isFlagged()) {
           header.put(encodedStrings[27], Boolean.TRUE.toString());
           backendNaming.markFlagged();
        }

        //add the end-to-end incoming request id
        header.put(encodedStrings[13], ctx.getEndToEndId());
        // The response id goes into the cached base without the suppression check used in
        // buildCorrelationHeader.
        if (null != ctx.getResponseId()) {
           if (log.isDebugEnabled()) {
              log.debug( encodedStrings[40]  + ctx.getResponseId());
           }
            header.put(encodedStrings[34], String.valueOf(ctx.getResponseId()));
        }

        // Snapshot taken before the call key, as in buildCorrelationHeader, so each later header
        // adds its own call key.
        backendNaming.setHeader(header.build());
        header.put(encodedStrings[19], exitCallId);

        String exitPointReferenceId = null;

        //put exit points from ctx to header
        if(!ctx.getExitPoints().isEmpty()){
            // The lists are built as in addExitPointData but without the current component
            // appended. All four lists therefore have equal length and are cached on the naming
            // data as they are.
            List<String> exitcalls = new ArrayList<String>(2);
            List<String> exitMethodNames = new ArrayList<String>(2);
            List<String> exitPointLabels = new ArrayList<String>(2);
            List<String> exitTypes = new ArrayList<String>(2);
            Map<Integer, String> exitPointMatchingMap = null;


            for (int i = 0; i < ctx.getExitPoints().size(); i++) {
               ExitPointDescriptor epDesc = ctx.getExitPoints().get(i); //NOSONAR

               if (epDesc.isIdProvider()) {
                  // The last id provider's criteria becomes the reference id unless an explicit id
                  // is given below.
                  exitPointReferenceId = epDesc.getMatchingCriteria();
                  if (!is_perf_trace_log_enabled) {
                     continue;
                  }
               }

               exitcalls.add(epDesc.getComponentId());
               String epMethodName = ConfigKeys.keyFor(epDesc.getExitPointType(), epDesc.getExitPointType());
               exitMethodNames.add(epMethodName);

               String label = epDesc.getDisplayName();
               if (null == label) {
                  label = epMethodName; //default to the method name
               }

               //add the exit point label
               exitPointLabels.add(label);
               exitTypes.add(epDesc.getReferenceId());

               if (null != epDesc.getMatchingCriteria()) {
                   if (null == exitPointMatchingMap) {
                       exitPointMatchingMap = new HashMap<Integer, String>(4);
                   }
                   // Key i+1 counts the id providers skipped above, as in addExitPointData.
                   exitPointMatchingMap.put((i+1), epDesc.getMatchingCriteria());
               }
               if (is_perf_trace_log_enabled) {
                  break;
               }
            }

            String exitCallNames = StringUtils.join(exitcalls, ",");
            String methodExitNames = StringUtils.join(exitMethodNames, ",");
            String exitPointLabelsStr = StringUtils.join(exitPointLabels, ",");
            String exitPointTypes = StringUtils.join(exitTypes, ",");

            //add exit point lists, method names and labels
            header.put(encodedStrings[49], exitCallNames);
            header.put(encodedStrings[45], methodExitNames);
            header.put(encodedStrings[47], exitPointLabelsStr);
            header.put(encodedStrings[46], exitPointTypes);

            if (null != exitPointMatchingMap && !exitPointMatchingMap.isEmpty()) {
                // The count passed is the number of listed exit points plus one, the same
                // convention as the request builder.
                String exitPointMatchingStr = IndexedMapParser.format(exitPointMatchingMap, (exitMethodNames.size() + 1), null);
                header.put(encodedStrings[3], exitPointMatchingStr);
            }

            //add these exit point lists to the local keys
            backendNaming.setExitCalls(exitcalls,exitCallNames);
            backendNaming.setExitMethodNames(methodExitNames);
            backendNaming.setExitPointLabels(exitPointLabelsStr);
            backendNaming.setExitPointTypes(exitPointTypes);

        }

        //set reference Id
        if(null != id){
            exitPointReferenceId = String.valueOf(id);
        }

        //add reference Id to the outgoing header for correlation
        if(null != exitPointReferenceId){
            header.put(encodedStrings[7], exitPointReferenceId);
        }
        if (isAsyncEp) {
            header.put(encodedStrings[24], Boolean.TRUE.toString());
        }

        if (log.isDebugEnabled()) {
           log.debug( encodedStrings[41]  + header.build() + "");
        }

        return header.build();
    }


    /**
     * Verifies if the provided sum of exit point weight is beyond the available header size.
     *
     * @param exitPoints
     * @return true if the summed weight is over the limit, otherwise false
     */
    public static boolean exceedsWeightLimit(List<ExitPointDescriptor> exitPoints) {
        // Sums getWeight over the exit points (only the first one when the perf-trace flag is on)
        // and adds callWeightLimit; the result is over the limit when that total exceeds the
        // monitor's maximum header size. Example: weights 10, 20 and 30 total 60, plus 51 gives
        // 111, which exceeds a maximum of 100. A null list is never over the limit, while an empty
        // list compares 51 alone.
        boolean is_perf_trace_log_enabled = AgentFlags.perfTraceLogEnabled;
        if (null != exitPoints) {
              int totalWeight = 0;
              for (ExitPointDescriptor epDesc : exitPoints) {
                  totalWeight += epDesc.getWeight();
                  if (is_perf_trace_log_enabled) {
                     break;
                  }
              }
              if (log.isTraceEnabled()) {
                  log.trace( encodedStrings[1]  + CollectionUtils2.toDisplayString(exitPoints) +
                          encodedStrings[2]  + totalWeight + "");
              }
              return (totalWeight + callWeightLimit) > TransactionMonitorService3.getTransactionMonitor().getMaxCorrelationHeaderSize();
        }
        return false;
    }



    /**
     * Parses the incoming request header and, when it can be correlated, returns the
     * transaction context created for it.
     *
     * @param incomingHeader
     *            The decoded incoming header, which could be null
     * @return TransactionContext5, or null if the header was not correlated
     */
    public static TransactionContext5 parseTransaction(String incomingHeader) {
        // On success this returns the monitor's current transaction, which processIncomingHeader
        // has just set; on any failure it returns null, even if an earlier transaction is still
        // current.
        boolean successful = processIncomingHeader(incomingHeader);
        if (successful) {
            return TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        } else {
            return null;
        }
    }

    public static boolean processIncomingHeader(String incomingHeaderDecoded){

        TransactionMonitor agentContext = TransactionMonitorService3.getTransactionMonitor();
        // A null or empty header is rejected before anything is logged or parsed.
        if (StringUtils.isEmpty(incomingHeaderDecoded)) {
            return false;
        }
        if (log.isDebugEnabled()) {
            log.debug( encodedStrings[18]  + incomingHeaderDecoded);
        }

        // An already active transaction is only logged; parsing continues, and a successful parse
        // replaces it as the current transaction.
        if ((null != agentContext.getCurrentTransaction()) && (agentContext.getCurrentTransaction().isActive())) {
            log.debug(encodedStrings[6] );
        }

        CorrelationHeader header = new CorrelationHeader(incomingHeaderDecoded);
        String jvmPojoValue = header.get(encodedStrings[16]);

        // The key at encodedStrings[16] set to true makes the monitor skip this entry as a POJO
        // transaction; a missing or non-true value counts as false.
        if (parseBooleanOrDefault(encodedStrings[16], jvmPojoValue, false, log)) {
           log.debug(encodedStrings[35] );
            agentContext.skipTransaction(TransactionEntryPointType.POJO,
                    BusinessTransactionType.POJO);
            return false;
        }

        String callingAppName = header.get(encodedStrings[33]);
        String activeApplicationName = agentContext.getConfigurationChannel().getApplicationID();
        String formatDiscoveredId = header.get(encodedStrings[7]);
        boolean discoveredIdPresent = !StringUtils.isEmpty(formatDiscoveredId);
        String calledTier = header.get(encodedStrings[30]);
        List<ExitPointDescriptor> exitPoints = parseExitPoints(header);
        String servCorrId = header.get(encodedStrings[26]);

        // A header with neither exit points nor a reference id carries nothing to correlate on, so
        // the entry is skipped and reported at info level.
        if (exitPoints.size() == 0 && !discoveredIdPresent) {
            log.info(encodedStrings[11] + incomingHeaderDecoded + encodedStrings[31]);
            agentContext.skipTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO);
            return false;
        }

        // The last parsed exit point is the one that reached this tier; a header with only a
        // reference id has none.
        ExitPointDescriptor currentExitPoint = exitPoints.isEmpty() ? null : exitPoints.get(exitPoints.size() - 1);
        boolean isRootTn = StringUtils.parseBoolean(header.get(encodedStrings[12]), false);

        // A call from another application never starts a transaction here. When controller and
        // account ids both match this agent's and cross-app correlation is on, a breadcrumb is
        // recorded if there is a current exit point and the correlator is notified. A missing
        // application name on either side only logs an error, and processing continues as if the
        // call came from the same application.
        if ((null != callingAppName) && (null != activeApplicationName)) {
            if (!callingAppName.equals(activeApplicationName)) {
               // a call from a different application: record a cross application breadcrumb and stop
               log.debug(encodedStrings[23] + activeApplicationName + encodedStrings[22] + callingAppName + "");
               IConfigurationChannel activeConfChannel = agentContext.getConfigurationChannel();
               String activeAccountGUID = activeConfChannel.getAccountGUID();
               String activeControllerGUID = activeConfChannel.getControllerGUID();

               String accountNameCorrId = header.get(encodedStrings[14]);
               String controllerCorrId = header.get(encodedStrings[15]);

               if (null != activeControllerGUID && StringUtils.areEqual(controllerCorrId, activeControllerGUID) &&
                       null != activeAccountGUID && StringUtils.areEqual(accountNameCorrId, activeAccountGUID) &&
                       TransactionMonitorService3.isCrossAppCorrelationEnabled()) {
                   if (null != currentExitPoint)
                       AbstractTransactionDiscoverer.addCrossAppBreadCrumb(callingAppName, currentExitPoint, header, activeConfChannel, isRootTn);
                   agentContext.getTransactionCorrelator().notifyCrossAppCall();
               }

                return false;
            }
        } else {
           log.error(encodedStrings[29] + incomingHeaderDecoded + encodedStrings[36] + encodedStrings[9]
                    + activeApplicationName + encodedStrings[22] + callingAppName + "");
        }

        String servCorrMatch = header.get(encodedStrings[28]);
        String calledServiceType = header.get(encodedStrings[17]);
        String matchCriteriaType = header.get(encodedStrings[8]);
        String matchCriteriaValue = header.get(encodedStrings[25]);
        String asyncEntryFlag = header.get(encodedStrings[24]);

        // Each field is split into a list, and startBackendTransaction receives the six lists in
        // this order.
        List<String> incomingCorrNames = splitList(servCorrMatch);
        List<String> incomingTypes = splitList(calledServiceType);
        List<String> incomingTiers = splitList(calledTier);
        List<String> incomingPatterns = splitList(matchCriteriaType);
        List<String> incomingValues = splitList(matchCriteriaValue);
        List<String> incomingIds = splitList(servCorrId);

        if (exitPoints.size() == 0 && !discoveredIdPresent) {
           log.info(encodedStrings[11] + incomingHeaderDecoded + encodedStrings[31]);
           agentContext.skipTransaction(TransactionEntryPointType.POJO, BusinessTransactionType.POJO);
           return false;
        }

      // Exit points are registered only for a non-root call whose current exit point is not JMS
      // and that carries no reference id.
      if (null != currentExitPoint && currentExitPoint.getExitPointType() != TransactionExitPointType.JMS && !isRootTn && !discoveredIdPresent){
          ExitCallSupport.registerExitPoints(exitPoints);
      }
      // An over-limit chain drops correlation without skipping the transaction, unlike the POJO
      // skips above.
      if (exceedsWeightLimit(exitPoints)) {
          if (log.isDebugEnabled()) {
              log.debug( encodedStrings[5]  + CollectionUtils2.toDisplayString(exitPoints));
          }
          return false;
      }
      TransactionContext5 transactionContext = agentContext.startBackendTransaction(incomingCorrNames,
              incomingTypes, incomingTiers, incomingPatterns, incomingValues, incomingIds,
              BusinessTransactionType.POJO, TransactionEntryPointType.POJO, exitPoints);

      // A null context from startBackendTransaction is treated as an uncorrelated header.
      if(null == transactionContext){
          return false;
      }

        transactionContext.setRootTn(isRootTn);

        if (null != asyncEntryFlag && Boolean.TRUE.toString().equals(asyncEntryFlag)) {
            transactionContext.setAsyncEntryPoint(true);
        }

        // Reads back the entry written by addEntryFlag on the calling side; when it is absent the
        // context's entry flag is left unchanged.
        String activeExitFlag = header.get(encodedStrings[0]);
        if (null != activeExitFlag) {
            transactionContext.setEntryFlag(StringUtils.parseBoolean(activeExitFlag, false));
        }

        String endToEndId = header.get(encodedStrings[13]);
        String flagValue = header.get(encodedStrings[27]);
        // The flag entry counts only when it parses to true, and it is applied to the context only
        // after the name registry step below.
        boolean flushId = parseBooleanOrDefault(encodedStrings[27], flagValue, false, log);

        transactionContext.setEndToEndId(endToEndId);
        transactionContext.setCallKey(header.get(encodedStrings[19]));
        //Mark this transaction with the incoming header
        transactionContext.setCorrelationHeader(incomingHeaderDecoded);

        // Outside primary mode the transaction is registered by name. In primary mode
        // parseExitPoints reads matching criteria from the header instead.
        if (!TransactionMonitorService3.primaryModeEnabled) {
            TransactionMonitorService3.getTransactionMonitor().getNameRegistry().registerTransaction(transactionContext);
        }

        if (log.isDebugEnabled()) {
            log.debug( encodedStrings[32]  + header.get(encodedStrings[34]));
        }
        String responseId = header.get(encodedStrings[34]);
       if (null != responseId) {
           transactionContext.setResponseId(responseId);
       }
       if (flushId) {
           transactionContext.setFlagged(true);
       }

       // The reference id from the header is attached to the context's exit points after all
       // header fields have been copied, and only then does the context become current.
       appendExitPoint(transactionContext, formatDiscoveredId);

       agentContext.setCurrentTransaction(transactionContext);

        if (log.isDebugEnabled()) {
            log.debug( encodedStrings[10]  + servCorrMatch + ""
                          + servCorrId + "");
            log.debug(encodedStrings[21]  + CallChainBuilder.describe(exitPoints));
            log.debug( encodedStrings[37]  + endToEndId + "");
            log.debug( encodedStrings[20] + flushId + "");
        }
       return true;
    }


    /**
     * Rebuilds exit points from four parallel comma lists, namely exit call names, type keys,
     * labels and type data, under the same keys addExitPointLists writes. Matching criteria are
     * read only in primary mode and are keyed by one-based position.
     */
    private static List<ExitPointDescriptor> parseExitPoints(CorrelationHeader header) {
       final boolean is_perf_trace_log_enabled = AgentFlags.perfTraceLogEnabled;
        List<ExitPointDescriptor> exitPoints = new CompatList();
        //order in the lists is from first caller to current caller

        List<String> names =  splitList(header.get(TransactionDefinitionSet.encodedStrings[49]));
        List<String> types =  splitList(header.get(TransactionDefinitionSet.encodedStrings[45]));
        List<String> labels =  splitList(header.get(TransactionDefinitionSet.encodedStrings[47]));
        List<String> typeData =  splitList(header.get(TransactionDefinitionSet.encodedStrings[46]));

        Map<Integer, String> matchingCriteriaMap = null; //map of the matching criteria
        boolean isPrimaryMode = TransactionMonitorService3.primaryModeEnabled;
        if(isPrimaryMode){
            matchingCriteriaMap = parseCriteriaMap(header.get(encodedStrings[3]));
        }

        // Names and type data must have the same count. Otherwise the header is logged and an
        // empty list is returned, which the caller treats as having no exit points.
        if (names.size() != typeData.size()) {
            log.warn(TransactionDefinitionSet.encodedStrings[64] +
                    StringUtils.join(names) + TransactionDefinitionSet.encodedStrings[63] +
                    StringUtils.join(typeData));
            return exitPoints; // alignment is off, bail out
        }

        // Without labels, the type keys serve as labels, so the count check below passes.
        if (labels.size() == 0) { //no labels found set to the types
           labels= new ArrayList<String>();
            CollectionUtils2.addAll(labels, types);
        }

        if (types.size() != labels.size()) {
            log.warn(TransactionDefinitionSet.encodedStrings[64] +
                    StringUtils.join(types) + TransactionDefinitionSet.encodedStrings[63] +
                    StringUtils.join(labels));
            return exitPoints; // alignment is off, bail out
        }

        int i = 0;

        while (i<names.size()) {
            // Each type key is parsed back to its enum, and descriptor i takes name i, type data
            // i, that type and label i.
            TransactionExitPointType exitPointType = ConfigKeys.parseEnum(TransactionExitPointType.class,types.get(i)); //NOSONAR
            String label = labels.get(i);
            ExitPointDescriptor exitPointDescriptor = new ExitPointDescriptor(names.get(i), typeData.get(i), exitPointType, label);

            if (isPrimaryMode && matchingCriteriaMap != null) {
                    exitPointDescriptor.setMatchingCriteria(matchingCriteriaMap.get(Integer.valueOf(i+1)));
            }
            exitPoints.add(exitPointDescriptor);
            i++;
            if (is_perf_trace_log_enabled) {
               break;
            }
        }

        // A header without type keys yields only what the loop found and skips the current-exit
        // step below.
        if (types.isEmpty()) {
            return exitPoints; // a header with only a reference id names no exit point
        }

        //take the exit point type from the last entry
        boolean isRootTn = StringUtils.parseBoolean(header.get(encodedStrings[12]), false);
        TransactionExitPointType exitPointType =
                        ConfigKeys.parseEnum(TransactionExitPointType.class,types.get(types.size()-1)); //NOSONAR
        //for a root tn or when the last one is for jms, add the current exit point
        if(isRootTn || exitPointType == TransactionExitPointType.JMS){

            String label = labels.get(labels.size()-1);
            ExitPointDescriptor currentExitPoint = new ExitPointDescriptor(typeData.get(typeData.size() -1),
                    TransactionMonitorService3.getComponentIdString(), exitPointType, label);
            exitPoints.add(currentExitPoint);
        }

       return exitPoints;
    }

    private static Map<Integer,String> parseCriteriaMap(String mapStr) {
        return IndexedMapParser.parse(mapStr);
    }

    /**
     * Every list field of the header goes through this one split, so writers must join with the
     * separator StringUtils.splitToList expects.
     */
    private static List<String> splitList(String joinedList) {

        return StringUtils.splitToList(joinedList);
    }



    /**
     * Attaches the reference id from the incoming header to the context's exit points. It starts
     * the list when the list is empty, fills in the last exit point when that one is an id
     * provider, and otherwise appends a new descriptor built from this component id and the
     * reference id.
     */
    private static void appendExitPoint(TransactionContext5 ctx, String discoveredId) {
        final boolean is_perf_trace_log_enabled = AgentFlags.perfTraceLogEnabled;

        // ignore empty id or null
        if (StringUtils.isEmpty(discoveredId)) {
            return;
        }

        List<ExitPointDescriptor> ctxExitPoints = ctx.getExitPoints();

        if (ctxExitPoints.isEmpty()) {

            ctxExitPoints.add(new ExitPointDescriptor(TransactionMonitorService3.getComponentIdString(), discoveredId));
            if (!is_perf_trace_log_enabled) {
               return;
            }
        }

        // get the last exit point, if it is an id provider one,
        // then update it with discovered id
        ExitPointDescriptor discoveredEp = ctxExitPoints.get(ctxExitPoints.size() - 1);
        if (discoveredEp.isIdProvider()) {
            discoveredEp.setMatchingCriteria(discoveredId);
            if (!is_perf_trace_log_enabled) {
               return;
            }
        }

        // otherwise, create a new exit point
        ctxExitPoints.add(new ExitPointDescriptor(TransactionMonitorService3.getComponentIdString(), discoveredId));
    }

    /**
     * A null or empty value yields the default. Boolean.parseBoolean returns true only for "true"
     * in any letter case, so any other text, such as "yes", gives false rather than the default.
     */
    private static boolean parseBooleanOrDefault(String field, String value, boolean def, Logger logger) {

        boolean parsedBool;

        if (StringUtils.isEmpty(value)) {
            parsedBool = def;
        } else {
            try {
                parsedBool = Boolean.parseBoolean(value);
            } catch (Exception ex) {
                parsedBool = def;
                logger.warn(TransactionDefinitionSet.encodedStrings[61] + field +
                        TransactionDefinitionSet.encodedStrings[62] + value);
            }
        }
        return parsedBool;
    }

    /**
     * Converts the string to chars; a string shorter than two chars has its first char flipped.
     * @param s2
     * @return the chars to decode
     */
    private static char[] toScrambledChars(String s2) {

        char[] chars = s2.toCharArray();

        // Only a one-char string is changed, by XOR of its single char with a fixed constant;
        // longer strings pass through as their chars.
        if (chars.length == 1) {
            char c = chars[0];
            c = (char) (((int) c) ^ 0x56);
            chars[0] = c;
        }

        return chars;
    }

    /**
     * String decode functionality, XOR with a key that repeats every five chars.
     * @param input
     * @return the decoded, interned string
     */
    private static String decodeString(final char[] input) {

        char[] chars = input;

      char c;
      int key;

      // Each char is XORed with one of five fixed key chars chosen by its position modulo 5; index
      // 7, for example, uses the key for position 2. XOR is its own inverse, so applying the same
      // key twice restores the input, and the array passed in is changed in place.
      for (int i = 0, len = chars.length; i < len; i++) {
         c = chars[i];
         key = i % 5;
         switch (key) {
         case 0:
            key = '{';
            break;
         case 1:
            key = 'z';
            break;
         case 2:
            key = '-';
            break;
         case 3:
            key = '`';
            break;
         case 4:
         default:
            key = 'V';
            break;
         }
         c = (char) (((int) c) ^ key);
         chars[i] = c;
      }
      // Interning makes equal decoded strings share one instance.
      return new String(chars).intern();

   }

}
