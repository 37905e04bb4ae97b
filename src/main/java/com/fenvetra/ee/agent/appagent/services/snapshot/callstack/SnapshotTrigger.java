/*
 * Counts limit episodes for an AbstractCallStackSampler and reports them as an info-level
 * diagnostics event that is also logged. increment counts at most once until resetFlag clears the
 * gate. After the first report, no more are sent until clearReported or reset re-arms reporting.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.Clock;

class SnapshotTrigger
{
    /**
     * Counts episodes since the last report; reportOnce zeroes it.
     */
    private final Counter counter = new SimpleCounter(0);

    /**
     * While set, increment does not count.
     */
    private final BooleanFlag flag = new Flag(false);

    /**
     * Volatile so that a re-arm from another thread is seen by reportOnce.
     */
    private volatile boolean reported = false;

    private final CommonServices services;

    private final AbstractCallStackSampler mode;

    SnapshotTrigger(CommonServices services, AbstractCallStackSampler monitor)
    {
        this.services = services;
        mode = monitor;
    }

    /**
     * The getAndSet means only the caller that flips the flag adds to the counter. Example on a
     * fresh trigger: the first call counts 1, reports 1 and zeroes the counter. A second call
     * before resetFlag neither counts nor reports.
     */
    public void increment()
    {
        if (!flag.get() && !flag.getAndSet(true)) {
            counter.incrementAndGet();
        }
        reportOnce();
    }

    public void resetFlag()
    {
        flag.set(false);
    }

    public void clearReported()
    {
        reported = false;
    }

    /**
     * Returns the trigger to its initial state: gate open, count 0, reporting armed.
     */
    public void reset()
    {
        flag.set(false);
        counter.set(0);
        reported = false;
    }

    /**
     * The message joins the count, the sampler's period in minutes and the sampler's toString. The
     * event carries a null details map and strings[3] as its subtype.
     */
    private void reportOnce()
    {
        if (!reported) {
            int count = counter.get();
            counter.set(0);
            reported = true;
            String msg = strings[2] + count + strings[1]
                    + AbstractCallStackSampler.getPeriodMinutes() + strings[0] + mode;
            AgentEventData bizEvent = new AgentEventData(Clock.now(), NotificationSeverity.INFO,
                    EventType.APPDYNAMICS_INTERNAL_DIAGNOSTICS, null, msg);
            bizEvent.setSubType(strings[3]);

            services.publishEvent(bizEvent);
            AbstractCallStackSampler.getLogger().info(msg);
        }
    }

    private static final String[] strings;

    /**
     * Four message fragments, each made by decodeString from a literal.
     */
    static
    {
        String[] temp = new String[4];
        temp[0] = decodeString("".toCharArray());


        temp[1] = decodeString("".toCharArray());


        temp[2] = decodeString("".toCharArray());


        temp[3] = decodeString("".toCharArray());


        strings = temp;
    }

    /**
     * XORs each char in place with a key that repeats every five positions, then interns the
     * result.
     */
    private static String decodeString(char[] arr) {
        for (int index = 0; index < arr.length; index++) {
            char v0 = arr[index];
            int key;
            switch (index%5) {
                case 0: key = 5; break;
                case 1: key = 5; break;
                case 2: key = 76; break;
                case 3: key = 46; break;
                default: key = 93;
            }
            arr[index] = (char) (v0 ^ key);
        }
        String s = new String(arr);
        return s.intern();
    }
}
