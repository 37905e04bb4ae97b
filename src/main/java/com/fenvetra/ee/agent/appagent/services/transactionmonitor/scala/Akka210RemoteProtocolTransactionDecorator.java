/*
 * Injects a value computed from the current transaction into the intercepted message object, using
 * reflection on classes loaded through that object's own class loader. At method begin, the base
 * interceptor logic runs only while a transaction is current; otherwise the SKIPPED marker is
 * returned and the end hook only logs. Every exit-call hook here is turned off by returning null
 * or false, so captureEntryState is the only hook that does real work. Classes are cached per
 * thread, per class loader, by name behind weak references, and the one-slot argument arrays are
 * reused per thread. The names and log messages are set once in the static initializer through
 * decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Passes the exit call value to the invoked message object,
 * using reflection on the message's class loader.
 */
public class Akka210RemoteProtocolTransactionDecorator extends AbstractExitPointInterceptor {
	
    /**
     * Set once in the static block and returned unchanged by getName, getDescription and
     * getInterceptorId.
     */
    private static final String name;
    private static final String description;
    private static final int interceptorId;
    private static Logger log;

    private static final String exitPointKey;

	/**
	 * Per-thread argument array that is reused on every call; captureEntryState overwrites slot 0
	 * before each reflective call, so the array must have at least one slot and may still hold the
	 * last call's value.
	 */
	private static final ThreadLocal<Object[]> argValuesCache;

	/**
	 * Per-thread parameter-type array, paired with argValuesCache; slot 0 is rewritten before each
	 * lookup that uses it.
	 */
	private static final ThreadLocal<Class<?>[]> argTypesCache;

	private static final String lookupName;

	private static final String resolverName;

	private static final String ownerName;

	private static final String primaryClassName;

	private static final String fallbackClassName;

	private static final String secondaryClassName;

	private static final String factoryMethodName;

	private static final String getterMethodName;

	private static final String initMethodName;

	private static final String setterMethodName;

	private static final String createMethodName;

	private static final String attachMethodName;

	/**
	 * Shared constant arrays: the empty pair is used for no-argument calls, and the String pair is
	 * used for calls that take one String.
	 */
	private static final Class<?>[] noArgTypes;

	private static final Object[] noArgs;

	private static final Class<?>[] stringArgTypes;

	private static final Object[] stringArgs;

	/**
	 * Per-thread map from a class loader to that loader's name-to-class cache; getClassCache fills
	 * it and loadClassCached reads and writes the inner map.
	 */
	private static final ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> classCache;

