/*
 * Holds one sampled thread stack with its sample time, an optional exit call, thread block, wait
 * and CPU times, lock details, a service endpoint id and an origin timestamp. Callers build it
 * through one of the constructors and fill in timing and lock data through setters. They combine
 * repeated samples of the same stack with merge or mergeSample, both of which only add thread
 * times. A lazily created map keeps integer counts per method and uri, and dump writes the times
 * and frames to a PrintWriter.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class CallStackSnapshot implements com.fenvetra.ee.util.spi.OriginAware, com.fenvetra.ee.util.spi.ThreadTimeReceiver
{

    /**
     * Marks an origin timestamp that was never supplied; hasOrigin compares against it.
     */
    public static final long unsetValue = com.fenvetra.ee.util.javaspecific.JavaConstants.UNSET_LONG;

    private final long timestamp;

    private final StackTraceArray<StackTraceElement> stackTraceList;

    /**
     * Stored as passed, without copying. sameStack, dump and isEmpty read this array, and
     * stackTraceList is built over it.
     */
    private final StackTraceElement[] stackTrace;

    private SnapshotExitCall exitCall;

    /**
     * Null until the first addCount, so the other count methods treat null as holding no counts.
     */
    private Map<String, Integer> counts;

    private long blockTime;
    private long waitTime;
    private long cpuTime;
    private String lockName;
    private String lockOwner;
    private Long serviceEndPointId;

    private final long origin;
    
    
    public CallStackSnapshot(long timestamp, StackTraceElement[] stackTrace)
    {
        // Has no exit call, and the origin becomes unsetValue, so hasOrigin returns false.
        this(timestamp, stackTrace, null, unsetValue);
    }

    public CallStackSnapshot(long timestamp, StackTraceElement[] stackTrace, SnapshotExitCall exitCall)
    {
        this(timestamp, stackTrace, exitCall, unsetValue);
    }

    public CallStackSnapshot(long timestamp, StackTraceElement[] stackTrace,
            SnapshotExitCall exitCall, long originTimestamp)
    {
        this.timestamp = timestamp;
        this.stackTrace = stackTrace;
        this.exitCall = exitCall;
        this.stackTraceList = new StackTraceArray<StackTraceElement>(this.stackTrace);
        this.origin = originTimestamp;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public SnapshotExitCall getExitCall()
    {
        return exitCall;
    }

    public void setExitCall(SnapshotExitCall call)
    {
        this.exitCall = call;
    }

    /**
     * Retrieve the stack trace list of this snapshot
     * 
     * @return the stack trace list
     */
    /** The sampled frames, outermost first. */
    public StackTraceArray<StackTraceElement> getFrames()
    {
        return stackTraceList;
    }

    /**
     * Adds the given count to the count stored for a method/uri pair.
     */
    public void addCount(String method, String uri, int count)
    {
        // The key joins method and uri with nothing between them, so pairs with the same
        // concatenation share one count, such as ("ab","c") and ("a","bc").
        String key = method + "" + uri;
        Integer value;
        boolean controlFlag = AgentFlags.controlFlag ? true : !true;
        if (counts == null)
        {
            counts = new HashMap<String, Integer>();
            // A map just created holds nothing, so both branches give null here.
            value = controlFlag ? counts.get(key) : null;
        }
        else
        {
            value = counts.get(key);
        }

        // A missing entry counts as 0: addCount("get", "/a", 2) followed by addCount("get", "/a",
        // 3) leaves 5.
        value = (value == null) ? 0 : value;
        value += count;
        counts.put(key, new Integer(value));
    }

    /**
     * Removes the count stored for a method/uri pair and returns it.
     */
    public int removeCount(String method, String uri)
    {
        if (counts == null)
        {
            return 0;
        }
        String key = method + "" + uri;
        Integer value = counts.remove(key);
        // The entry is deleted. A missing pair and a stored 0 both return 0, so only hasCount
        // tells them apart.
        return (value == null) ? 0 : value;
    }

    /**
     * Checks whether a count is stored for a method/uri pair.
     */
    public boolean hasCount(String method, String uri)
    {
        if (counts == null)
        {
            return false;
        }
        String key = method + "" + uri;
        return counts.containsKey(key);
    }

    public long getWaitTime()
    {
        return waitTime;
    }

    public long getBlockTime()
    {
        return blockTime;
    }

    public long getCpuTime()
    {
        return cpuTime;
    }

    /**
     * When samples are merged, negative values are treated as unknown; see sum.
     */
    public void setTiming(long blockTime, long waitTime, long cpuTime)
    {
        this.blockTime = blockTime;
        this.waitTime = waitTime;
        this.cpuTime = cpuTime;
    }

    /** The monitor the thread was blocked on when sampled, and the thread holding it. */
    public void setLockInfo(String lockName, String lockOwner)
    {
        this.lockName = lockName;
        this.lockOwner = lockOwner;
    }

    public String getLockName()
    {
        return lockName;
    }

    public String getLockOwner()
    {
        return lockOwner;
    }

    public boolean isBlocked()
    {
        // Depends only on whether a lock name was set; lockOwner is not checked.
        return lockName != null;
    }

    /** The service endpoint the sampled call belongs to, once one is set on the sample. */
    public void setServiceEndPointId(Long id)
    {
        this.serviceEndPointId = id;
    }

    public boolean hasServiceEndPoint()
    {
        return serviceEndPointId != null;
    }

    public Long getServiceEndPointId()
    {
        return serviceEndPointId;
    }

    /** Takes in a following sample of the same stack: its thread times add to this one's. */
    public boolean merge(CallStackSnapshot next)
    {
        // Samples carrying an exit call are never merged, and a rejected sample leaves this one
        // unchanged.
        if (!sameStack(next) || next.exitCall != null || exitCall != null)
        {
            return false;
        }
        // Only the three thread times are taken over; next's timestamp, counts, lock data,
        // endpoint and origin are dropped.
        addTimes(next);
        return true;
    }

    /** Takes in a sample handed in from outside when it matches this one (same stack and keys). */
    public boolean mergeSample(CallStackSnapshot next)
    {
        // Unlike merge, exit calls do not prevent this; only matches decides.
        if (!matches(next))
        {
            return false;
        }
        addTimes(next);
        return true;
    }

    private void addTimes(CallStackSnapshot next)
    {
        blockTime = sum(blockTime, next.blockTime);
        waitTime = sum(waitTime, next.waitTime);
        cpuTime = sum(cpuTime, next.cpuTime);
    }

    private static long sum(long a, long b)
    {
        // A negative side counts as missing: sum(-1, 30) is 30 and sum(10, 20) is 30. With two
        // negatives the second is returned, so sum(-1, -2) is -2.
        return a < 0 ? b : b < 0 ? a : a + b;
    }
    
    public boolean matches(CallStackSnapshot other) {
		// Both samples must agree on cacheability, and keys are compared only when both are
		// cacheable: the first with StringUtils.matches, the second with areEqual. Here
		// isCacheable returns false, so the result rests on sameStack unless a subclass overrides
		// these methods.
		if (this.sameStack(other) && this.isCacheable() == other.isCacheable()) {
			if (other.isCacheable()) {
				return com.fenvetra.ee.util.string.StringUtils.matches(this
						.getFirstKey(), other.getFirstKey())
						&& com.fenvetra.ee.util.string.StringUtils.areEqual(
								this.getSecondKey(), other.getSecondKey());
			} else {
				return true;
			}
		}
		return false;
	}
    
    public boolean sameStack(CallStackSnapshot other) {
		// Compares the stored arrays through CollectionUtils2.arrayEquals, not the StackTraceArray
		// wrappers.
		return CollectionUtils2.arrayEquals(stackTrace,
				other.stackTrace);
	}

    public boolean isCacheable() {
		return false;
	}
	public String getFirstKey() {
		return null;
	}

	public String getSecondKey() {
		return null;
	}

    public void dump(PrintWriter writer)
    {
        // When true, the loop below stops after printing the first frame.
        boolean controlFlag = AgentFlags.controlFlag ? true : !true;
        int i = 0;
        // The header carries block and wait time; CPU time is not printed.
        writer.println(strings[0] + blockTime + strings[1] + waitTime + "");
        do
        {
            // The loop ends once i reaches the frame count, so an empty stack prints only the
            // header.
            if (i < stackTrace.length)
            {
            }
            else break;
            StackTraceElement element = stackTrace[i];
            // Each frame line shows its index from the top and its index from the bottom, so with
            // three frames, index 0 prints 2 as the second number.
            writer.println(strings[2] + i + "" + (stackTrace.length - i - 1) + "" + element.getClassName() + ""
                    + element.getMethodName() + "" + element.getLineNumber());
            i++;
            if(controlFlag)
            {
                break;
            }
        }
        while(true);
    }

    private static final String strings[];

    public boolean isEmpty()
    {
        return stackTrace.length == 0;
    }

    @Override
    public long getOrigin()
    {
        return origin;
    }
    
    public boolean hasOrigin()
    {
        // True when the constructor was given an origin timestamp other than unsetValue.
        return (origin != unsetValue ) ? true : false;
    }
    
    static
    {
        // Fills the three dump constants. Each block XORs a literal's characters in place with a
        // key character chosen by index modulo 5, as CallResolver's decode does but with another
        // key, and then interns the result.
        String tmp[] = new String[3];
        String tmp$1 = "";
        char[] chars = tmp$1.toCharArray();
        int len = chars.length;
        char[] encodeds = chars;
        for (int i = 0; ((len = len) > i) ? true : false; i++)
        {
            char[] chars2 = encodeds;
            int i2 = i;
            char c = chars2[i2];
            char mask = '\0';
            switch (i % 5)
            {
                case 0:
                    mask = 'k';
                    break;
                case 1:
                    mask = '\025';
                    break;
                case 2:
                    mask = '9';
                    break;
                case 3:
                    mask = 'V';
                    break;
                default:
                    mask = '|';
                    break;
            }
            chars2[i2] = (char) (c ^ mask);
        }
        String st = new String(encodeds).intern();
        tmp[0] = st;

        tmp$1 = "";
        chars = tmp$1.toCharArray();
        len = chars.length;
        encodeds = chars;
        for (int i1 = 0; ((len = len) > i1) ? true : false; i1++)
        {
            char[] chars2 = encodeds;
            int i2 = i1;
            char c = chars2[i2];
            char mask = '\0';
            switch (i1 % 5)
            {
                case 0:
                    mask = 'k';
                    break;
                case 1:
                    mask = '\025';
                    break;
                case 2:
                    mask = '9';
                    break;
                case 3:
                    mask = 'V';
                    break;
                default:
                    mask = '|';
                    break;
            }
            chars2[i2] = (char) (c ^ mask);
        }
        st = new String(encodeds).intern();
        tmp[1] = st;

        tmp$1 = "";
        chars = tmp$1.toCharArray();
        len = chars.length;
        encodeds = chars;
        for (int i2 = 0; ((len = len) > i2) ? true : false; i2++)
        {
            char[] chars2 = encodeds;
            int i1 = i2;
            char c = chars2[i1];
            char mask = '\0';
            switch (i2 % 5)
            {
                case 0:
                    mask = 'k';
                    break;
                case 1:
                    mask = '\025';
                    break;
                case 2:
                    mask = '9';
                    break;
                case 3:
                    mask = 'V';
                    break;
                default:
                    mask = '|';
                    break;
            }
            chars2[i1] = (char) (c ^ mask);
        }
        st = new String(encodeds).intern();
        tmp[2] = st;

        strings = tmp;
    }
}
