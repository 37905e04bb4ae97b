/*
 * Turns each intercepted call into a transaction boundary on the current thread, working through a
 * LocalPojoEntryPoint delegate and the monitor's ThreadTracker. When the call begins, any
 * transaction already open on the thread is ended through the delegate, and the thread's tracking
 * state is then cleaned up. When the call returns and the collector reports a transaction but
 * holds none, a non-null return value names and starts a new one. Failures in either hook are
 * logged and end in the same cleanup, and neither hook hands a value back.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThreadTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.LocalPojoEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

public class SpringIntegrationReceiveInterceptor extends PojoEntryPoint {
    private static final Logger logger = Logger.getLogger(xorDecode(xorToChars("")));
    private static final String name = xorDecode(xorToChars(""));
    private static final String description = xorDecode(xorToChars(""));
    /**
     * Set in the static block at the end of the class, from the ordinal of this interceptor's
     * entry in FastInterceptorClassRegistry.Id.
     */
    private static final int interceptorId;
    private final LocalPojoEntryPoint delegate;
    private final ThreadTracker threadTracker;
    private static final String[] strings = new String[] {
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars(""))
    };

    /**
     * The thread tracker is fetched once here, so the transaction monitor from
     * TransactionMonitorService3 must exist before this interceptor is constructed.
     */
    public SpringIntegrationReceiveInterceptor() {
        delegate = new LocalPojoEntryPoint();
        threadTracker = TransactionMonitorService3.getTransactionMonitor().getThreadTracker();
    }
    @Override
    public Object onMethodBeginTracked(Object object, String className, String methodName, Object[] args, int invocationId) {
        try {
            TransactionContext3 dataCollector = threadTracker.getDataCollector();
            TransactionContext5 currentDef = dataCollector.getTransaction();
            // currentDef is read before this check so that it can still be logged after the
            // delegate has cleared the thread's transaction.
            if (dataCollector.hasTransaction() && dataCollector.getTransaction() != null) {
                Byte entryType = toByte((byte)3);
                // Ends the open transaction with entry type 3, no throwable and no return value,
                // under this call's invocation id.
                delegate.onMethodEndTracked(entryType, object, className, methodName, args, null, null, invocationId);
                // If ending it already removed the transaction, the method returns here without
                // finishTracking unless AgentFlags.fallThroughFlag is set. Otherwise the leftover
                // state is cleaned up below.
                if (dataCollector.getTransaction() == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[8] + currentDef);
                    }
                    if (!AgentFlags.fallThroughFlag) {
                        return null;
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[6] + currentDef);
                }
                finishTracking();
            }
        } catch (Throwable t) {
            logger.error(strings[7], t);
            finishTracking();
            return null;
        }
        return null;
    }

    /**
     * Cleanup for the thread: marks the active definition completed while holding its monitor,
     * aborts its snapshot if it has one, and clears the tracker's context. Any error is logged and
     * swallowed, so the catch blocks that call this cannot throw from it.
     */
    protected void finishTracking() {
        try {
            TransactionContext5 definition = threadTracker.getActiveDefinition();
            logger.warn(strings[0] + definition);
            if (null != definition) {
                synchronized (definition) {
                    definition.setCompleted(true);
                }
                if (definition.hasSnapshot()) {
                    Snapshot snapshot = definition.getSnapshot();
                    if (null != snapshot) {
                        snapshot.abort();
                    }
                }
            }
            threadTracker.clearContext();
        }
        catch(Throwable t){
            logger.error(strings[1],t);
        }
    }

	@Override
	public void onMethodEndTracked(Object entryType, Object object, String className, String methodName, Object[] parameters, Throwable throwable, Object returnValue, int invocationId) {
		try {
			TransactionContext3 dataCollector = threadTracker.getDataCollector();
			// Acts only when hasTransaction() is true yet getTransaction() is null and the call
			// returned something. A null return value leaves the thread untouched.
			if (dataCollector.hasTransaction() && null == dataCollector.getTransaction() && null != returnValue) {
                String requestName = ClassNameResolver.getNameFromObject(returnValue);
                if (logger.isDebugEnabled()) {
					logger.debug(strings[5] + requestName);
				}
                // A null name leaves the tracker's request name unchanged before the delegate
                // begins the transaction.
                if (null != requestName) {
                    threadTracker.setRequestName(requestName);
                }
                delegate.onMethodBeginTracked(object, className, methodName, parameters, invocationId);
                if (logger.isDebugEnabled()) {
                    if (dataCollector.getTransaction() != null) {
                        logger.debug(strings[2] + dataCollector.getTransaction());
                        if (!AgentFlags.fallThroughFlag) {
                            return;
                        }
                    }
					logger.debug(strings[4]);
				}
			}
			return;
		} catch (Throwable e) {
			logger.error(strings[3], e);
			finishTracking();
			return;
		}
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

    // Single-character values get an extra XOR before decoding.
    private static char[] xorToChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 29;
        }
        return chars;
    }

    // Decodes an encoded string constant with a repeating five-value XOR key.
    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
            case 0:
                key = 90;
                break;
            case 1:
                key = 34;
                break;
            case 2:
                key = 81;
                break;
            case 3:
                key = 126;
                break;
            default:
                key = 29;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return (new String(chars)).intern();
    }

    static {
        interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationReceiveEntryInterceptor.ordinal();
    }
}