	/**
	 * Log texts addressed by index 0 to 10, which matches the 11-slot array built in the static
	 * block.
	 */
	private static final String[] messages;

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] methodParams, int methodIdentifier) {
        // Outside a transaction the base logic never runs, and the returned SKIPPED marker tells
        // onMethodEndTracked to do nothing but log.
        if (TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction() != null) {
            return super.onMethodBeginTracked(invokedObject, className, methodName, methodParams, methodIdentifier);
		}		
		return AgentState.SKIPPED;
	}
	
	@Override
	public void onMethodEndTracked(Object invokedObject, Object retVal,
			String className, String methodName, Object[] methodParams,
			Throwable throwable, Object savedState, int methodId) {
		
		// Compares by identity against the marker returned at begin, so only calls that began
		// inside a transaction reach the base end logic.
		if(savedState != AgentState.SKIPPED) {
			log.debug(messages[9]);
			super.onMethodEndTracked(invokedObject, retVal, className, methodName, methodParams, throwable, savedState,
					methodId);
			if (!AgentFlags.branchFlag) {
				return;
			}
		}
		log.debug(messages[10]);		
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	protected boolean shouldReportExitPoint() {
		return true;
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM;
	}

    /**
     * Do nothing
     *
     */
    @Override
    protected TransactionRecord createExitCallState(
            TransactionContext3 txContext,
            AbstractExitPointInterceptor interceptor,
            Object invokedObject,
            String className,
            String methodName,
            Object[] methodParams,
            int collectionLevel) {
        // With a null record and exit tracking turned off below, this interceptor never creates an
        // exit-call record.
        return null;
    }

    /**
     * No exit calls are expected
     */
    @Override
    protected boolean requiresExitCallTracking(TransactionRecord exitTxRecord) {
        return false;
    }
    
    /**
     * Do nothing
     */
    @Override
    protected ExitCallBackendInfo createExitCallHandler(
            Object invokedObject,
            String className,
            String methodName,
            Object[] methodParams,
            Throwable throwable,
            Object returnValue,
            ExitCallFrame exitCallFrame,
            TransactionRecord exitTxRecord) {
    	return null;
    }

	/**
	 * Do nothing
	 */
	protected HttpExitCallInfo resolveHttpExitCallInfo(Object invokedObject, String className, String methodName, Object[] methodParams) {
		return null;
	}

    /**
     * Do nothing
     */
    @Override
    protected void captureExitCallState(TransactionRecord txRecord, Object invokedObject, String className,
            String methodName, Object[] methodParams, Throwable throwable, Object returnValue, SnapshotExitCall capture) { }

    @Override
    protected boolean shouldCaptureEntry(int collectionLevel) {
        return true;
    }

    /**
     * We have no exit calls
     */
	@Override
	protected boolean shouldCaptureExit(int collectionLevel) {
		// Together with shouldTrackExitCall and isTrackingEnabled returning false, only the entry
		// side is captured.
		return false;
	}
    
	@Override
	protected boolean shouldTrackExitCall() {
		return false;
	}

	@Override
	protected boolean isTrackingEnabled() {
		return false;
	}    
	
	/**
	 * Fills the exit call value into the invoked message object.
	 */
    @Override
    protected void captureEntryState(Object invokedObject, String className, String methodName, Object[] methodParams,
            Throwable throwable, Object returnValue, TransactionContext5 txContext, int collectionLevel) {

    	// With no value to inject there is nothing to do, so the message is left untouched.
    	String extCallValue = ExitCallNameCache.computeExitCallName(txContext);
    	if (extCallValue == null) {
			return;
		}

        // Both the cache and every Class.forName below use the invoked object's loader, so the
        // names resolve as the message's own code sees them.
        Map<String, WeakReference<Class<?>>> refCache = getClassCache(invokedObject.getClass().getClassLoader());
        		
        ClassLoader classLoader = invokedObject.getClass().getClassLoader();
        if (log.isDebugEnabled()) {
            log.debug(messages[3] + classLoader);
        }

    	// Both classes are loaded before any reflective call; loadClassCached has already logged
    	// any load failure, and either one missing aborts with messages[7].
    	Class<?> lookupClass = loadClassCached(refCache, primaryClassName, classLoader);
		Class<?> resolverClass = loadClassCached(refCache, fallbackClassName, classLoader);
    	if (lookupClass == null || resolverClass == null) {
    		log.debug(messages[7]);
			return;
    	}
    	
		try {
			// Static no-argument call: the class object is passed both as the target and as the
			// declaring class; a null result aborts.
			Object lupmgr = ReflectionUtil.invokeMethod(lookupClass, lookupClass, factoryMethodName, noArgTypes, noArgs);
			if (lupmgr == null) {
				log.debug(messages[7]);
				return;
			}
			// Called with the constant String argument before the setter and getter below.
			ReflectionUtil.invokeMethod(lupmgr, initMethodName, stringArgTypes, stringArgs);

			Class<?> backendClass = loadClassCached(refCache, secondaryClassName, classLoader);
			Object args[] = argValuesCache.get();
			
			// Slot 0 carries extCallValue into the static one-String create call on backendClass,
			// so whatever value was computed above is the single argument.
			args[0] = extCallValue;
			Object backend = ReflectionUtil.invokeMethod(backendClass, backendClass, createMethodName, stringArgTypes, args);

			// The setter is looked up with backendClass as its parameter type, and slot 0 of the
			// shared argument array is overwritten with the created backend.
			Class<?> argTypes[] = argTypesCache.get();
			argTypes[0] = backendClass;
			args[0] = backend;
			ReflectionUtil.invokeMethod(lupmgr, setterMethodName, argTypes, args);
			// A null result from the getter falls through to the final messages[7] log without
			// attaching anything.
			Object resolver = ReflectionUtil.invokeMethod(lupmgr, getterMethodName, noArgTypes, noArgs);
			if (resolver != null) {
				Object collector = invokedObject;
				// resolverArgs is the same thread-local array as args, so slot 0 now holds the
				// resolver, and the attach method is looked up by the resolver's runtime class.
				argTypes[0] = resolver.getClass();
				Object[] resolverArgs = argValuesCache.get();
				resolverArgs[0] = resolver;
				ReflectionUtil.invokeMethod(collector, attachMethodName, argTypes, resolverArgs);
				if (log.isDebugEnabled()) {
					log.debug(messages[4] + extCallValue + messages[8] + TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction());
				}
				// Returning on success skips the trailing messages[7] log, which is reached only
				// on the failure paths.
				return;
			}
		} catch (ReflectionException2 e) {
			// A suppressed reflection failure is not logged here but still reaches the messages[7]
			// line below.
			if (!e.isSuppressed()) {
				log.error(messages[5] + e);
				log.debug(messages[6], e);
			}
		}
		catch (Exception e) {
			log.error(messages[5] + e);
			log.debug(messages[6], e);
		}
		log.debug(messages[7]);
    }

	/**
	 * Loads a class, caching it per class loader
	 */
	private Class<?> loadClassCached(Map<String, WeakReference<Class<?>>> refCache, String className, ClassLoader managerClassLoader) {

		// Uses the cached class while its weak reference is live; after it is cleared, or on a
		// first use, it loads the class again and refreshes the cache. On failure it logs and
		// returns null.
		Class<?> loadedClass = null;
		WeakReference<Class<?>> classRef = refCache.get(className);
		if (classRef != null) {
			loadedClass = classRef.get();
		}

		if(loadedClass == null) {
			try {
				// Passing true runs the class's static initializer as part of loading it.
				loadedClass = Class.forName(className, true, managerClassLoader);
				refCache.put(loadedClass.getName(), new WeakReference(loadedClass));
			} catch (Exception e) {
				log.error(messages[1] + className + messages[2] + e);
				log.debug(messages[0], e);
			}
		}
		
		return loadedClass;
	}
	
	/**
	 * Returns the class cache for the given loader
	 */
	private Map<String, WeakReference<Class<?>>> getClassCache(ClassLoader loader) {
		
		// The inner map for each loader is created lazily; because the outer map is thread-local,
		// each thread builds its own cache.
		Map<ClassLoader, Map<String, WeakReference<Class<?>>>> refCache = classCache.get();
		Map<String, WeakReference<Class<?>>> loaderCache = refCache.get(loader);
		if (loaderCache == null) {
			loaderCache = new WeakHashMap();
			refCache.put(loader, loaderCache);
		}
		return loaderCache;
	}

    /**
     * All static values are put here
     */
    static {
        // Eleven slots, matching messages indices 0 to 10.
        String[] strings = new String[11];
        name = decode(toChars(""));
        primaryClassName = decode(toChars(""));
        factoryMethodName = decode(toChars(""));
        description = decode(toChars(""));
        lookupName = decode(toChars(""));
        createMethodName = decode(toChars(""));
        ownerName = decode(toChars(""));
        resolverName = decode(toChars(""));
        fallbackClassName = decode(toChars(""));
        secondaryClassName = decode(toChars(""));
        initMethodName = decode(toChars(""));
        getterMethodName = decode(toChars(""));
        exitPointKey = decode(toChars(""));
        attachMethodName = decode(toChars(""));
        setterMethodName = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        messages = strings;
        // The id is this class's position in the registry's Id enum.
        interceptorId = FastInterceptorClassRegistry.Id.Akka210RemoteProtocolTransactionDecorator.ordinal();
        log = Logger.getLogger(decode(toChars("")));
        // Shared immutable argument sets used by the reflective calls in captureEntryState.
        noArgTypes = new Class[0];
        noArgs = new Object[0];
        stringArgTypes = new Class[] { String.class };
        stringArgs = new Object[] { decode(toChars("")) };
        argValuesCache = new ArgValuesThreadLocal();
        argTypesCache = new ArgTypesThreadLocal();
        classCache = new ClassCacheThreadLocal();
    }

    /**
     * Only a one-character input gets this extra XOR; longer inputs are returned as they are
     * before decode runs.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x78;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each character is XORed with one of five keys chosen by its index mod 5; for example,
        // index 7 gives 7 % 5 = 2 and so key 100. The result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
