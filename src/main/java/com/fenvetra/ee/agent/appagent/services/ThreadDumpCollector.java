/*
 * Captures a snapshot of every live JVM thread, including the monitors and ownable synchronizers
 * each one holds, and passes it with a timestamp to the base monitor's addDump. writeThreads later
 * renders such a snapshot as text: for each thread a header line, its stack frames with each held
 * monitor placed under the frame that locked it, then its held synchronizers. Indentation and
 * labels come from a prefix and an eleven-entry string table decoded at class load. When
 * AgentFlags.breakLoops is set, every rendering loop stops after its first item.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.logmonitoring.AbstractThreadDumpMonitor;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadDump;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadDumpCollector extends AbstractThreadDumpMonitor {
    /**
     * Obtained once per instance at construction and reused for every collect call.
     */
    private ThreadMXBean threadBean;
    /**
     * Indent placed before every frame, monitor, synchronizer and lock-owner line.
     */
    private static String prefix;
    private static final String[] strings;
    private static char[] decodeChars(String s) {
        char[] array = s.toCharArray();
        if (array.length == 1) {
            array[0] = (char)(array[0] ^ 'v');
        }
        return array;
    }
    
    // Decodes the string table and the line prefix.
    static {
        // Runs eleven times. The default state fills index 0, states 0 to 8 fill indexes 1 to 9,
        // and state 9 fills index 10 and then assigns the table and the prefix.
        String[] strs = new String[11];
        String str = "";
        int i = 0;
        int i2 = -1;
        while (true) {
            String aString = decodeString(decodeChars(str));
            switch (i2) {
                case 0 :
                    strs[i] = aString;
                    i = 2;
                    str = "";
                    i2 = 1;
                    continue;
                case 1 :
                    strs[i] = aString;
                    i = 3;
                    str = "";
                    i2 = 2;
                    continue;
                case 2 :
                    strs[i] = aString;
                    i = 4;
                    str = "";
                    i2 = 3;
                    continue;
                case 3 :
                    strs[i] = aString;
                    i = 5;
                    str = "";
                    i2 = 4;
                    continue;
                case 4 :
                    strs[i] = aString;
                    i = 6;
                    str = "";
                    i2 = 5;
                    continue;
                case 5 :
                    strs[i] = aString;
                    i = 7;
                    str = "";
                    i2 = 6;
                    continue;
                case 6 :
                    strs[i] = aString;
                    i = 8;
                    str = "";
                    i2 = 7;
                    continue;
                case 7 :
                    strs[i] = aString;
                    i = 9;
                    str = "";
                    i2 = 8;
                    continue;
                case 8 :
                    strs[i] = aString;
                    i = 10;
                    str = "";
                    i2 = 9;
                    continue;
                case 9 :
                    strs[i] = aString;
                    strings = strs;
                    prefix = decodeString(decodeChars(""));
                    break;
                default :
                    strs[i] = aString;
                    i = 1;
                    str = "";
                    i2 = 0;
                    continue;
            }
            break;
        }
    }
    
    /**
     * Forwards the third and sixth arguments to the superclass with their positions swapped; the
     * other arguments keep their positions.
     */
    public ThreadDumpCollector(AgentLogger loggerFactory, String category, String subsystem, String assignedPath, String defaultTimeFormat, String requestedPath) {
        super(loggerFactory, category, requestedPath, assignedPath, defaultTimeFormat, subsystem);
        threadBean = ManagementFactory.getThreadMXBean();
    }
    
    /**
     * Uses the same argument order as the six-argument constructor, with jsonStyle appended.
     */
    public ThreadDumpCollector(AgentLogger loggerFactory, String category, String subsystem, String assignedPath, String defaultTimeFormat, String requestedPath, boolean jsonStyle) {
        super(loggerFactory, category, requestedPath, assignedPath, defaultTimeFormat, subsystem, jsonStyle);
        threadBean = ManagementFactory.getThreadMXBean();
    }
    
    @Override
    public void collect() {
        // Both true flags ask the JVM for locked monitors and synchronizers. Without them, those
        // arrays come back empty and the monitor and lock lines would never print.
        ThreadInfo[] infoArray = threadBean.dumpAllThreads(true, true);
        addDump (new ThreadDump(
          System.currentTimeMillis(), infoArray));
    }
    
    @Override
    protected void writeThreads(ThreadInfo[] threads, PrintWriter writer) {
        boolean breakLoops = AgentFlags.breakLoops;
        writer.println();
        writer.println(strings[4]);
        writer.println();
        ThreadInfo[] threadArray = threads;
        int length = threadArray.length;
        for (int i = 0; i < length; i++) {
            ThreadInfo threadInfo = threadArray[i];
            writeThreadInfo(threadInfo, writer);
            writeLockInfo(threadInfo.getLockedSynchronizers(), writer);
            if (breakLoops) { AgentFlags.toggle = !AgentFlags.toggle;break; }
        }
        writer.println();
    }
    
    /**
     * For frame i, every held monitor whose locked stack depth equals i is printed right after
     * that frame. Example: a monitor at depth 0 appears under the top frame. A monitor reporting
     * depth -1 matches no frame and is not printed.
     */
    private void writeThreadInfo(ThreadInfo threadInfo, PrintWriter writer) {
        boolean breakLoops = AgentFlags.breakLoops;
        StringBuilder sb = new StringBuilder();
        writeThreadHeader(threadInfo, writer);
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        MonitorInfo[] lockedMonitors = threadInfo.getLockedMonitors();
        for (int i = 0;i < stackTrace.length; i++) {
            // The builder is reused, so it is cleared before each line to keep earlier text out.
            sb.setLength(0);
            StackTraceElement ste = stackTrace[i];
            sb.append(prefix).append(strings[0]).append(ste.toString());
            writer.println(sb.toString());
            MonitorInfo[] monitorInfoArray = lockedMonitors;
            int length = monitorInfoArray.length;
            for (int j = 0; j < length; j++) {
                MonitorInfo monitorInfo = monitorInfoArray[j];
                if (monitorInfo.getLockedStackDepth() == i) {
                    sb.setLength(0);
                    sb.append(prefix).append(strings[1]).append(monitorInfo);
                    writer.println(sb.toString());
                }
                if (breakLoops) { break; }
            }
            if (breakLoops) { break; }
        }
        writer.println();
    }
    
    private void writeThreadHeader(ThreadInfo threadInfo, PrintWriter writer) {
        // The header runs name, strings[7], id, strings[9] and state, and then optional lock,
        // suspended and native markers are appended on the same line.
        StringBuilder sb = new StringBuilder(new StringBuilder().append(new StringBuilder().append(new StringBuilder().append("").append(threadInfo.getThreadName()).toString()).append(strings[7]).toString()).append(threadInfo.getThreadId()).append(strings[9]).append(threadInfo.getThreadState()).toString());
        if (threadInfo.getLockName() != null) {
            sb.append(new StringBuilder().append(strings[10]).append(threadInfo.getLockName()).toString());
        }
        if (threadInfo.isSuspended()) {
            sb.append(strings[5]);
        }
        if (threadInfo.isInNative()) {
            sb.append(strings[8]);
        }
        writer.println(sb.toString());
        if (threadInfo.getLockOwnerName() != null) {
            // The owner line reuses strings[7] as the separator before the id, the same text used
            // between name and id in the header.
            writer.println(new StringBuilder().append(new StringBuilder().append(new StringBuilder().append(new StringBuilder().append(new StringBuilder().append(prefix).append(strings[6]).toString()).append(threadInfo.getLockOwnerName()).toString()).append(strings[7]).toString()).append(threadInfo.getLockOwnerId()).toString()));
        }
    }
    
    /**
     * The count line always shows the full array length, even when breakLoops stops the listing
     * after one entry.
     */
    private void writeLockInfo(LockInfo[] locks, PrintWriter writer) {
        boolean breakLoops = AgentFlags.breakLoops;
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append(strings[3]).append(locks.length);
        writer.println(sb.toString());
        LockInfo[] lockInfoArray = locks;
        int length = lockInfoArray.length;
        for (int i = 0; i < length; i++) {
            LockInfo lockInfo = lockInfoArray[i];
            sb.setLength(0);
            sb.append(prefix).append(strings[2]).append(lockInfo);
            writer.println(sb.toString());
            if (breakLoops) {break;}
        }
        writer.println();
    }
    
    /**
     * XORs each char in place with a key chosen by position modulo 5 and interns the resulting
     * string.
     */
    private static String decodeString(char[] cArr) {
        char[] cArr2 = cArr;
        int length = cArr2.length;
        int i = 0;
        while (length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 118;
                    break;
            }
            cArr2[i] = (char)(cArr2[i] ^ key);
            i++;
            length = cArr2.length;
        }
        return new String(cArr2).intern();
    }
}
