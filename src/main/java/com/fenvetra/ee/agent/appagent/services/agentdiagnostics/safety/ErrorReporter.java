/*
 * Decides, for each reported method, whether a raised agent error flag should be recorded or
 * should switch the shared SafetyGuard to its fallback reporter. SafetyGuard builds it over a
 * RuleKindMap sink and the SafetyConfig singleton, then calls report or reportMethodError. Both
 * calls funnel into dispatch, which reads the global error flag and then uses
 * config.isSuppressionEnabled to choose between activating the fallback and recording the class,
 * method and return-type sort. Any Throwable raised inside report is logged and swallowed, so the
 * instrumented caller never sees it.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import org.apache.log4j.Logger;

/**
 * Default implementation of {@link NameFormatter} that activates the fallback reporter
 * when the agent error flag has been raised.
 */
class ErrorReporter implements NameFormatter
{
	private static Logger logger;
	protected RuleKindMap handler;
	protected SafetyConfig config;
	/**
	 * Message logged with the Throwable whenever report catches a failure; it is decoded once, so
	 * every call reuses the same interned String.
	 */
	private static final String errorLabel = decode(prepare(""));

	static
	{
		logger = Logger.getLogger(decode(prepare("")));
	}

	public ErrorReporter(RuleKindMap handler, SafetyConfig config)
	{
		this.handler = handler;
		this.config = config;
	}

	/**
	 * Reports the error if the agent error flag is raised and the service is not disabled.
	 * */
	public void report(boolean disabled, String className, String methodName, int methodReturnTypeSort, Class declaringClass)
	{
		try
		{
			if(disabled)
			{
				return;
			}

			this.dispatch(className, methodName, methodReturnTypeSort, declaringClass);
		}
		catch(Throwable t)
		{
			// The logging call is wrapped as well, so even a failing logger cannot let an
			// exception escape into the instrumented method that called report.
			try
			{
				logger.error(errorLabel, t);
			}
			catch(Throwable ignored)
			{
			}
		}
	}

	protected void reportViolation(String className, String methodName, int methodReturnTypeSort)
	{
	}

	protected void dispatch(String className, String methodName, int methodReturnTypeSort, Class declaringClass)
	{
		if(!this.isErrorFlagRaised())
		{
			return;
		}

		// With suppression enabled, SafetyGuard's reporter is replaced by a FallbackReporter that
		// shares the same sink and config. Otherwise the call is only recorded in the shared
		// RuleKindMap.
		if(this.config.isSuppressionEnabled())
		{
			activateReporter();
		}
		else
		{
			this.handler.record(className, methodName, methodReturnTypeSort);
		}
	}

	/**
	 * Activates the fallback reporter.
	 * */
	private void activateReporter()
	{
		SafetyGuard.activateFallback();
	}

	protected boolean isErrorFlagRaised()
	{
		return AgentErrorHandler.safeIsErrorFlagRaised();
	}

	public void reportMethodError(boolean disabled, MethodExecutionEnvironment methodExecutionEnvironment)
	{
		// The return-type sort comes from ErrorContext rather than the environment, and no
		// declaring class is passed, so dispatch receives null for it.
		int methodReturnTypeSort = ErrorContext.getTypeSort();
		this.report(
				disabled,
				methodExecutionEnvironment.getClassName(),
				methodExecutionEnvironment.getMethodName(),
				methodReturnTypeSort,
				null);
	}

	public void setConfig(SafetyConfig config)
	{
		this.config = config;
	}

	void setHandler(RuleKindMap instance)
	{
		this.handler = instance;
	}

	public void flush()
	{
		// Guarded because both the constructor and setHandler accept whatever handler they are
		// given, including null.
		if(handler != null)
		{
			this.handler.flush();
		}
	}

	public void clear()
	{
	}

	// Strings are stored XOR-masked and decoded at class initialization.
	private static char[] prepare(String value)
	{
		char[] chars = value.toCharArray();
		if(chars.length == 1)
		{
			chars[0] ^= 0x20;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its index modulo 5, cycling through five
	 * keys, then interns the result.
	 */
	private static String decode(char[] chars)
	{
		for(int index = 0; index < chars.length; index++)
		{
			int key;
			switch(index % 5)
			{
				case 0:
					key = 80;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 37;
					break;
				case 3:
					key = 12;
					break;
				default:
					key = 32;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
