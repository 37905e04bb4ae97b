/*
 * Registers bytecode interception rules for CQL calls and their remoting layer through one shared
 * InstrumentationSession. initialize creates the session and must run first. registerInterceptors
 * then opens the session, adds the bindings from registerCqlPoints followed by those from
 * registerRemotingPoints, and commits. Each binding pairs a MethodMatchRule with an interceptor
 * class; the rule is built from positions in matchStrings or from the KEY_NAMES_E, FIELD_NAMES_J
 * and FIELD_NAMES_DB arrays.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciMethodSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodAdvice;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.Datastax1Interceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.DatastaxExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMatchRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import org.apache.log4j.Logger;

/**
 * Defines all match points for the CQL over
 * Remoting transactions and their associated
 * interceptors.
 *
 */
public class CqlCollector extends AbstractMatchPointRegistrar
{
    private static final Logger logger = Logger.getLogger(encode(encode("")));
    
    /**
     * Set in initialize and read by every registration method; it stays null until then, so
     * calling registerInterceptors first fails on the session's first call.
     */
    private InstrumentationSession instrumenter;

    /**
     * The 22 entries, positions 0 to 21, are referenced only by index below, and each is unmasked
     * once at class load. Inserting or reordering an entry silently changes which rule gets which
     * string.
     */
    private static final String[] matchStrings = {
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
        encode(encode("")),
    };

    public CqlCollector(IConfigManager configManager)
    {
    }
    
    /**
     * Only the InstrumentationContext is read; it backs a new session tied to this class's logger.
     * A second call replaces the earlier session.
     */
    public void initialize(InstrumentationContext bci, SnapshotManager snapshotService,
                                TransactionMatchPointConfig config,
                                ServiceEndpointMatchRules serviceEndpointGetterRules)
    {
        instrumenter = new InstrumentationSession(logger, bci);
    }
    
    public void registerInterceptors()
    {
        try
        {
            final InstrumentationSession itr = instrumenter;

            // begin and commit bracket every addBinding made by the two registration methods. If
            // either method throws InstrumentationException, control jumps to the catch and commit
            // is never reached.
            itr.begin();

            registerCqlPoints();
            registerRemotingPoints();

            itr.commit();
        }
        catch (InstrumentationException e)
        {
            // The message is the simple class name followed by matchStrings[16]; the exception is
            // logged, not rethrown, so the caller returns normally.
            e.log(logger, getClass().getSimpleName() + matchStrings[16]);
        }
    }
    
    private void registerRemotingPoints()
    {
        final InstrumentationSession itr = instrumenter;
        MethodMatchRule mmr = null;
        InterceptorBinding ib = null;
        MethodSignature sig = null;

        // This rule matches on a full signature, entries 9 and 21 plus a one-element parameter
        // list holding entry 18, unlike the name-based rules that follow.
        sig = new MethodSignature(matchStrings[9], matchStrings[21], new String[] { matchStrings[18] });
        mmr = new MethodMatchRule(matchStrings[20], sig);
        ib = new InterceptorBinding(mmr, DatastaxExitPointInterceptor.class);
        itr.addBinding(ib);

        // The marker interceptor class is bound under two separate rules: entry 20 with exact
        // entry 19, and entry 10 with exact entry 17.
        mmr = new MethodMatchRule(matchStrings[20], new StringMatch(StringMatchType.EQUALS, matchStrings[19]));
        ib = new InterceptorBinding(mmr, CQLRemotingMessageMarkerInterceptor.class);
        itr.addBinding(ib);

        mmr = new MethodMatchRule(matchStrings[10], new StringMatch(StringMatchType.EQUALS, matchStrings[17]));
        ib = new InterceptorBinding(mmr, CQLRemotingMessageMarkerInterceptor.class);
        itr.addBinding(ib);
    }
        
