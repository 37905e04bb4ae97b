/*
 * Monitors JMS calls for a transaction monitor and handles them in one of two ways. For ordinary
 * exit calls it records the destination type and name, with the superclass driving the exit-call
 * life cycle. For classes in a fixed set it begins or ends whole transactions through the agent's
 * transaction demarcator instead. beforeExecute and afterExecute choose between these paths
 * depending on whether the current thread already has a transaction. createExitCall and
 * handleSnapshot share one JmsDestinationInfo record, which the transaction monitor holds and
 * resolveDestination fills. Log texts, reflective member names and class names all come from a
 * static table built when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DefaultMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class JmsExitCallInterceptor extends AbstractExitCallMonitor {
	/**
	 * Every decodedStrings index used below must stay within 0 to 29 and keep its meaning, because
	 * callers refer to entries only by position.
	 */
	private static final String[] decodedStrings;	private static Logger logger;
    private static final String exitCallName;
    private static final String description;
    /**
     * The intercepted class name is matched exactly against these three names in isTrackedClass,
     * so subclasses of these classes do not match.
     */
    private static final Set<String> trackedClassNames;

    static {
        // Each toXorChars call makes a new array, so every entry is built independently and the
        // order of the assignments does not matter.
        String[] parts = new String[30];
        description = decodeString(toXorChars(""));
        exitCallName = decodeString(toXorChars(""));
        parts[0] = decodeString(toXorChars(""));
        parts[1] = decodeString(toXorChars(""));
        parts[2] = decodeString(toXorChars(""));
        parts[3] = decodeString(toXorChars(""));
        parts[4] = decodeString(toXorChars(""));
        parts[5] = decodeString(toXorChars(""));
        parts[6] = decodeString(toXorChars(""));
        parts[7] = decodeString(toXorChars(""));
        parts[8] = decodeString(toXorChars(""));
        parts[9] = decodeString(toXorChars(""));
        parts[10] = decodeString(toXorChars(""));
        parts[11] = decodeString(toXorChars(""));
        parts[12] = decodeString(toXorChars(""));
        parts[13] = decodeString(toXorChars(""));
        parts[14] = decodeString(toXorChars(""));
        parts[15] = decodeString(toXorChars(""));
        parts[16] = decodeString(toXorChars(""));
        parts[17] = decodeString(toXorChars(""));
        parts[18] = decodeString(toXorChars(""));
        parts[19] = decodeString(toXorChars(""));
        parts[20] = decodeString(toXorChars(""));
        parts[21] = decodeString(toXorChars(""));
        parts[22] = decodeString(toXorChars(""));
        parts[23] = decodeString(toXorChars(""));
        parts[24] = decodeString(toXorChars(""));
        parts[25] = decodeString(toXorChars(""));
        parts[26] = decodeString(toXorChars(""));
        parts[27] = decodeString(toXorChars(""));
        parts[28] = decodeString(toXorChars(""));
        parts[29] = decodeString(toXorChars(""));
        decodedStrings = parts;
        // The logger is set inside the static block, so it exists before any instance method can
        // log.
        logger = Logger.getLogger(decodeString(toXorChars("")));
        trackedClassNames = new HashSet<String>();
        trackedClassNames.add(decodeString(toXorChars("")));
        trackedClassNames.add(decodeString(toXorChars("")));
        trackedClassNames.add(decodeString(toXorChars("")));
    }


    /** The JMS exit-call monitor has no id of its own: it counts as the transaction monitor's interceptors. */
    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
    }

    /**
     * This returns true on every call, whatever the configuration.
     */
    @Override
	protected boolean isEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailedEnabled() {
		return true;
	}

	/**
	 * Every exit call gets a new JmsDestinationInfo. createExitCall and handleSnapshot later cast
	 * the monitor's current record to this type, so the two must stay in step.
	 */
	@Override
	protected TransactionRecord createExitCallState(MethodExecutionEnvironment methodExecutionEnv)
	{
		return new JmsDestinationInfo(this);
	}

	/**
	 * If the thread already has a transaction, the call either goes on as an ordinary exit call or
	 * ends that transaction. If it has none, the only step is a lookup of the thread context.
	 */
	@Override
	public void beforeExecute(MethodExecutionEnvironment methodExecutionEnv)
	{
		TransactionContext3 transactionContext = TransactionMonitorService3.getInstance().getTransactionContext();

        if (transactionContext.getTransaction() != null) {
			ITransactionDemarcator td = AgentDelegate.getTransactionDemarcator();
			// Nothing can be begun or ended when the demarcator is missing or is a DefaultMonitor,
			// so this branch only logs and returns.
			if (td == null)
			{
				logger.debug(decodedStrings[23]);
				return;
			}
			else if (td instanceof DefaultMonitor)
			{
				logger.debug(decodedStrings[22]);
				return;
			}

			// Untracked classes, or any class while tracking is off, go to the superclass as exit
			// calls. Otherwise the transaction is ended with the call that matches how it was
			// begun, and a correlated transaction counts as continuing.
			if (!isTrackedClass(methodExecutionEnv.getClassName()) || !TransactionMonitorService3.isTrackingEnabled()) {
				super.beforeExecute(methodExecutionEnv);
			} else if(transactionContext.getTransaction().isCorrelated()) {
                // A continuing transaction is ended as continuing, not as originating.
                td.endContinuingTransactionAndRemoveCurrentThread();
            } else {
                td.endOriginatingTransactionAndRemoveCurrentThread();
			}
            // This return skips the thread-context lookup below, which applies only to threads
            // with no transaction.
            return;
		}

		if (transactionContext == null || transactionContext.getConfigurationService() == null)
		{
			return;
		}

		// The method is called only for its effect, and its return value is not used.
		TransactionMonitorService3.getTransactionMonitor().getThreadContext();
	}



    /**
     * If a transaction is active, the superclass completes the exit call. If not, a tracked
     * class's return value is treated as a message that may start a transaction.
     */
    @Override
    public void afterExecute(MethodExecutionEnvironment methodExecutionEnv) {
		TransactionContext3 transactionContext = TransactionMonitorService3.getInstance().getTransactionContext();
		if (transactionContext.getTransaction() != null) {
			super.afterExecute(methodExecutionEnv);
			return;
		}
		if (isTrackedClass(methodExecutionEnv.getClassName())) {
			Object returnValue = methodExecutionEnv.getReturnValue();
			if (returnValue == null) {
				return;
			}
			ITransactionDemarcator td = AgentDelegate.getTransactionDemarcator();
			if (td == null) {
				logger.debug(decodedStrings[23]);
				return;
			}
			else if (td instanceof DefaultMonitor) {
				logger.debug(decodedStrings[22]);
				return;
			}
			// A correlation id makes a continuing transaction. It is begun even when tracking is
			// disabled and is then ended at once.
			String correlationId = extractCorrelationId(returnValue);
			if (correlationId != null) {
                td.beginContinuingTransactionAndAddCurrentThread(correlationId, null);

				if (!TransactionMonitorService3.isTrackingEnabled()) {
					td.endContinuingTransactionAndRemoveCurrentThread();
				}
				return;
			}
			// If there is no id, an originating transaction is begun only while tracking is
			// enabled, and buildTransactionName supplies its name.
			if (TransactionMonitorService3.isTrackingEnabled()) {
				String destinationName = buildTransactionName(methodExecutionEnv);
				td.beginOriginatingTransactionAndAddCurrentThread(destinationName, null);
			}
		}
	}

    private boolean isTrackedClass(String className) {
        // Development mode treats every class name as tracked.
        return trackedClassNames.contains(className) || TransactionMonitorService3.getTransactionMonitor().isDevelopmentMode();
    }

    /**
     * The name is built as the class name, a space, then the destination name, and each part is
     * left out when empty. For example, "OrderMsg" and "orders" give "OrderMsg orders". "OrderMsg"
     * with no destination gives "OrderMsg " with a trailing space. Only "orders" gives "orders".
     */
    private String buildTransactionName(MethodExecutionEnvironment methodExecutionEnv)
    {
        ReflectiveJmsMessage reflectiveJmsMessage = new ReflectiveJmsMessage();
        reflectiveJmsMessage.initFromObject(methodExecutionEnv.getReturnValue(), methodExecutionEnv.getInvokedObject(), methodExecutionEnv.getMethodName(), logger);
        StringBuilder transactionNameBuilder = new StringBuilder();
        if (StringUtils.isNotEmpty(reflectiveJmsMessage.getClassName()))
        {
            transactionNameBuilder.append(reflectiveJmsMessage.getClassName());
            transactionNameBuilder.append(" ");
        }

        DestinationInfo destinationInfo = reflectiveJmsMessage.getDestination();

        if (destinationInfo != null &&
                StringUtils.isNotEmpty(destinationInfo.getName()))
        {
            transactionNameBuilder.append(destinationInfo.getName());
        }
        return transactionNameBuilder.toString();
    }

    /**
     * The message property named by entry 5 is read. Any exception is logged at debug level and
     * returns null. afterExecute treats that null, or a null property value, as no correlation.
     */
    private String extractCorrelationId(Object message) {
        try {
		    String correlationId = JmsMessageProperties.getStringProperty(message, decodedStrings[5]);
		    if (logger.isDebugEnabled()) {
		    	logger.debug(decodedStrings[6] + correlationId + "");
		    }
		    return correlationId;
        } catch (Exception e) {
            logger.debug(decodedStrings[4], e);
            return null;
        }
    }

    @Override
	protected ExitCall createExitCall(MethodExecutionEnvironment methodExecutionEnv, ExitCallFrame exitCallFrame)
	{
		Object invokedObject = methodExecutionEnv.getInvokedObject();
		
		// Replace the invoked object by the one it wraps so it can be inspected.
		if (invokedObject.getClass().getName().equals(decodedStrings[2]))
		{
			try
			{
				invokedObject = ReflectionUtil.getFieldValue(
					invokedObject, 
					decodedStrings[0]);
			}
			catch (ReflectionException2 e)
			{
				// If the field cannot be read, the original invoked object is kept. A warning is
				// logged unless the exception is marked suppressed.
				if (!e.isSuppressed())
				{
					logger.warn(decodedStrings[1], e);
				}
			}
		}
		
		// This is the record made by createExitCallState, now fetched back from the monitor. The
		// provider name comes from the class name of the object that is really being inspected.
		JmsDestinationInfo ji = (JmsDestinationInfo)TransactionMonitorService3.getTransactionMonitor().getTransactionRecord();
		ji.setProviderName(JmsDestinationNames.resolve(invokedObject.getClass().getName()));

		// Any failure inside resolveDestination is logged there, so the exit call is still
		// created.
		resolveDestination(invokedObject, ji);
		
		return new JmsExitCall(methodExecutionEnv, ji);
	}
	
	/**
	 * Destination lookup tries three routes. A wrapper class is delegated to
	 * resolveWrappedDestination. Otherwise instance checks against two type names give QUEUE or
	 * TOPIC, with the name taken from a two-step method chain. A name still equal to entry 15
	 * triggers a field-based fallback. Type and name are set only at the end, so an exception from
	 * the reflection steps is logged and leaves the record unchanged.
	 */
	private void resolveDestination(Object invokedObject, JmsDestinationInfo ji)
	{
		try
		{
			if (this.isWrapperClass(invokedObject))
			{
				this.resolveWrappedDestination(invokedObject, ji);
				return;
			}
			
			MessageDestinationType messageDestinationType = MessageDestinationType.UNKNOWN;
			// Entry 15 stands for "no name found yet". It starts out in destinationName and is
			// compared with equals below.
			String destinationName = decodedStrings[15];
			
			if (ReflectionUtil.isInstanceOf(decodedStrings[11], invokedObject))
			{
				messageDestinationType = MessageDestinationType.QUEUE;
				destinationName = (String)ReflectionUtil.invokeMethodChain(invokedObject, new String[] {decodedStrings[20], decodedStrings[19]});
			}
			else if (ReflectionUtil.isInstanceOf(decodedStrings[9], invokedObject))
			{
				messageDestinationType = MessageDestinationType.TOPIC;
				destinationName = (String)ReflectionUtil.invokeMethodChain(invokedObject, new String[] {decodedStrings[8], decodedStrings[14]});
			}
			
			if (destinationName.equals(decodedStrings[15]))
			{
				String destinationTypeString = (String)ReflectionUtil.getFieldChain(invokedObject, new String[] {decodedStrings[17], decodedStrings[16]});
				if (logger.isDebugEnabled()) {
					logger.debug(decodedStrings[13] + destinationTypeString + " " + destinationName);
				}
				if (destinationTypeString != null)
				{
					// The field's type text is lower-cased. It gives TOPIC if it contains entry
					// 10, and QUEUE otherwise, even when that text does not name a queue.
					messageDestinationType = destinationTypeString.toLowerCase().contains(decodedStrings[10]) ? MessageDestinationType.TOPIC : MessageDestinationType.QUEUE;
					destinationName  = (String)ReflectionUtil.getFieldChain(invokedObject, new String[] {decodedStrings[17], decodedStrings[12]});
					if (logger.isDebugEnabled()) {
						logger.debug(decodedStrings[18] + destinationName);
					}
					// A null or empty field name falls back to entry 15, while the type just
					// chosen is kept.
					if (StringUtils.isEmpty(destinationName))
					{
						destinationName = decodedStrings[15];	
					}
				}
			}
			ji.setDestinationType(messageDestinationType);
			ji.setDestinationName(destinationName);
		}
		catch (Exception e)
		{
			logger.error(decodedStrings[7] + invokedObject + "", e);
		}
	}

	/**
	 * Only an exact class-name match counts, and subclasses are not included.
	 */
	private boolean isWrapperClass(Object invokedObject)
	{
		return decodedStrings[24].equals(invokedObject.getClass().getName());
	}

	/**
	 * The destination is reached through a two-method chain and is then asked two boolean
	 * questions. Queue is checked first, and if neither question returns true the type is UNKNOWN.
	 * A null Boolean fails on unboxing with NullPointerException, and that exception, like
	 * ReflectionException2, reaches resolveDestination's catch.
	 */
	private void resolveWrappedDestination(Object invokedObject, JmsDestinationInfo ji)
		throws ReflectionException2
	{
		Object destination =
			ReflectionUtil.invokeMethodChain(
				invokedObject, 
				new String[] { decodedStrings[25], decodedStrings[26] });
		
		Boolean isQueue = (Boolean)ReflectionUtil.invokeMethod(destination, decodedStrings[29]);
		MessageDestinationType messageDestinationType = MessageDestinationType.UNKNOWN;

		if (isQueue)
		{
			messageDestinationType = MessageDestinationType.QUEUE;
		}
		else if (!isQueue && (Boolean)ReflectionUtil.invokeMethod(destination, decodedStrings[27]))
		{
			messageDestinationType = MessageDestinationType.TOPIC;
		}

		String name  = (String)ReflectionUtil.invokeMethod(destination, decodedStrings[28]);
		ji.setDestinationType(messageDestinationType);
		ji.setDestinationName(name);
	}

	@Override
	protected boolean isEntryPoint()
	{
		return false;
	}

	/**
	 * Any call here throws UnsupportedOperationException.
	 */
	@Override
	protected void injectCorrelation(MethodExecutionEnvironment methodExecutionEnv, TransactionContext5 txctx)
	{
		throw new UnsupportedOperationException(decodedStrings[21]);
	}

	@Override
	protected void handleSnapshot(MethodExecutionEnvironment methodExecutionEnv, SnapshotExitCall sec)
	{
		JmsDestinationInfo ji = (JmsDestinationInfo)TransactionMonitorService3.getTransactionMonitor().getTransactionRecord();
		
		// we may have missed gathering the destination info in the first pass,
		// go get it again in this case.
		if (ji.getDetailString() == null)
		{
			resolveDestination(methodExecutionEnv.getInvokedObject(), ji);
		}
		
		// If the second resolve also leaves the detail string null, null is passed to the
		// snapshot.
		String destinationName = ji.getDetailString();
		if (logger.isDebugEnabled()) {
			logger.debug(decodedStrings[3] + destinationName + "");
		}
		sec.setDetailString(destinationName);
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.JMS;
	}

	@Override
	public String getName() {
		return exitCallName;
	}

	public String getDescription() {
		return description;
	}
	/**
	 * The string is copied into a new array. A one-character input also has that character XORed
	 * with '_', and inputs of any other length come back as a plain copy.
	 */
	private static char[] toXorChars(final String raw) {
    	final char[] temp = raw.toCharArray();
        if (temp.length == 1) temp[0] ^= '_';
        return temp;
    }

    /**
     * Each character is XORed in place with one of five keys, chosen by index mod 5. For example,
     * index 7 gives 7 % 5 = 2, so it uses 0x2F. The result is interned. The array passed in is
     * overwritten, and callers pass the new array from toXorChars.
     */
    private static String decodeString(final char[] obf) {
    	char chars[] = obf;
        for (int i = 0, n = chars.length; i < n; i++) {
            final int key;
            switch (i % 5)
            {
                case 0: key = 0x60; break;
                case 1: key = 0x03; break;
                case 2: key = 0x2F; break;
                case 3: key = 0x32; break;
                default: key = 0x5F; break;
            }
        	chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
