/*
 * Records the text of an intercepted SOAP call's first argument on the current transaction when
 * the instrumented method begins. onMethodBeginTracked asks the transaction monitor for the
 * current transaction. Only when one exists does it pass params[0] to extractSoapText, which reads
 * two nested fields by reflection and returns their string form, or an empty string. The
 * interceptor reports that it needs parameters but neither an end callback nor a return value, so
 * all its work happens at method entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class SoapRequestInterceptor extends AbstractBciInterceptor
{
	private static final Logger logger = Logger
			.getLogger(decode(""));

	private final static String[] messages = new String[]
	{
			decode(""), //$NON-NLS-1$
			decode(""), decode(""), //$NON-NLS-1$//$NON-NLS-2$
			decode("") //$NON-NLS-1$
	};

	@Override
	public Object onMethodBeginTracked(Object target, String className,
			String methodName, Object[] params, int framework)
	{
		// A null current transaction means there is nothing to attach the text to, so the
		// reflection work is skipped entirely.
		TransactionContext5 monitoringContext =
				TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
		if (monitoringContext != null)
		{
			// params[0] is read without a length check, so the intercepted method must take at
			// least one argument; shouldPassParamsToOnMethodBegin returns true so that params is
			// filled.
			String envelopeText = extractSoapText(params[0]);
			monitoringContext.setExitDetail(envelopeText);

			if (logger.isDebugEnabled())
			{
				logger.debug(messages[3] + envelopeText);
			}
		}

		// This return value would be the method data for the end callback, which this interceptor
		// declines through shouldCallOnMethodEnd.
		return null;
	}

	public int getInterceptorId()
	{
		return FastInterceptorClassRegistry.Id.GlueJavaToSOAPCallInterceptor
				.ordinal();
	}

	public boolean shouldPassParamsToOnMethodBegin()
	{
		return true;
	}

	public boolean shouldCallOnMethodEnd()
	{
		return false;
	}

	/**
	 * Reads a nested field of the given object and returns its string form.
	 * Returns an empty string if the intermediate field is null or cannot be
	 * read.
	 * 
	 * @param soapEnvelopeObj
	 *          object to read from
	 * @return String text of the nested field.
	 */
	String extractSoapText(Object soapEnvelopeObj)
	{
		String soapText;
		try
		{
			Object mMessage =
					ReflectionUtil.getFieldValue(soapEnvelopeObj,
							messages[2]);
			// A null intermediate field yields an empty string, so setExitDetail still receives a
			// non-null value.
			if (mMessage == null)
			{
				soapText = "";
			}
			else
			{
				soapText = ReflectionUtil.getFieldValue(mMessage, messages[1]).toString();
			}
		}
		catch (ReflectionException2 e)
		{
			// Suppressed failures are not logged, but in both cases the caller gets an empty
			// string rather than an exception.
			if (!e.isSuppressed())
			{
				logger.warn(messages[0], e);
			}
			soapText = "";
		}

		return soapText;
	}

	public void onMethodEndTracked(Object target, Object returnValue,
			String className, String methodName, Object[] params,
			Throwable exception, Object methodData, int framework)
	{
		// No work
	}

	public boolean shouldPassReturnValueToOnMethodEnd()
	{
		return false;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	private static final String name = decode(""); //$NON-NLS-1$

	private static final String description = decode(""); //$NON-NLS-1$

	// Decodes an obfuscated string constant.
	private static String decode(String str)
	{
		char cArr[] = str.toCharArray();
		if (cArr.length == 1) {
			cArr[0] ^= 0x26;
		}
		for (int j = 0; j < cArr.length; j++) {
			int key;
			switch (j % 5) {
				case 0:
					key = 98;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 38;
					break;
			}
			cArr[j] ^= key;
		}
		String s = new String(cArr);
		return s.intern();
	}

}
