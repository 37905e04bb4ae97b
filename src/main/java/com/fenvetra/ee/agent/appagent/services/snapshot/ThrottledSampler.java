/*
 * Holds the state a Sampler needs to throttle samples: two window counters with their maximum
 * levels, a minimum depth, an enabled flag, and count, depth and last-time values that callers
 * read and write through plain accessors. isWithinLimits reports whether either counter has gone
 * above its maximum. resetWindows and resetFirstWindow zero the counters. shouldSkip decides by
 * depth alone and resets the first window whenever it lets a sample through.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.Counter;

/**
 * Used to throttle samples according to frequency and duration.
 * 
 */
public class ThrottledSampler implements Sampler {

	private int maxFirst;
	private int maxSecond;
	private Counter firstWindow = new SimpleCounter();
	private Counter secondWindow = new SimpleCounter();
	/**
	 * This stays 0 until setMinCount is called, so by default shouldSkip skips every non-negative
	 * depth.
	 */
	private int minCount;
	private boolean enabled;

	private int depth;
	private int count;

	private long lastTime;

	/**
	 * Labels placed before each counter in toString.
	 */
	private static final String[] messages = {xorDecode(""), xorDecode("")};

	/**
	 * 
	 * @param maxFirst max level per time window
	 */
	public ThrottledSampler(int maxFirst, int maxSecond) {
		this.maxFirst = maxFirst;
		this.maxSecond = maxSecond;
	}
	

	public boolean isWithinLimits() {
		// Limits are exclusive: a counter equal to its maximum is still within limits, so 5
		// against a maximum of 5 passes and 6 fails.
		if (firstWindow.get() > maxFirst) { return false; }
		if (secondWindow.get() > maxSecond) { return false; }
		return true;
	}


	public void resetWindows() {
		firstWindow.set(0);
		secondWindow.set(0);
	}

	public void resetFirstWindow() {
		firstWindow.set(0);
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.Sampler#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.Sampler#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.Sampler#getMinCount()
	 */
	@Override
	public int getMinCount() {
		return minCount;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.Sampler#setMinCount(int)
	 */
	@Override
	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.Sampler#getCount()
	 */
	@Override
	public int getCount() {
		return count;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.Sampler#setCount(int)
	 */
	@Override
	public void setCount(int count) {
		this.count = count;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.Sampler#getDepth()
	 */
	@Override
	public int getDepth() {
		return depth;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.Sampler#setDepth(int)
	 */
	@Override
	public void setDepth(int depth) {
		this.depth = depth;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.Sampler#getLastTime()
	 */
	@Override
	public long getLastTime() {
		return lastTime;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.Sampler#setLastTime(long)
	 */
	@Override
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.Sampler#shouldSkip(int, boolean)
	 */
	@Override
	public boolean shouldSkip(int depth, boolean last) {
		// Depths below minCount are sampled and start a fresh first window. With minCount 3, depth
		// 2 returns false and depth 3 returns true. The last flag does not affect the result.
		if (depth < minCount) { 
			resetFirstWindow();
			return false;
		}
		return true;
	}


	@Override
	public String toString() {
		// String concatenation renders each counter through its own toString.
		return messages[1] + firstWindow + messages[0] + secondWindow + "";
	}

	// XOR-decodes an encoded string constant
	private static String xorDecode(String s) {
		char[] chars = s.toCharArray();
		// Each char is XORed with a key picked by its index modulo 5, and the result is interned.
		for (int ii = 0; ii < chars.length; ii++) {
			int key;
			switch (ii % 5) {
				case 0: key = 3; break;
				case 1: key = 75; break;
				case 2: key = 6; break;
				case 3: key = 118; break;
				default: key = 19; break;
			}
			chars[ii] = (char) (chars[ii] ^ key);
		}
		return new String(chars).intern();
	}

}
