/*
 * Tracks whether MongoDB monitoring is switched on, based on one configuration property. register
 * subscribes this listener to that single property under one monitor name. servicePropertyChanged
 * turns each new value into a boolean and stores it only when it differs from the current state.
 * isEnabled lets other components read that state without locking. The static string table is
 * built when the class loads, so it is ready before any of these methods run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class MongoConfigListener implements ServicePropertyListener, MongoMonitorComponent
{

  private static final Logger logger;
  /**
   * volatile so that a change written by servicePropertyChanged on a config thread is visible to
   * isEnabled callers on other threads; stays false until the first differing property value
   * arrives.
   */
  private volatile boolean enabled = false;
  private static final String[] strings = new String[] {
      decode(charsOf("")),
      decode(charsOf("")),
      decode(charsOf("")),
      decode(charsOf("")) };

  static
  {
    logger = Logger.getLogger(decode(charsOf("")));
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void register(IConfigManager configManager)
  {
    String propertyName[] = new String[] { strings[2] };
    // The single-element name array limits callbacks to that one property, and this instance
    // becomes the target of every callback.
    configManager.registerConfigPropertyChangeListener(strings[3], propertyName, this);
  }

  public void servicePropertyChanged(String monitorName, String name, String value)
  {
    // name must be non-null here or equals throws; changes to any other property name are ignored.
    if (name.equals(strings[2]))
    {
      boolean enabled2 = StringUtils.parseBoolean(value, false);
      // Logging and writing only on a real transition means a repeated identical value, for
      // example true followed by true, leaves the flag alone and logs nothing.
      if (enabled != enabled2)
      {
        logger.info(strings[1] + value + strings[0] + enabled2);
        enabled = enabled2;
      }
    }
  }

  private static char[] charsOf(String str)
  {
    char[] chars = str.toCharArray();
    // Only a one-character input gets an extra XOR here before decode; longer and empty inputs
    // pass through unchanged.
    if (chars.length == 1)
      chars[0] = (char) (chars[0] ^ 0x17);
    return chars;
  }

  // XOR-decodes an obfuscated string with a five-value repeating key
  private static String decode(char[] chars)
  {
    for (int i = 0, len = chars.length; i < len; i++)
    {
      // The key repeats every five characters, so the character at index 7 uses the slot-2 mask
      // and index 10 uses the slot-0 mask.
      int slot = i % 5;
      char c = chars[i];
      int mask;
      switch (slot)
      {
      case 0:
        mask = 93;
        break;
      case 1:
        mask = 38;
        break;
      case 2:
        mask = 65;
        break;
      case 3:
        mask = 101;
        break;
      default:
        mask = 23;
      }
      chars[i] = (char) (c ^ mask);
    }
    return new String(chars).intern();
  }
}
