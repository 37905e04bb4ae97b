/*
 * Runs a fixed number of rounds, each doing a little string-building work and then sleeping one
 * second, and prints a checksum of all rounds at the end. When an agent is present, it announces
 * the start once as an info event and counts every round in a sum metric. When no agent is loaded,
 * the same loop runs without reporting.
 */
import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;

import java.util.Collections;

/**
 * The example application the agent is loaded into: a plain program that does a little work every second for as
 * many seconds as its argument says (120 by default), so that the agent registers, polls and reports meanwhile. It
 * reports its work as a custom metric, and its start as a custom event, through the agent's API.
 *
 * Run it with the agent (see the README):
 * java -cp target/fenvetra-agent-1.0.0-SNAPSHOT.jar -javaagent:target/fenvetra-agent-1.0.0-SNAPSHOT.jar=... example/ExampleApp.java
 */
public class ExampleApp {

    public static void main(String[] args) throws InterruptedException {
        // The first argument must parse as an int, or Integer.parseInt throws
        // NumberFormatException before any work starts. Zero or a negative number gives no rounds
        // and an immediate "done".
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 120;
        // This is null when no agent runs in this JVM, which is why both uses below check it.
        IMetricAndEventReporter reporter = AgentDelegate.getMetricAndEventReporter();
        if (reporter != null) {
            reporter.publishInfoEvent("example app started", Collections.singletonMap("seconds", String.valueOf(seconds)));
        }
        long checksum = 0;
        for (int i = 0; i < seconds; i++) {
            // The int hashes are summed into a long, so the work's results are used and printed
            // rather than thrown away.
            checksum += work(i);
            if (reporter != null) {
                // Each round adds 1, so over a reporting interval the metric equals the number of
                // rounds finished.
                reporter.reportSumMetric("Example|work rounds", 1);
            }
            // The sleep comes after the work, so a run lasts about seconds times one second plus
            // the work time.
            Thread.sleep(1000L);
        }
        System.out.println("example app done after " + seconds + " s, checksum " + checksum);
    }

    /**
     * Appends the decimal value of round * i % 97 for i from 0 to 999 and returns the string's
     * hash. Round 0, for example, appends a thousand zeros.
     */
    private static long work(int round) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            text.append(round * i % 97);
        }
        return text.toString().hashCode();
    }
}
