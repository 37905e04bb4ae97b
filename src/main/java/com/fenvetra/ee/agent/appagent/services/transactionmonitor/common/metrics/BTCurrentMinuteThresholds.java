package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.debug.AgentDebugSerializable;

import java.util.List;

/**
 * 
 * Thresholds of the current minute, exposed for agent debug serialization.
 *
 */
public class BTCurrentMinuteThresholds implements AgentDebugSerializable {
	int slowThreshold;
	int verySlowThreshold;
	String slowMessage;
	String verySlowMessage;
	String slowThresholdForDisplay;
	String verySlowThresholdForDisplay;
	private float movingAverage;
	private List<ExitPointDescriptor> callerChain;
	private long txId;
	private String stallMessage;

	public BTCurrentMinuteThresholds deepCopy() {
		BTCurrentMinuteThresholds copy = new BTCurrentMinuteThresholds();
		copy.slowThreshold = slowThreshold;
		copy.verySlowThreshold = verySlowThreshold;
		copy.slowMessage = slowMessage;
		copy.verySlowMessage = verySlowMessage;
		copy.slowThresholdForDisplay = slowThresholdForDisplay;
		copy.verySlowThresholdForDisplay = verySlowThresholdForDisplay;
		copy.movingAverage = movingAverage;
		copy.callerChain = callerChain;
		copy.txId = txId;
		return copy;
	}

	@Override
	public String toString() {
		return strings[1] + slowThreshold + strings[0] + verySlowThreshold;
	}
	
	/**
	 * @return the slowThreshold
	 */
	public int getSlowThreshold() {
		return slowThreshold;
	}

	/**
	 * @param slowThreshold the slowThreshold to set
	 */
	public void setSlowThreshold(int slowThreshold) {
		this.slowThreshold = slowThreshold;
	}

	/**
	 * @return the verySlowThreshold
	 */
	public int getVerySlowThreshold() {
		return verySlowThreshold;
	}

	/**
	 * @param verySlowThreshold the verySlowThreshold to set
	 */
	public void setVerySlowThreshold(int verySlowThreshold) {
		this.verySlowThreshold = verySlowThreshold;
	}

	/**
	 * @return the slowMessage
	 */
	public String getSlowMessage() {
		return slowMessage;
	}

	/**
	 * @param slowMessage the slowMessage to set
	 */
	public void setSlowMessage(String slowMessage) {
		this.slowMessage = slowMessage;
	}

	/**
	 * @return the verySlowMessage
	 */
	public String getVerySlowMessage() {
		return verySlowMessage;
	}

	/**
	 * @param verySlowMessage the verySlowMessage to set
	 */
	public void setVerySlowMessage(String verySlowMessage) {
		this.verySlowMessage = verySlowMessage;
	}

	/**
	 * @return the slowThresholdForDisplay
	 */
	public String getSlowThresholdForDisplay() {
		return slowThresholdForDisplay;
	}

	/**
	 * @param slowThresholdForDisplay the slowThresholdForDisplay to set
	 */
	public void setSlowThresholdForDisplay(String slowThresholdForDisplay) {
		this.slowThresholdForDisplay = slowThresholdForDisplay;
	}

	/**
	 * @return the verySlowThresholdForDisplay
	 */
	public String getVerySlowThresholdForDisplay() {
		return verySlowThresholdForDisplay;
	}

	/**
	 * @param verySlowThresholdForDisplay the verySlowThresholdForDisplay to set
	 */
	public void setVerySlowThresholdForDisplay(String verySlowThresholdForDisplay) {
		this.verySlowThresholdForDisplay = verySlowThresholdForDisplay;
	}

	/**
	 * @return the movingAverage
	 */
	public float getMovingAverage() {
		return movingAverage;
	}

	/**
	 * @param movingAverage the movingAverage to set
	 */
	public void setMovingAverage(float movingAverage) {
		this.movingAverage = movingAverage;
	}

	public void setTransactionId(long txId, List<ExitPointDescriptor> callerChain) {
		this.txId = txId;
		this.callerChain = callerChain;
	}

	/**
	 * @return the txId
	 */
	public long getTransactionId() {
		return txId;
	}

	/**
	 * @return the callerChain
	 */
	public List<ExitPointDescriptor> getCallerChain() {
		return callerChain;
	}
	
	public void setStallMessage(String message) {
		stallMessage  = message;
	}
	
	public String getStallMessage() {
		return stallMessage;
	}
	
	private static final String [] strings = { 
		decode(""), //$NON-NLS-1$
		decode("")}; //$NON-NLS-1$

	// Reverses the XOR encoding of the string constants.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 81;
				break;
			case 1:
				key = 81;
				break;
			case 2:
				key = 114;
				break;
			case 3:
				key = 80;
				break;
			default:
				key = 101;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