    private void registerCqlPoints()
    {
        final InstrumentationSession itr = instrumenter;
        
        // Read once so both nested loop pairs see the same value throughout registration.
        final boolean breakLoops = AgentFlags.breakLoops;
        MethodMatchRule mmr = null;
        InterceptorBinding ib = null;
        BciMethodSpec ms = null;
        MethodAdvice ma = null;

        mmr = new MethodMatchRule(matchStrings[10], new StringMatch(StringMatchType.EQUALS, matchStrings[9]));
        ib = new InterceptorBinding(mmr, Datastax1Interceptor.class);
        itr.addBinding(ib);

        // Outgoing correlation on every signature / exit combination
        for (String sigI : KEY_NAMES_E) 
        {
            for (String exit : FIELD_NAMES_J) 
            {            
                // Every KEY_NAMES_E entry is joined to every FIELD_NAMES_J entry, so 2 and 3
                // entries give 6 outgoing-correlation bindings, all on method string 11. With
                // breakLoops set, both loops stop after the first pair, giving 1.
                String sigE = sigI + exit;
                mmr = new MethodMatchRule(sigE, new StringMatch(StringMatchType.EQUALS, matchStrings[11]));
                ib = new InterceptorBinding(mmr, CQLRemotingOutgoingCorrelationInterceptor.class);
                itr.addBinding(ib);
                if (breakLoops)
                    break;
            }
            if (breakLoops)
                break;
        }

        mmr = new MethodMatchRule(matchStrings[5], new StringMatch(StringMatchType.EQUALS, matchStrings[14]));
        ib = new InterceptorBinding(mmr, CQLRemotingIncomingCorrelationInterceptor.class);
        itr.addBinding(ib);

        mmr = new MethodMatchRule(matchStrings[15], new StringMatch(StringMatchType.EQUALS, matchStrings[13]));
        ib = new InterceptorBinding(mmr, CQLRemotingTransactionContinuationInterceptor.class);
        itr.addBinding(ib);

        // Exit interception on every signature / exit combination
        for (String sigI : KEY_NAMES_E) 
        {
            for (String exit : FIELD_NAMES_J) 
            {
                String sigE = sigI + exit;
                // This loop builds the same name grid as the outgoing loop but matches entry 6 and
                // binds the error interceptor. Each generated name therefore gets one correlation
                // binding and one error binding.
                mmr = new MethodMatchRule(sigE, new StringMatch(StringMatchType.EQUALS, matchStrings[6]));
                ib = new InterceptorBinding(mmr, CQLErrorInterceptor.class);
                itr.addBinding(ib);
                if (breakLoops)
                    break;
            }
            if (breakLoops)
                break;
        }

        // This rule carries a MethodAdvice built from entries 12 and 2 and FIELD_NAMES_DB instead
        // of a StringMatch, and feeds the response exit interceptor.
        ms = new BciMethodSpec(matchStrings[12], matchStrings[2], FIELD_NAMES_DB);
        ma = new MethodAdvice(ms);
        mmr = new MethodMatchRule(matchStrings[8], ma);

        ib = new InterceptorBinding(mmr, CQLRemotingResponseExitInterceptor.class);
        itr.addBinding(ib);

        // Outgoing correlation is also bound on entries 4 and 1 with the loop's method string 11.
        // Likewise, incoming correlation on entry 3 reuses 14, and continuation on entry 0 uses 7.
        mmr = new MethodMatchRule(matchStrings[4], new StringMatch(StringMatchType.EQUALS, matchStrings[11]));
        ib = new InterceptorBinding(mmr, CQLRemotingOutgoingCorrelationInterceptor.class);
        itr.addBinding(ib);

        mmr = new MethodMatchRule(matchStrings[1], new StringMatch(StringMatchType.EQUALS, matchStrings[11]));
        ib = new InterceptorBinding(mmr, CQLRemotingOutgoingCorrelationInterceptor.class);
        itr.addBinding(ib);

        mmr = new MethodMatchRule(matchStrings[3], new StringMatch(StringMatchType.EQUALS, matchStrings[14]));
        ib = new InterceptorBinding(mmr, CQLRemotingIncomingCorrelationInterceptor.class);
        itr.addBinding(ib);

        mmr = new MethodMatchRule(matchStrings[0], new StringMatch(StringMatchType.EQUALS, matchStrings[7]));
        ib = new InterceptorBinding(mmr, CQLRemotingTransactionContinuationInterceptor.class);
        itr.addBinding(ib);
    }

    // Reverses the XOR masking applied to the embedded string constants
    private static char[] encode(String text)
    {
        char[] chars = text.toCharArray();
        // A one-character input gets an extra XOR with 0x33 before the positional pass applies key
        // 3 at index 0, a net mask of 0x30; longer inputs come back unchanged as a char array.
        if (chars.length == 1)
        {
            chars[0] ^= 0x33;
        }
        return chars;
    }

    private static String encode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // Each char is XORed with a key picked by its index modulo 5, cycling 3, 68, 101, 87,
            // 51; for example, index 7 gives 7 % 5 = 2 and key 101. XOR undoes itself, so the same
            // cycle applied twice restores the input.
            switch (i % 5)
            {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
