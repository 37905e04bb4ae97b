package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.ErrorHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ErrorLogger;
import org.apache.log4j.Level;

public class AgentErrorHandler implements ErrorHandler, DoNotObfuscate
{

	private static String CLASS_NAME = decode(prepare(""));


	private static volatile long debugErrorCount = 0;

    /**
     * Per-thread flag, raised when a rule suppression threshold has been reached.
     */
    private static final ThreadLocal<Boolean> ruleSuppressionReachedTracker = new RuleSuppressionThreadLocal();

	private static final ThreadLocal<Boolean> reentrantCheck = new ReentrantCheckThreadLocal();

    /**
     * Holds the logger context for the invocation.
     */
    private ErrorLogger logger;

        private static final String[] messages = new String[]{
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };


	private AgentErrorHandler()
	{
		// Empty constructor
	}

        
        public AgentErrorHandler(ErrorLogger logger){
            this.logger=logger;
         }

	/**
	 * Logs the error and, when error suppression is enabled, reports it to the central error
	 * registry and raises the per-thread flag once the rule suppression threshold is reached.
	 *
	 * @param loggers the message to log
	 * @param t the throwable in question
	 * @param e the error level
	 */
        
	public void safeHandleError(Object loggers, final Throwable t, final Level e)
	{
		try
		{
            reentrantCheck.set(Boolean.TRUE);
			debugErrorCount++;

			if (logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append(messages[7]).append(!ErrorRules.isInitialized());
				sb.append("\n");
				sb.append(messages[2]).append(!isLogErrorSuppressionEnabled());
				sb.append("\n");
				sb.append(messages[5]).append(!isRuleErrorSuppressionEnabled());
				sb.append("\n");
				sb.append(messages[1]).append(isLoggerOmittedFromTracking());
				sb.append("\n");
				sb.append(messages[6]).append((t == null));
				logger.debug(sb.toString());
			}
			if (!ErrorRules.isInitialized() || ((isLogErrorSuppressionEnabled() == false) && (isRuleErrorSuppressionEnabled() == false)) || (isLoggerOmittedFromTracking() == true) || (t == null))
			{
				// Rules are not yet set, no suppression is configured or the error is not tracked
				logger.log(loggers, t, e);
                                if(!AgentFlags.secondaryControlFlag){
                                    return;
                                }
			}

			SafetyGuard.setArmed(true);
                                
			//We delegate the error report to the central location responsible with error registration and evaluation.
			short errCode = reportError(new ErrorReport(logger.getName(), t.getClass().getCanonicalName()), ErrorContext.getCode(), e);

			// logger is used to log when a suppression threshold attained or no suppression is configured.
                                
			if ( (isLogErrorSuppressionEnabled() == false) || ((isLogErrorSuppressionEnabled() == true) && (ErrorRules.shouldLog(errCode) == true)) )
			{
				logger.log(loggers, t, e);
			}

			if (logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append(messages[0]).append(isRuleErrorSuppressionEnabled());
				sb.append(messages[4]).append((!ErrorRules.isWithinLimit(errCode)));
				logger.debug(sb.toString());
			}

			if  ((isRuleErrorSuppressionEnabled() == true) && (ErrorRules.isWithinLimit(errCode) == false))
			{
				ruleSuppressionReachedTracker.set(Boolean.TRUE);
			}
                       
                        
		}catch(Throwable x)
		{
			//should never throw anything ...
			if (logger != null) {
				try {
					logger.log(messages[3] + CLASS_NAME + messages[8], x, Level.ERROR);
					logger.log(loggers, t, e);
				}catch(Throwable xx) {}
			}
		}finally {
			if (reentrantCheck != null) {
				reentrantCheck.set(Boolean.FALSE);
			}
		}
	}


    /**
     * Determines if this logger should be omitted from tracking by the suppression and
     * evaluation module. This function can be overridden by sub classes.
     *
     * @return true if the logger name contains the omitted marker
     */
    protected boolean isLoggerOmittedFromTracking() {
        return logger.getName().contains(messages[10]);
    }

	public boolean safeIsHandleErrorAlreadyCalled() {

		boolean result = false;

		try {
			result = getThreadlocalReentrantCheck();


		}catch(Throwable t)
		{
			if (logger != null) {
				try {
					logger.log(messages[9], t, Level.ERROR);
				}catch(Throwable x)
				{
					// Never allowed to fail
				}
			}
		}
		return result;

	}

	private static Boolean getThreadlocalReentrantCheck(){
		if(reentrantCheck.get() == null){
			reentrantCheck.set(Boolean.FALSE);
		}
		return reentrantCheck.get();
	}

    /**
     * Reports the error to the central error registration point.
     *
     * @param report
     * @param errCode
     * @param e
     * @return the code returned by the error registry
     */
    protected short reportError(final ErrorReport report, int errCode, final Level e) {
        return ErrorRules.register(report, errCode, e);
    }

	/**
	 * A flag controlling whether log error suppression is enabled.
	 *
	 * Influenced by error suppression flags (e.g. {@link SafetyConfig#hasRuleLimit()}.
	 *
	 * @return true if log error suppression is enabled
	 */
	protected boolean isLogErrorSuppressionEnabled()
	{
		return (SafetyConfig.getInstance().hasRuleLimit() == true);
	}

	/**
	 * A flag controlling whether the per-thread suppression flag should be raised
	 * (e.g. if {@link ErrorRules#isWithinLimit} returns false).
	 *
	 * @return true if rule error suppression is enabled
	 */
	protected boolean isRuleErrorSuppressionEnabled()
	{
		return (SafetyConfig.getInstance().hasSuppressionLimit() == true);
	}

	public static boolean safeIsErrorFlagRaised() {

		boolean result = false;

		try {
			result = ruleSuppressionReachedTracker.get().booleanValue();
		}catch(Throwable t)
		{
			// Never allowed to fail
		}
		return result;
	}


	public static void safeResetRuleSuppressionThresholdFlag()
	{

		try {
			ruleSuppressionReachedTracker.set(Boolean.FALSE);

		}catch(Throwable t)
		{
			// Never allowed to fail
		}

	}

	/*
	 * Number of errors handled so far.
	 */
	public static long getDebugErrorCount()
	{
		return debugErrorCount;
	}

	/**
	 * Turns an encoded string into characters; a single character is masked with a fixed key.
	 */
	private static char[] prepare(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0xc;
		}
		return chars;
	}

	/**
	 * Decodes characters with a repeating five-value XOR key.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 40;
				break;
			case 1:
				key = 7;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 78;
				break;
			default:
				key = 12;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
