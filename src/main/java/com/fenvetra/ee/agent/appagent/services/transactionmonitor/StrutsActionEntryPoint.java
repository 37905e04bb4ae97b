/*
 * Transaction discoverer for Struts actions. It reports STRUTS_ACTION as both the business
 * transaction type and the entry point type, and hands naming to a StrutsActionRuleMatcher.
 * matchesEntryPoint returns false and isDeferred returns false, so the base class receives these
 * fixed answers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

public class StrutsActionEntryPoint extends AbstractTransactionDiscoverer {
	private static final Logger log;

	static {
		// The logger name is built by XORing each char with a key chosen by index mod 5, the same
		// scheme decodeString uses in the other classes here.
		char[] chars = "".toCharArray();
		for (int i = 0, x = chars.length; i < x; i++)
		{
			char c = chars[i];
			int decodeNum = 0;
			switch(i%5) {
			case 0: decodeNum = 0x3D; break;
			case 1: decodeNum = 0x60; break;
			case 2: decodeNum = 0x46; break;
			case 3: decodeNum = 0x31; break;
			default: decodeNum = 0x49;
			}
			chars[i] = (char)(c ^ decodeNum);
		}
		log = Logger.getLogger(new String(chars).intern());
	}

	public StrutsActionEntryPoint(TransactionMonitor agentContext) {
		super(agentContext);
	}

	@Override
	protected BusinessTransactionType getBusinessTransactionType() {
		return BusinessTransactionType.STRUTS_ACTION;
	}

	@Override
	protected TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.STRUTS_ACTION;
	}

	@Override
	protected MatchPointMatcher getMatchPointMatcher() {
		return namingStrategy;
	}

	/**
	 * Initialized with the instance after the superclass constructor has run, so a
	 * getMatchPointMatcher call made from that constructor would see null.
	 */
	private MatchPointMatcher namingStrategy = new StrutsActionRuleMatcher();

	public boolean isDeferred() {
		return false;
	}

	@Override
	protected boolean matchesEntryPoint(TransactionContext2 sequence) {
		return false;
	}

}
