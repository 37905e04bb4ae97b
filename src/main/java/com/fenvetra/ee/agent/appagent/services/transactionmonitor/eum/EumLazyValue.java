package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;


import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
/**
 *  Builds the EUM metadata string only when toString is called, and only if the
 *  current entry point still matches the expected one.
 */
class EumLazyValue {

    public EumLazyValue(String expectedEntryPoint, TransactionMonitor agentContext) {
        this.expected = expectedEntryPoint;
        this.context = agentContext;
    }

    public String toString() {

        EumMetadataBuilder eumCollector = context.getThreadContext().getEumBuilder();
        if (expected.equals(eumCollector.getEntryPoint())) {
            eumCollector.markUsed();
            return eumCollector.appendTo((StringBuilder) null).toString();


        } else {
            if (EumDataCollector.getLogger().isDebugEnabled()) {
                EumDataCollector.getLogger().debug(strings[1]);
            }
        }
        return strings[0];
    }

    private final String expected;
    private final TransactionMonitor context;
    private static final String[] strings = { "",
      "" };

}
