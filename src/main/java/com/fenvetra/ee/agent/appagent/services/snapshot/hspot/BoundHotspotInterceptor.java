package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.FastInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;

/**
 * The BoundHotspotInterceptor wraps the functionality of the hotspot monitor
 * into an Interceptor that is driven by the fast interceptor system.
 */
public class BoundHotspotInterceptor extends AFastMethodInterceptor 
		implements FastInterceptor, IHotspotInterceptor, DoNotObfuscate {
	/** The Interceptor's name */
	private static final String NAME = decodeString(decodeChars(""));
	/** A description of the interceptor's functionality */
	private static final String DESCRIPTION = decodeString(decodeChars(""));
	/** The Interceptor's Interceptor ID */
	private static final FastInterceptorClassRegistry.Id ID = FastInterceptorClassRegistry.Id.BoundHotspotInterceptor;

	/**
	 * Called by the fast interceptor system when a hotspot is entered
	 * 
	 * @param ignored
	 *            - not used
	 * @param hotspotIndex
	 *            - The index of the hotspot (offset)
	 * @param data
	 *            - The hotspot data of the current thread
	 * @return 1 if the entry was recorded, 0 if an error occurred.
	 */
	@Override
	public int methodStart(int ignored, int hotspotIndex,
			final BootHotspotData data) {
		try {
			long currentTime = BootHotspotData.currentTime;
			if (data.collectCPU) {
				currentTime = BootHotspotData.threadCPUGetter
						.getCPUTimeForCurrentThread();
			}
			final int ptr = data.stackPtr;
			// Use start time for hotspot contribution
			data.startTime[ptr] = (int) (currentTime - data.txnStartTime);
			// Save the pointer to the position where the results of
			// this method will be written to or shall be appended to
			data.stack[ptr] = data.dataPtr;
			// Save if this is an exit point
			data.isExitPoint[ptr] = HotspotDirectory.isExitArray[hotspotIndex];
			data.callCount++;
			data.dataPtr += 3;
			data.stackPtr += 1;
		} catch (Throwable e) {
			data.corrupted = true;
			BootHotspotData.gotException(e, MESSAGES[0]);
			return 0;
		}
		return 1;
	}

	private static final String[] MESSAGES = {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")) };

	/**
	 * Called by the fast interceptor system when a hotspot is exited
	 * 
	 * @param objectRet
	 *            - The value stored as the first entry of the hotspot record
	 * @param monitorId
	 *            - not used
	 * @param data
	 *            - The hotspot data of the current thread
	 */
	@Override
	public void methodEnd(int objectRet, int monitorId,
			final BootHotspotData data) {
		try {
			long currentTime = BootHotspotData.currentTime;
			if (data.collectCPU) {
				currentTime = BootHotspotData.threadCPUGetter
						.getCPUTimeForCurrentThread();
			}
			int ptr = data.stackPtr - 1;
			short hPos = (short) (data.stack[ptr] & 0x7FFF);
			data.stackPtr = ptr;

			int cts = data.startTime[ptr];

			// Use end time for hotspot contribution
			int ts = (int) (currentTime - data.txnStartTime);
			int elapsed = ts - cts;

			data.runData[0 + hPos] = objectRet;

			// Save the time at which the hotspot has been entered and
			// exit (in txn relative time)
			data.runData[1 + hPos] = cts;
			data.runData[2 + hPos] = ts;

			// We are trimming entries that don't conform to our
			// cut-off threshold
			if (elapsed < data.HOTSPOT_TRIM_THRESHOLD_MS) {

				data.corrupted = (elapsed < 0);
				// Special case, we need to keep that hotspot after all
				// b/c we have children
				if (data.stack[ptr] < 0 && ptr > 0) {
					// Set the topmost bit of the hot spot location
					// that our parent referenced on the stack so that
					// it knows that we take over ownership of that position.
					data.stack[ptr - 1] |= 0xffff8000; // Set top bit
					if (!AgentFlags.debugFlag) {
						return;
					}
				}
				data.dataPtr -= 3;
			}
		} catch (IndexOutOfBoundsException e) {
			if (!data.tolerateStackCorruption) {	
				data.corrupted = true;
				BootHotspotData.gotException(e, MESSAGES[1]);
			}
		} catch (Throwable e) {
			data.corrupted = true;
			BootHotspotData.gotException(e, MESSAGES[1]);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Class getDelegator() {
		return HotspotInterceptorDelegatorBoot.class;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return NAME;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	/** {@inheritDoc} */
	@Override
	public int getInterceptorId() {
		return ID.ordinal();
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}	

	@Override
	public int getPriority() {
		return 2000;
	}

	@Override
	public Object onMethodBegin(Object invokedObject, String invokedClass,
			String invokedMethod, Object[] paramValues, int hotspotIndex) {
		throw new java.lang.UnsupportedOperationException();
	}

	@Override
	public void onMethodEnd(Object beginState, Object invokedObject, String className,
			String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int hotspotIndex) {
		throw new java.lang.UnsupportedOperationException();
	}


	private static char[] decodeChars(String src) {
		return src.toCharArray();
	}

	private static String decodeString(char[] chars) {
		for (int idx = 0, len = chars.length; idx < len; idx++)
			chars[idx] ^= (idx % 5 == 0) ? 0x68 : (idx % 5 == 1) ? 0x57 : (idx % 5 == 2) ? 0x6b : (idx % 5 == 3) ? 0x0d : 0x79;
		return new String(chars).intern();
	}
}
