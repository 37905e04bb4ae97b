/*
 * Exit-call resolver with no logic of its own beyond passing the environment and call context to
 * BaseExitCallResolver and supplying its constant defaultName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class WebServiceEntryInterceptor extends BaseExitCallResolver {

    private static final String defaultName = "";

    public WebServiceEntryInterceptor(MethodExecutionEnvironment methodExeEnv, CallContext cctx) {
		super(methodExeEnv, cctx);
	}
    
	@Override
	protected String getDefaultName(){
		return defaultName;
	}

}
