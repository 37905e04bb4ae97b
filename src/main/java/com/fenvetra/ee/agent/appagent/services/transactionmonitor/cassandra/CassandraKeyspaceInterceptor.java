/*
 * When a tracked method is entered with exactly one String argument and a non-null target, records
 * that string as the target's keyspace in IdentityLabelRegistry, where CassandraCurrentExitCall
 * reads it later. Nothing is done at method end. Arguments must reach onMethodBeginTracked, which
 * is why shouldPassParamsToOnMethodBegin returns true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import org.apache.log4j.Logger;

/**
 * Intercepts cassandra keyspace set commands.
 * 
 *
 */
public class CassandraKeyspaceInterceptor extends AbstractBciInterceptor {

	@Override
	public Object onMethodBeginTracked(Object invokedObject,
			String className, String methodName, Object[] methodArgs,
			int index) {
		
		// methodArgs will keep information about key space name.
		if(invokedObject != null && methodArgs != null && methodArgs.length == 1 && methodArgs[0] instanceof String){
			String keyspaceName = (String) methodArgs[0];
			IdentityLabelRegistry.setLabel(invokedObject, keyspaceName);
			if(logger.isDebugEnabled()){
				// Uses the identity hash so that the logged number names this object instance,
				// whatever its own hashCode does.
				int hashCodeModel = System.identityHashCode(invokedObject);
				logger.info(STRINGS[2] + hashCodeModel + STRINGS[1] + keyspaceName + "");
			}
		}
		// No state is needed, so onMethodEndTracked receives null as resultOfOnMethodBegin.
		return null;
	}

	@Override
	public void onMethodEndTracked(Object resultOfOnMethodBegin, Object returnValue,
			String className, String methodName, Object[] methodArgs,
			Throwable thrownException, Object interceptorState, int index) {
		
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	private static final String interceptorName = decode(prepare(""));
	private static final String[] STRINGS = {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))
	};
	private static final Logger logger = Logger.getLogger(decode(prepare("")));
	
	@Override
	public String getName() {
		return interceptorName;
	}

    /**
     * The id is the ordinal of this interceptor's constant in the registry's Id enum, so
     * reordering that enum changes it.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CassandraSetKeyspaceInterceptor.ordinal();

	@Override
	public String getDescription() {
		return STRINGS[0];
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	// Decoding of the masked string constants.
	private static char[] prepare(String s) {
		char[] cs = s.toCharArray();
		// Only one-character input gets this extra XOR with 0x3a before decode.
		if (cs.length == 1) {
			cs[0] ^= 0x3a;
		}
		return cs;
	}

	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			// The key cycles every five positions, so index 0 and index 5 are both XORed with 105.
			// The result is interned.
			switch (i % 5) {
				case 0:
					key = 105;
					break;
				case 1:
					key = 112;
					break;
				case 2:
					key = 104;
					break;
				case 3:
					key = 2;
					break;
				default:
					key = 58;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
