/*
 * Sets up the transaction monitor for plain Java objects. It supplies a PojoConfigHolder as its
 * configuration and a DefaultEndpointStrategy. It registers one PojoTransactionHandler built from
 * agentContext. Name, strategy, config and handlers reach the base AbstractTransactionMonitor
 * through the overridden hooks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionHandler;
import com.fenvetra.ee.agent.util.AgentFlags;

public class TransactionMonitorService2 extends AbstractTransactionMonitor {
	
	/**
	 * Created once with the service. getConfig returns this same holder on every call, so all
	 * callers share it.
	 */
	private PojoConfigHolder config = new PojoConfigHolder();
	private static final String SERVICE_NAME;
	
	static {
    	final String decoded = ( "" ).intern();
    	SERVICE_NAME = decoded;
    }
	
	public TransactionMonitorService2() {
		super();
		boolean toggle = AgentFlags.toggleFlag;
	    boolean enabled = AgentFlags.enabledFlag;
	    if (enabled) {
	    	AgentFlags.toggleFlag = !toggle;
	    }
	}

	@Override
    protected String getName() {
        return SERVICE_NAME;
    }

    @Override
    protected EndpointStrategy createEndpointStrategy() {
        // A new strategy object is built on each call, and nothing is cached.
        return new DefaultEndpointStrategy();
    }

    @Override
    public ConfigSource getConfig() {
        return config;
    }

    @Override
    protected void registerHandlers() {
    	boolean toggle = AgentFlags.toggleFlag;
        transactionHandlers.add(new PojoTransactionHandler(agentContext));
        if (toggle) {
        	AgentFlags.enabledFlag = !AgentFlags.enabledFlag;
        }
    }
}
