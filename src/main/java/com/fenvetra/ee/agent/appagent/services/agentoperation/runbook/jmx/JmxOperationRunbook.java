/*
 * Handles a JMX operation request through AbstractRunbookExecutor, which is constructed with a
 * JmxOperationSpec. doExecute pulls the object name, attribute name and action from the input
 * arguments and fails on the first one that is missing. A value argument is required only when the
 * action equals the name of JMXActionOperation.SET. Once these checks pass, buildResult returns a
 * succeeded RunbookResult.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.OperationHandler;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.AbstractRunbookExecutor;
import com.fenvetra.ee.agent.runbook.RunbookResult;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import org.apache.log4j.Logger;

import java.util.Map;

public class JmxOperationRunbook extends AbstractRunbookExecutor implements OperationHandler
{

	private static final Logger logger;
	private static final String[] labels;

	static
	{
		String[] strings = new String[5];
		strings[0] = decode(prepare(""));
		strings[1] = decode(prepare(""));
		strings[2] = decode(prepare(""));
		strings[3] = decode(prepare(""));
		strings[4] = decode(prepare(""));
		labels = strings;
		logger = Logger.getLogger(decode(prepare("")));
	}

	public JmxOperationRunbook()
	{
		super(new JmxOperationSpec());
	}

	@Override
	protected RunbookResult doExecute(String operationName, Map<String, String> inputArguments, AppAgentOperation aao)
	{
		String objectName = getRequiredArgument(labels[1], inputArguments);
		if(objectName == null)
		{
			return RunbookResult.failed();
		}

		String name = getRequiredArgument(labels[2], inputArguments);
		if(name == null)
		{
			return RunbookResult.failed();
		}

		// Arguments are checked in this order, so a request missing both the object name and the
		// action fails on the object name. The action has to be read before deciding whether a
		// value is needed.
		String action = getRequiredArgument(labels[0], inputArguments);
		if(action == null)
		{
			return RunbookResult.failed();
		}

		String value = null;
		// For example, an action naming SET with no value fails, while any other action leaves
		// value null and still succeeds.
		if(action.equals(JMXActionOperation.SET.getName()))
		{
			value = getRequiredArgument(labels[3], inputArguments);
			if(value == null)
			{
				return RunbookResult.failed();
			}
		}

		return buildResult(objectName, name, action, value);
	}

	private RunbookResult buildResult(String objectName, String attr, String action, String value)
	{
		RunbookResult result = RunbookResult.succeeded();
		result.getData().put(labels[4], "");
		return result;
	}

	@Override
	protected Logger getLogger()
	{
		return logger;
	}

	// Strings are stored XOR-masked and decoded at class initialization.
	private static char[] prepare(String value)
	{
		char[] chars = value.toCharArray();
		if(chars.length == 1)
		{
			chars[0] ^= 0x70;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its index modulo 5, then interns the
	 * result.
	 */
	private static String decode(char[] chars)
	{
		for(int index = 0; index < chars.length; index++)
		{
			int key;
			switch(index % 5)
			{
				case 0:
					key = 99;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 17;
					break;
				default:
					key = 112;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

}
