/*
 * Ties snapshot collection to queue pressure. As a BaseThresholdMonitor it receives degraded and
 * recovered callbacks for a BoundedQueue. It turns snapshots off on the SnapshotManager when the
 * queue is at least 80% full and turns them back on when the queue recovers. The name given to the
 * constructor only labels debug messages.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.BaseThresholdMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.collections.bounded.BoundedQueue;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

public class QueueThresholdMonitor extends BaseThresholdMonitor {
  private static final Logger logger;
  private static final String componentName;
  private static final String componentType;
  /**
   * Fraction of capacity at which degradation turns snapshots off; onDegraded repeats this value
   * as the literal 0.8D, so both must change together.
   */
  private static final double FULL_THRESHOLD = 0.8;
  private final String name;
  private SnapshotManager controller;
  private static final String[] strings;

  protected Logger getLogger() {
    return logger;
  }

  public QueueThresholdMonitor(String name, EnvironmentInfo environment, CommonServices services,
      IConfigManager configManager, SnapshotManager controller) {
    // componentName and componentType are set in the static initializer, which always runs before
    // any instance is constructed.
    super(services, environment, configManager, componentName, componentType);
    this.name = name;
    this.controller = controller;
  }

  protected void onRecovered(BoundedQueue queue) {
    // Snapshots are re-enabled on every recovery, even when onDegraded left them on.
    this.controller.setSnapshotsEnabled(true);
    if (this.getLogger().isDebugEnabled()) {
      this.getLogger().debug(strings[0]);
    }

  }

  protected void onDegraded(BoundedQueue queue) {
    // With capacity 100, a degraded callback disables snapshots at 80 or more entries; at 79 it
    // does nothing.
    if (queue.size() >= queue.getLimit().capacity() * 0.8D) {
      if (this.getLogger().isDebugEnabled()) {
        this.getLogger().debug(this.name + strings[1]);
      }

      this.controller.setSnapshotsEnabled(false);
    }

  }

  // Decoding of the obfuscated string constants.
  private static char[] toXorChars(String s) {
    // A single-character input gets an extra XOR before the positional pass in xorDecode.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x29;
    }
    return chars;
  }

  private static String xorDecode(char[] chars) {
    // Each character is XORed with a key chosen by its index mod 5, and the result is interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 1;
          break;
        case 1:
          key = 40;
          break;
        case 2:
          key = 69;
          break;
        case 3:
          key = 14;
          break;
        default:
          key = 41;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static {
    String[] decoded = new String[2];
    componentName = xorDecode(toXorChars(""));
    componentType = xorDecode(toXorChars(""));
    decoded[0] = xorDecode(toXorChars(""));
    decoded[1] = xorDecode(toXorChars(""));
    strings = decoded;
    logger = Logger.getLogger(xorDecode(toXorChars("")));
  }
}
