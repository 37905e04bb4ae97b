/*
 * Measures the in-memory size of a request segment with an ObjectSizeCalculator backed by the JVM
 * Instrumentation handle. Each measurement is logged next to running statistics kept per business
 * transaction id in BtMemoryStats. A segment with a positive delayed-deep-dive offset is skipped
 * entirely, and the statistics only grow when the caller marks the measurement as post-analysis.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.memory.ObjectSizeCalculator;
import org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;

public class MemoryUsageRecorder {
  private static final Logger logger;
  private static final String[] strings;
  private final Instrumentation instrumentation;
  /**
   * Stats per business transaction id; an entry is created the first time that id is measured and
   * is never removed here.
   */
  private final ActiveRequestMap<Long, BtMemoryStats> memoryByBt = new ActiveRequestMap();


  public MemoryUsageRecorder(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;
  }

  public void recordMemoryUsage(RequestSegmentData data, boolean postAnalysis) {
    // Measures when the segment is not a delayed deep dive, or when it is but its offset is zero
    // or less; a delayed segment with offset 5 returns without measuring or logging.
    if (!data.isDelayedDeepDive() || data.getDelayedDeepDiveOffSet() <= 0) {
      // A new calculator is built for every call, so no measuring state carries over from one
      // segment to the next.
      ObjectSizeCalculator memoryMeter = new ObjectSizeCalculator(this.instrumentation,
          new ConfigLogListener(logger));
      memoryMeter.setEnabled(true);
      long size = memoryMeter.measure(data);
      BtMemoryStats memoryStats = memoryByBt.get(data.getBusinessTransactionId());
      if (memoryStats == null) {
        memoryStats = new BtMemoryStats(null);
        memoryByBt.put(data.getBusinessTransactionId(), memoryStats);
      }

      // Pre-analysis calls still create the stats entry and log the size, but leave the totals
      // untouched.
      if (postAnalysis) {
        memoryStats.add(size, data.isDelayedDeepDive());
      }

      logger.info(data.getBusinessTransactionId() + " " +
          (postAnalysis ? strings[2] : strings[1]) + strings[5] +
          (data.isDelayedDeepDive() ? strings[4] : strings[3]) +
          " " + size + strings[0] + memoryStats.toString());
    }

  }

  // Decoding of the obfuscated string constants.
  private static char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    // A single-character input gets an extra XOR before the positional pass in xorDecode.
    if (chars.length == 1) {
      chars[0] ^= 0x4e;
    }
    return chars;
  }

  private static String xorDecode(char[] chars) {
    // Each character is XORed with one of five keys chosen by its index mod 5, and the result is
    // interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 103;
          break;
        case 1:
          key = 63;
          break;
        case 2:
          key = 113;
          break;
        case 3:
          key = 23;
          break;
        default:
          key = 78;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static {
    strings = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
    logger = Logger.getLogger(xorDecode(toXorChars("")));
  }
}
