/*
 * Wires a SnapshotSenderChannel and a SnapshotDispatcher to the agent scheduler and routes events
 * to them. Snapshots go to the channel, while request segments and process snapshots go to the
 * dispatcher's queues. The constructor schedules the channel, the dispatcher and a dispatcher
 * delegate as repeating tasks. A service property turns the dispatcher on or off, and checkAndRun
 * runs both inline once their scheduled runs finish.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/**
 * Collector for snapshot and segment data events.
 */
public class SnapshotManager2 implements ServicePropertyListener {
  private static final Logger logger;
  private static final String[] strings;
  /**
   * Matches the channel's 10000 ms repeat interval in the constructor.
   */
  public static final long MAX_PERIOD = 10000L;
  /**
   * Delay and period of checkTimer, in milliseconds.
   */
  private static final long MIN_PERIOD = 60000L;
  private final SnapshotSenderChannel collector;
  private final SnapshotDispatcher dispatcher;
  private ScheduledTask collectorWatch;
  private ScheduledTask dispatcherWatch;
  private ScheduledTask checkTimer;

  public SnapshotManager2(EnvironmentInfo environment, SnapshotDispatcher dispatcher, SnapshotSenderChannel collector) {
    this.dispatcher = dispatcher;
    this.collector = collector;
    // The channel first runs after 20 seconds and then every 10 seconds.
    this.collectorWatch = environment.schedule(collector, 20000L, 10000L, AgentTimeUnit.MILLISECONDS);
    this.dispatcherWatch = environment
        .schedule(dispatcher, SnapshotService.maxSnapshotBytes, SnapshotService.maxSnapshotBytes,
            AgentTimeUnit.MILLISECONDS);
    this.checkTimer = environment
        .schedule(dispatcher.createDelegate(), MIN_PERIOD, MIN_PERIOD, AgentTimeUnit.MILLISECONDS);
    logger.info(strings[3] + SnapshotService.maxSnapshotBytes + "");
  }

  public void startCollectors() {
    this.collector.start();
  }

  public void stopCollectors() {
    this.collector.stop();
    // Stopping also clears the dispatcher queues, so anything pending is discarded.
    this.dispatcher.clearQueues();
  }

  public void handleEvent(Snapshot snapshot) {
    this.collector.send(snapshot);
  }

  public void onRequestSegment(RequestSegmentData data) {
    try {
      // Segments are dropped without notice while the channel is not ready.
      if (this.collector.isReady()) {
        this.dispatcher.enqueueSegment(data);
      }
    } catch (Throwable t) {
      logger.error(strings[8], t);
    }
  }

  public void onProcessSnapshot(ProcessSnapshotData data) {
    try {
      this.dispatcher.enqueueProcessSnapshot(data);
    } catch (Throwable t) {
      logger.error(strings[4], t);
    }
  }

  public int getPendingCount() {
    // Returns the dispatcher's segment byte count, not a number of items.
    return this.dispatcher.getSegmentBytes();
  }

  public boolean isRunning() {
    // Reports whether the dispatcher's segment queue is full.
    return this.dispatcher.isSegmentQueueFull();
  }

  public void servicePropertyChanged(String serviceName, String key, String value) {
    logger.info(strings[2] + key + strings[1] + value);
    if (key.equals(strings[0])) {
      // true is passed as the fallback to StringUtils.parseBoolean.
      this.dispatcher.setEnabled(StringUtils.parseBoolean(value, true));
    }
  }

  public void checkAndRun() {
    logger.info(strings[7]);
    // Both scheduled tasks must finish within their 2000 waits; if either wait fails, nothing runs
    // and only the warning is logged. After a successful run the warning is still logged unless
    // AgentFlags.debugLevel is 0.
    if (this.collectorWatch.waitFor(2000) && this.dispatcherWatch.waitFor(2000)) {
      logger.info(strings[5]);
      this.collector.run();
      this.dispatcher.run();
      if (AgentFlags.debugLevel == 0) {
        return;
      }
    }
    logger.warn(strings[6]);
  }

  // Decoding of the obfuscated string constants.
  private static char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x31;
    }
    return chars;
  }

  private static String xorDecode(char[] chars) {
    // Each character is XORed with a key chosen by its index mod 5, and the result is interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 23;
          break;
        case 1:
          key = 18;
          break;
        case 2:
          key = 34;
          break;
        case 3:
          key = 39;
          break;
        default:
          key = 49;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static {
    strings = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
    logger = Logger.getLogger(xorDecode(toXorChars("")));
  }
}
