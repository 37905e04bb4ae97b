/*
 * Collects thread snapshots keyed by thread id and prints, for each one, the thread name, the lock
 * it waits on and the name of that lock's owner. The owner name is taken from the owner's own
 * registered snapshot. The map keeps insertion order, so the dump follows registration order.
 * Registering an id again replaces its snapshot but keeps its original position. The labels come
 * from a five-entry string table decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadSnapshot;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of thread snapshots keyed by thread id.
 */
public class ThreadLockRegistry {
	/**
	 * Keyed by ThreadInfo thread id, so an owner can be found from another thread's lock owner id.
	 */
	private Map<Long,ThreadSnapshot> threadEntries=new LinkedHashMap<Long,ThreadSnapshot>();
	public void register(ThreadSnapshot ts) {
		threadEntries.put(ts.getThreadInfo().getThreadId(), ts);
	}

	public void clear() {
		threadEntries.clear();
	}
	/**
	 * Dumps lock info for all the threads registered in this registry.
	 */
	public void dumpLockInfo(PrintWriter wr) {
		boolean breakLoops = AgentFlags.breakLoops;
		wr.println();
		// The heading is printed once, before any thread entry.
		wr.println(strings[3]);
		wr.print(strings[2]);
		for (Map.Entry<Long, ThreadSnapshot> e : threadEntries.entrySet()) {
			ThreadSnapshot snapshot = e.getValue();
			wr.println();
			wr.append("").append(snapshot.getThreadInfo().getThreadName()).append(strings[1]);
			wr.println();
			String line = strings[4];
			// The lock line is printed only when the thread is waiting on a lock.
			LockInfo lockInfo = snapshot.getThreadInfo().getLockInfo();
			if (lockInfo!=null) {
				wr.print(strings[0]+snapshot.getThreadInfo().getLockInfo());
			}
			// Expects the lock owner's snapshot to be registered, because the next line reads the
			// thread info of whatever this lookup returns.
			snapshot = threadEntries.get(snapshot.getThreadInfo().getLockOwnerId());
			wr.print(line+" "+snapshot.getThreadInfo().getThreadName());
			if (breakLoops) break;
		}
		wr.println();
		wr.println();
		// The new value is based on the flag read at entry, so breakLoops is inverted once per
		// call while the toggle is set.
		if (AgentFlags.toggle) AgentFlags.breakLoops = !breakLoops;
	}

    private static final String[] strings;

    // Decodes the string table.
    static {
        // Runs five times. The default state fills index 0, states 0 to 2 fill indexes 1 to 3, and
        // state 3 fills index 4 and publishes the table. The key stays 42 for positions where i3 %
        // 5 is 4, because the switch has no default.
        String[] strArr = new String[5];
        String str2 = "";
        int i = 0;
        int i2 = -1;
        while (true) {
            char[] cArr = str2.toCharArray();
            for (int i3 = 0; i3 < cArr.length; i3++) {
                int i4 = 42;
                switch (i3 % 5) {
                    case 0:
                        i4 = 13;
                        break;
                    case 1:
                        i4 = 26;
                        break;
                    case 2:
                        i4 = 38;
                        break;
                    case 3:
                        i4 = 86;
                        break;
                }
                cArr[i3] = (char) (cArr[i3] ^ i4);
            }
            String valueOf = new String(cArr).intern();
            switch (i2) {
                case 0:
                    strArr[i] = valueOf;
                    i = 2;
                    str2 = "";
                    i2 = 1;
                    continue;
                case 1:
                    strArr[i] = valueOf;
                    i = 3;
                    str2 = "";
                    i2 = 2;
                    continue;
                case 2:
                    strArr[i] = valueOf;
                    i = 4;
                    str2 = "";
                    i2 = 3;
                    continue;
                case 3:
                    strArr[i] = valueOf;
                    strings = strArr;
                    break;
                default:
                    strArr[i] = valueOf;
                    i = 1;
                    str2 = "";
                    i2 = 0;
                    continue;
            }
            break;
        }
    }
}
