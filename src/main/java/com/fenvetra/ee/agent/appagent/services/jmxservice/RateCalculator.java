/*
 * Derives a scaled rate from successive timestamp and value samples of one series. Each call
 * compares the new sample with the one stored by the previous call and then stores the new one.
 * Calls must therefore arrive in sample order, with one series per instance.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import org.apache.log4j.Logger;

public final class RateCalculator
{
  public static final Logger LOGGER;
  protected static final int UNSET = -1;
  private final int scale;
  /**
   * -1 marks that no sample has been seen yet; calculate treats any stored timestamp of 0 or less
   * as having no baseline.
   */
  private long lastTimestamp = -1L;
  private long lastValue = -1L;
  /**
   * Pieces of the debug message that labels the raw rate, the rounded rate, dv and dt.
   */
  private static final String[] STRINGS = {
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare(""))
  };

  static {
    LOGGER = Logger.getLogger(decode(prepare("")));
  }

  public RateCalculator(int scale) {
    this.scale = scale;
  }

  public long calculate(long timestamp, long value) {
    long rate = -1L;

    // a rate needs a previous sample with an earlier timestamp
    if ((this.lastTimestamp > 0L) && (timestamp > this.lastTimestamp)) {
      long dt = timestamp - this.lastTimestamp;
      long dv = value - this.lastValue;

      // Example: scale 1, dt 2 and dv 30000 give 30000 / 20000 = 1.5, rounded to 2. A falling
      // value gives a negative rate, and scale 0 makes the divisor 0, which gives infinity or NaN
      // instead of an exception.
      float rawRate = dv / (dt * 10000.0F * this.scale);

      // Capped below 100; for example, a raw rate of 250 is reported as 99.
      if (rawRate >= 100.0F) {
        rawRate = 99.0F;
      }
      rate = Math.round(rawRate);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(STRINGS[1] + rawRate + STRINGS[2] + rate + STRINGS[3] + dv + STRINGS[0] + dt + "");
      }
    }

    // Stored even when no rate was produced, so a sample with an older timestamp becomes the new
    // baseline.
    this.lastTimestamp = timestamp;
    this.lastValue = value;
    return rate;
  }

  // Prepares an encoded string constant for decoding.
  private static char[] prepare(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0xf;
    }
    return chars;
  }

  // Decodes a string constant with a five-value XOR key.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 68; break;
      case 1:
        key = 107; break;
      case 2:
        key = 65; break;
      case 3:
        key = 127; break;
      default:
        key = 15;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
