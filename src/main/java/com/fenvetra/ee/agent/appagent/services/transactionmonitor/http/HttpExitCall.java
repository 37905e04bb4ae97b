/*
 * Records one outgoing HTTP call as a TransactionRecord. The constructor looks up an HttpMatchRule
 * for the supplied HttpExitCallInfo and copies four values out of that info object. The getters
 * then return those captured values and do not query the info object again. A per-class logger is
 * named at class load by a constant passed through a position-keyed XOR routine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchRuleLoader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import org.apache.log4j.Logger;

public class HttpExitCall extends TransactionRecord
{
    private static final Logger LOG;

    private final String extraValue;
    private final String primaryValue;
    private final String secondaryValue;
    private final String detailValue;
    private final HttpExitCallInfo info;
    private final HttpMatchRule matchRule;

    static
    {
        LOG = Logger.getLogger(decode(""));
    }

    /**
     * info must be non-null, because each of its four value getters is called here. The values are
     * read once, so later changes reported by the info object do not show in this record.
     */
    public HttpExitCall(AbstractExitPointInterceptor exitPointInterceptor, HttpExitCallInfo info) {
        super(exitPointInterceptor);
        this.info = info;
        // The rule is resolved once per record, before any value is copied; getMatchRule hands
        // back this stored result without another lookup.
        matchRule = MatchRuleLoader.findHttpRule(this.info);
        primaryValue = info.getPrimaryValue();
        secondaryValue = info.getSecondaryValue();
        detailValue = info.getDetailValue();
        extraValue = info.getExtraValue();
    }

    public HttpExitCallInfo getInfo() {
        return info;
    }

    public String getPrimaryValue()
    {
        return primaryValue;
    }

    public String getSecondaryValue()
    {
        return secondaryValue;
    }

    public String getDetailValue()
    {
        return detailValue;
    }

    public HttpMatchRule getMatchRule()
    {
        return matchRule;
    }

    public String getExtraValue()
    {
        return extraValue;
    }

    // XOR-decodes an obfuscated constant with a repeating five-character key
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        for (int i = 0; i < ac.length; i++)
        {
            int key;
            // The key cycles 33, 52, 65, 33, 55, so positions 0 and 3 of each group of five share
            // key 33. For example, index 8 (8 % 5 = 3) uses the same key as index 5 (5 % 5 = 0).
            switch (i % 5)
            {
            case 0:
                key = 33;
                break;

            case 1:
                key = 52;
                break;

            case 2:
                key = 65;
                break;

            case 3:
                key = 33;
                break;

            default:
                key = 55;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
        }
        return (new String(ac)).intern();
    }
}
