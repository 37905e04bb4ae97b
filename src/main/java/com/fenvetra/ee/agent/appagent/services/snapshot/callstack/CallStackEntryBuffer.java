/*
 * Keeps one slot per sampling period reported by a FullCallStackMode in a fixed-size array, and
 * publishes the filled slots once the array is full. The owner's afterReset calls record with the
 * per-period counters and flags. A period that hit no limit still takes a slot, holding null, so
 * slot position follows period order. When the write index reaches capacity, drain turns the
 * non-null slots into an index-keyed map, which is sent as an info-level diagnostics event through
 * CommonServices. The owner's onFlush calls clear, which drops pending slots without publishing.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;

import java.util.HashMap;
import java.util.Map;

class CallStackEntryBuffer
{
    /**
     * Used only to publish the drained event.
     */
    private final CommonServices services;

    /**
     * Capacity is read once at construction and never changes afterwards.
     */
    private CallStackEntry[] entries;

    /**
     * Next write index into entries, which is also the number of slots used; drain and clear set
     * it back to 0.
     */
    private int entryCount;

    /**
     * Passed into every CallStackEntry this buffer creates.
     */
    final FullCallStackMode owner;

    public CallStackEntryBuffer(FullCallStackMode owner, CommonServices services)
    {
        this.owner = owner;
        // Capacity comes from the configuration key in strings[0], with 15 used when the key is
        // not set.
        entries = new CallStackEntry[ConfigProperties.getInt(strings[0], 15)];
        entryCount = 0;
        this.services = services;
    }

    /**
     * Parameters arrive in the owner's order: secondary count, tertiary count, async count, start
     * count, grant count, overflow flag, limit flag. Example with capacity 15: fourteen quiet
     * periods store nulls at slots 0 to 13. A fifteenth period with limitReached stores an entry
     * at slot 14 and moves entryCount to 15. drain then returns a one-element map keyed "14".
     */
    public void record(int primary, int secondary, int stackCount, int mainTSample, int mainLength, boolean limitReached, boolean overLimit)
    {
        // A real entry is created only when the owner refused a snapshot or an isActive grant
        // during the period.
        if (limitReached || overLimit) {
            entries[entryCount++] = new CallStackEntry(this, primary, secondary, stackCount, mainTSample, mainLength);
        }
        // This branch also runs when AgentFlags.branchFlag is set, so a period that hit a limit
        // then takes two slots.
        if (!(limitReached || overLimit) || AgentFlags.branchFlag) {
            if (FullCallStackMode.getLogger2().isDebugEnabled()) {
                FullCallStackMode.getLogger2().debug(strings[2]);
            }
            entries[entryCount++] = null;
        }

        // The index is checked after writing. The event is sent only if at least one slot held an
        // entry, but drain resets the index either way.
        if (entryCount >= entries.length) {
            Map<String, String> buffer = drain();
            if (buffer.size() > 0) {
                AgentEventData event = new AgentEventData(Clock.now(), NotificationSeverity.INFO,
                        EventType.APPDYNAMICS_INTERNAL_DIAGNOSTICS, buffer,
                        strings[1]);
                services.publishEvent(event);
            }
        }
    }

    /**
     * Visits slots in index order. Each non-null entry is put into the map under its index as a
     * decimal string, with its toString as the value, and its slot is set to null. With
     * AgentFlags.branchFlag set, only slot 0 is examined. entryCount is reset so the next record
     * writes at 0.
     */
    private Map<String, String> drain()
    {
        boolean branchFlag = AgentFlags.branchFlag;
        Map<String, String> buffer = new HashMap<String, String>();
        for (int i = 0; i < entries.length; i++) {
            CallStackEntry entry = entries[i];
            if (entry != null) {
                entries[i] = null;
                buffer.put(i + "", entry.toString());
            }
            if (branchFlag) {
                break;
            }
        }
        entryCount = 0;
        return buffer;
    }

    /**
     * Discards pending slots without publishing; with AgentFlags.branchFlag set, only slot 0 is
     * cleared.
     */
    public void clear()
    {
        boolean branchFlag = AgentFlags.branchFlag;
        for (int i = 0; i < entries.length; i++) {
            entries[i] = null;
            if (branchFlag) {
                break;
            }
        }
        entryCount = 0;
    }

    /**
     * Index 0 is the capacity configuration key, index 1 the event message and index 2 the debug
     * message.
     */
    private static final String[] strings;

    /**
     * Each entry is built by XORing every char of a literal with a key that repeats every five
     * positions, then interning the result.
     */
    static
    {
        String[] temp = new String[3];
        char[] arr0 =("").toCharArray();
        int index0;
        char[] arr1 = arr0;
        for (index0 = 0; index0 < arr1.length; index0++) {

            char v0 = arr1[index0];
            int key;
            switch (index0%5) {
                case 0: key = 114; break;
                case 1: key = 9; break;
                case 2: key = 7; break;
                case 3: key = 67; break;
                default: key = 4;
            }
            arr1[index0] = (char) (v0 ^ key);
        }
        String tempStr0 = new String(arr1);
        temp[0] = tempStr0.intern();

        // Same transform, producing the event message at index 1.
        char[] arr11 =("").toCharArray();
        int index1;
        char[] arr12 = arr11;
        for (index1 = 0; index1 < arr12.length; index1++) {

            char v0 = arr12[index1];
            int key;
            switch (index1%5) {
                case 0: key = 114; break;
                case 1: key = 9; break;
                case 2: key = 7; break;
                case 3: key = 67; break;
                default: key = 4;
            }
            arr12[index1] = (char) (v0 ^ key);
        }
        String tempStr1 = new String(arr12);
        temp[1] = tempStr1.intern();

        // Same transform, producing the debug message at index 2.
        char[] arr2 = ("").toCharArray();
        int index2;
        char[] arr21 = arr2;
        for (index2 = 0; index2 < arr21.length; index2++) {

            char v0 = arr21[index2];
            int key;
            switch (index2%5) {
                case 0: key = 114; break;
                case 1: key = 9; break;
                case 2: key = 7; break;
                case 3: key = 67; break;
                default: key = 4;
            }
            arr21[index2] = (char) (v0 ^ key);
        }
        String tempStr2 = new String(arr21);
        temp[2] = tempStr2.intern();
        strings = temp;
    }
}
