/*
 * Bytecode interceptor whose begin callback returns itself as the tracking object only when
 * isTracking reports true; its end callback, which shouldCallOnMethodEnd always requests, calls
 * isTracking(false) for a non-null tracking object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

public class Struts2ResultInterceptor extends AbstractBciInterceptor {

	@Override
	public int getInterceptorId() {
		return FastInterceptorClassRegistry.Id.Struts2ResultInterceptor.ordinal();
	}

	@Override
	public Object onMethodBeginTracked(Object object, String className, String methodName, Object[] paramValues,
		int handlingId) {
		if(isTracking(true)) {
			return this;
		}
		return null;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	/**
	 * Returns false for either argument, so begin yields null and the end callback returns at its
	 * null check.
	 */
	private boolean isTracking(boolean trackingNow){
		return false;
	}

	@Override
	public void onMethodEndTracked(Object trackingObject, Object object, String className, String methodName, Object[] paramValues,
		Throwable throwable, Object returnValue, int handlingId) {
		if(trackingObject==null){
			return;
		}
		isTracking(false);
	}

	private static final String[] strings;

	public String getName() {
		return strings[1];
	}

	public String getDescription() {
		return strings[0];
	}

	static{
		// strings[1] is returned as the name and strings[0] as the description.
		strings=new String[]{
				decodeXor("".toCharArray()),
				decodeXor("".toCharArray())
		};
	}
	/**
	 * XORs each char in place with a key that repeats every five positions, then interns the
	 * resulting string.
	 */
	private static String decodeXor(char[] chars){
		int x,y=chars.length;
		for(x=0;x<y;x++){
			chars[x]^=x%5==0?0x62:x%5==1?0x7c:x%5==2?0x58:x%5==3?0x33:0xa;
		}
		return new String(chars).intern();
	}
}
