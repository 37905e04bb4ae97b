/*
 * Holds one outcome of a threshold comparison, the message that goes with it and the thresholds
 * that produced it, and maps outcomes to request user-experience categories. The static block
 * builds a threshold set with slow and very-slow limits of zero and a shared message and display
 * text. The shared DEFAULT instance is built from that set and stands for a below-threshold
 * outcome.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

/**
 * A thresholdResult merely holds the result from prior threshold evaluation computation,
 * plus the message for future use if available
 */
public class ThresholdResult
{
    private ThresholdCompareResult.Result result;
    private String message; // the threshold message
    // the thresholds that leads to result
    private BTCurrentMinuteThresholds thresholds;
    
    private static final String separator = "";
    
	/*
	 * Default thresholds, all set to 0
	 */
	private static final BTCurrentMinuteThresholds defaultThresholds;
	private static final String defaultMessage;
	private static final String defaultDisplay;
	
	/**
	 * DEFAULT is declared after this block, so the thresholds and message it captures are already
	 * assigned when it is built.
	 */
	static
	{
		defaultDisplay = "";
		defaultMessage = "";
		
		defaultThresholds = new BTCurrentMinuteThresholds();
		defaultThresholds.setSlowThreshold(0);
		defaultThresholds.setSlowMessage(defaultMessage);
		defaultThresholds.setSlowThresholdForDisplay(defaultDisplay);
		
		defaultThresholds.setVerySlowThreshold(0);
		defaultThresholds.setVerySlowMessage(defaultMessage);
		defaultThresholds.setVerySlowThresholdForDisplay(defaultDisplay);
	}
	
    /**
     * setResult and setMessage change an instance in place, so changing this shared instance
     * changes it for every holder.
     */
    public static final ThresholdResult DEFAULT =
        new ThresholdResult(ThresholdCompareResult.Result.BELOW_THRESHOLD, defaultMessage, defaultThresholds);

	public ThresholdResult (ThresholdCompareResult.Result res, String msg, BTCurrentMinuteThresholds thresholds)
	{
		result = res;
		message = msg;
		this.thresholds = thresholds;
	}
	
	/**
	 * StringBuilder.append(Object) writes "null" for a null result or message, so this never
	 * throws on unset fields.
	 */
	public String toString ()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(result);
		sb.append(separator);
		sb.append(message);
		sb.append("");
		
		return sb.toString();
	}
	
	public ThresholdCompareResult.Result getResult ()
	{
		return result;
	}
	
	public void setResult (ThresholdCompareResult.Result res)
	{
		result = res;
	}

	public String getMessage ()
	{
		return message;
	}
	
	public void setMessage (String msg)
	{
		message = msg;
	}

	public BTCurrentMinuteThresholds getThresholds ()
	{
		return thresholds;
	}
	
	/**
	 * Maps a comparison outcome to a user-experience category. ABANDONED and STALL both give
	 * STALL, EXTREMELY_SLOW gives VERY_SLOW, and a null outcome gives null.
	 */
	public static RequestUserExperience toUserExperience (ThresholdCompareResult.Result result)
	{
        RequestUserExperience experience = null;
		if ( result != null )
		{
			switch (result)
			{
				case BELOW_THRESHOLD :
					experience = RequestUserExperience.NORMAL;
					break;
				case ABANDONED :
					experience = RequestUserExperience.STALL;
					break;
				case EXTREMELY_SLOW :
					experience = RequestUserExperience.VERY_SLOW;
					break;
				case SLOW :
					experience = RequestUserExperience.SLOW;
					break;
				case STALL :
					experience = RequestUserExperience.STALL;
				    break;
				// Any outcome not listed above leaves the experience null.
				default :
					break;
			}
		}
		return experience;
	}
}
