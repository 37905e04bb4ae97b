/*
 * A mutable holder of one Object: null until setResult is called, then whatever was last set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The state an entry interceptor hands back from its begin call when it must carry more than the entry's own result:
 * the end call unwraps {@link #getResult()}.
 */
public class ResultWrapper {

    private Object result;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
