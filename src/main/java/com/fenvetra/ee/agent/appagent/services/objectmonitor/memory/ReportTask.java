/*
 * Periodic progress report for a MemoryMonitor: unless the monitor has stopped, each run builds a
 * message around the tracked-object count, writes it to the monitor's logger and sends it as an
 * event through the monitor's reporter.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.util.javaspecific.Task;

class ReportTask implements Task
{
    /**
     * Reused across runs and reset to empty at the start of each run.
     */
    private StringBuilder buffer;

    final MemoryMonitor owner;


    private ReportTask(final MemoryMonitor owner)
    {
        this.owner = owner;
        buffer = new StringBuilder();
    }

    // Used by MemoryMonitor; the marker argument is not used.
    ReportTask(final MemoryMonitor owner, final TaskAccessMarker marker)
    {
        this(owner);
    }


    @Override
    public void run()
    {
        // A run that begins after finish has set stopped does nothing, because finish cancels the
        // task without interrupting it.
        if (MemoryMonitor.isStopped(owner)) return;

        buffer.setLength(0);
        buffer.append(strings[2]).append(strings[1]).append(MemoryMonitor.getTrackedCount(owner)).append(strings[0]);

        String tip = buffer.toString();
        MemoryMonitor.getLogger(owner).info(tip);
        MemoryMonitor.getReporter(owner).sendEvent(tip);
    }

    private static final String[] strings;

    /**
     * Each entry is built at class load by XORing every char of its literal with a key that cycles
     * over five values by index.
     */
    static
    {
        char[] t;

        t = "".toCharArray();
        int n = t.length;
        for (int i = 0; n > i; i++) t[i] ^= i % 5 == 0 ? 95 : i % 5 == 1 ? 48 : i % 5 == 2 ? 105 : i % 5 == 3 ? 92 : 113;
        final String s0 = new String(t).intern();

        t = "".toCharArray();
        n = t.length;
        for (int i = 0; n > i; i++)
            t[i] ^= i % 5 == 0 ? 95 : i % 5 == 1 ? 48 : i % 5 == 2 ? 105 : i % 5 == 3 ? 92 : 113;
        final String s1 = new String(t).intern();

        t = "".toCharArray();
        n = t.length;
        for (int i = 0; n > i; i++)
            t[i] ^= i % 5 == 0 ? 95 : i % 5 == 1 ? 48 : i % 5 == 2 ? 105 : i % 5 == 3 ? 92 : 113;
        final String s2 = new String(t).intern();

        strings = new String[]{s0, s1, s2};
    }
}
