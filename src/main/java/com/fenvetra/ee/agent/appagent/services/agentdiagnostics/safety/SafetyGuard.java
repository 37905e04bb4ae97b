/*
 * Holds the process-wide safety state in static fields and routes instrumented method reports to
 * the current NameFormatter. initialize must run first: it installs the ErrorRules checker,
 * creates the shared RuleKindMap sink and installs an ErrorReporter. Until then the reporter is
 * RequestContext.NOOP and the sink is null. setArmed arms the guard, matched rule checks disarm
 * it, and report and reportMethod act only while it is armed. activateFallback swaps in a
 * FallbackReporter and sets fallbackEngaged; the reset methods restore earlier states to different
 * degrees.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.LazyHolder;
import org.apache.log4j.Logger;

/**
 * Public facade for the safety infrastructure.
 * Delegates to active NameFormatter and coordinates reset/activation logic.
 */
public class SafetyGuard
{
	private static Logger logger;
	protected static volatile RuleKindMap sink;
	protected static volatile NameFormatter reporter;
	protected static SafetyConfig config;
	protected static ErrorRules checker;
	protected static volatile boolean fallbackEngaged;
	protected static volatile boolean armed;

	private static final String[] labels = new String[]{
			decode(prepare("")),
			decode(prepare(""))
	};

	static
	{
		logger = Logger.getLogger(decode(prepare("")));
		reporter = RequestContext.NOOP;
		fallbackEngaged = false;
		armed = false;
	}

	public static RuleKindMap getSink()
	{
		return sink;
	}

	/**
	 * A rule that the checker reports as matched disarms the guard, so the next report or
	 * reportMethod call returns at once. With no checker installed, nothing changes.
	 */
	static void onRuleCheck(int typeSort, LazyHolder<Integer> payloadGetter)
	{
		if(checker != null && checker.check(typeSort, payloadGetter))
		{
			armed = false;
		}
	}

	static void onRuleCheckSimple(int typeSort)
	{
		if(checker != null && checker.checkType(typeSort))
		{
			armed = false;
		}
	}

	public static void report(String clazz, String method, int typeSort, Class declaringClass)
	{
		try
		{
			if(!armed)
			{
				return;
			}
			// report works once per arming: it disarms before doing any work, so a later call
			// needs another setArmed(true).
			armed = false;

			if(AgentErrorHandler.safeIsErrorFlagRaised())
			{
				// The false argument lets ErrorReporter run dispatch, and the threshold flag is
				// reset afterwards. Unless AgentFlags.branchFlag is set, the fallback branch is
				// skipped for this call.
				reporter.report(false, clazz, method, typeSort, declaringClass);
				AgentErrorHandler.safeResetRuleSuppressionThresholdFlag();
				if(!AgentFlags.branchFlag)
				{
					return;
				}
			}

			if(fallbackEngaged)
			{
				// Here disabled is true, which an ErrorReporter treats as an immediate return.
				reporter.report(true, clazz, method, typeSort, declaringClass);
			}
		}
		catch(Throwable t)
		{
			try
			{
				logger.error(labels[0], t);
			}
			catch(Throwable ignored)
			{
			}
		}
	}

	public static void reportMethod(MethodExecutionEnvironment methodExecutionEnvironment)
	{
		try
		{
			// Unlike report, this does not clear armed, so repeated calls keep reporting until
			// something else disarms the guard.
			if(!armed)
			{
				return;
			}

			if(AgentErrorHandler.safeIsErrorFlagRaised())
			{
				reporter.reportMethodError(false, methodExecutionEnvironment);
				AgentErrorHandler.safeResetRuleSuppressionThresholdFlag();
				if(!AgentFlags.branchFlag)
				{
					return;
				}
			}

			if(fallbackEngaged)
			{
				reporter.reportMethodError(true, methodExecutionEnvironment);
			}
		}
		catch(Throwable t)
		{
			try
			{
				logger.error(labels[0], t);
			}
			catch(Throwable ignored)
			{
			}
		}
	}

	static void activateFallback()
	{
		if(!(reporter instanceof FallbackReporter))
		{
			// Locks the reporter object read on entry and checks again inside the lock, so when
			// several threads race only the first installs a FallbackReporter.
			synchronized(reporter)
			{
				if(!(reporter instanceof FallbackReporter))
				{
					logger.info(labels[1]);
					fallbackEngaged = true;
					reporter = new FallbackReporter(sink, config);
				}
			}
		}
	}

	public static void setReporter(NameFormatter reporter)
	{
		SafetyGuard.reporter = reporter;
	}

	public static NameFormatter getReporter()
	{
		return reporter;
	}

	static void initialize(ErrorRules checker)
	{
		SafetyGuard.checker = checker;
		sink = new RuleKindMap();
		config = SafetyConfig.getInstance();

		reporter = new ErrorReporter(
				sink,
				config);
	}

	/**
	 * fallbackEngaged keeps its value here; only resetFallback clears it.
	 */
	public static void reset()
	{
		if(sink != null)
		{
			sink.flush();
		}
		if(reporter != null)
		{
			reporter = RequestContext.NOOP;
		}
		armed = false;
	}

	public static void resetReporter()
	{
		reporter = new ErrorReporter(sink, config);
	}

	public static void setArmed(boolean armed)
	{
		SafetyGuard.armed = armed;
	}

	public static void resetFallback()
	{
		if(reporter != null)
		{
			reporter = new ErrorReporter(sink, config);
			fallbackEngaged = false;
		}
		armed = false;
	}

	// Strings are stored XOR-masked and decoded at class initialization.
	private static char[] prepare(String value)
	{
		char[] chars = value.toCharArray();
		if(chars.length == 1)
		{
			chars[0] ^= 0x1d;
		}
		return chars;
	}

	private static String decode(char[] chars)
	{
		for(int index = 0; index < chars.length; index++)
		{
			int key;
			switch(index % 5)
			{
				case 0:
					key = 51;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 66;
					break;
				default:
					key = 29;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
