/*
 * Keeps a reference to one pending JmxInvokeTask on the given EnvironmentInfo executor and decides
 * when to schedule it from the started, active and configured flags. start marks the scheduler
 * started and schedules at the configured poll interval if it is already active. setActive
 * schedules only once configure has been called, using the poll interval when started and a 600
 * second delay when not. configure records the immediate value, marks the scheduler configured and
 * replays the current active state, so an activation that arrived earlier takes effect then.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxServiceConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.Activatable;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.apache.log4j.Logger;

/**
 * Schedules the task that invokes the JMX operation and processes the results.
 */
public class MBeanPollScheduler implements Activatable
{
  private static final Logger logger;
  /**
   * Volatile, so flag changes made on one thread are visible to threads that later call start,
   * setActive or configure.
   */
  private volatile boolean active = false;
  private volatile boolean started = false;

  private final MBeanRuleManager source;
  private final JmxMetricService sink;
  private final EnvironmentInfo executor;
  /**
   * Only the latest scheduled task is held; scheduleTask cancels the previous one before replacing
   * it.
   */
  private volatile ScheduledTask pendingTask;
  private volatile boolean immediate;
  private volatile boolean configured = false;

  public MBeanPollScheduler(MBeanRuleManager source, JmxMetricService sink, EnvironmentInfo executor, boolean immediate)
  {
    this.source = source;
    this.sink = sink;
    this.executor = executor;
    this.immediate = immediate;
  }

  public void start()
  {
    started = true;
    logger.info(strings[1]);
    // Unlike setActive, this path does not check configured, so start on an active scheduler
    // schedules right away.
    if (isActive())
    {
      logger.info((new StringBuilder()).append(strings[2]).append(JmxServiceConfig.pollIntervalSeconds).append(strings[0]).toString());
      scheduleTask(JmxServiceConfig.pollIntervalSeconds);
    }

  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active)
  {
    this.active = active;
    // Without configure, activation only records the flag; configure replays it later.
    if (configured && active)
    {
      if (started)
      {
        logger.info((new StringBuilder()).append(strings[3]).append(JmxServiceConfig.pollIntervalSeconds).append(strings[0]).toString());
        scheduleTask(JmxServiceConfig.pollIntervalSeconds);
        if(!AgentFlags.controlFlag) return;
      }
      // Reached when the scheduler is configured and active but not started, e.g. configure
      // followed by setActive(true) before start puts the first run 600 seconds out.
      long time = 600L;
      logger.info((new StringBuilder()).append(strings[3]).append(time).append(strings[0]).toString());
      scheduleTask(time);
    }
  }

  private void scheduleTask(long delay)
  {
    if (pendingTask != null)
    {
      // Cancelling with true allows the executor to interrupt the old task if it is already
      // running.
      pendingTask.cancel(true);
    }
    // A fresh JmxInvokeTask is built for every schedule, with the delay read as seconds.
    pendingTask = executor.schedule(new JmxInvokeTask(source, sink), delay, AgentTimeUnit.SECONDS);
  }

  public void configure(boolean immediate)
  {
    this.immediate = immediate;
    configured = true;
    // Passing the current value re-runs the scheduling decision now that configured is true.
    setActive(active);
  }

  // Decodes the log strings and the logger name.
  static
  {
    // Each entry is built by XORing every character with a key that cycles through five values by
    // position, then interned; the logger name is built the same way after the table.
    String s;
    char chars[] = "".toCharArray();
    if (chars.length == 1) chars[0] ^= 0x28;
    int j = chars.length;
    for(int i = 0; j > i; i++)
    {
      char c = chars[i];
      int key;
      switch(i % 5)
      {
      default:
        key = 40;
        break;

      case 0:
        key = 24;
        break;

      case 1:
        key = 36;
        break;

      case 2:
        key = 117;
        break;

      case 3:
        key = 74;
        break;
      }
      chars[i] = (char)(c ^ key);
    }

    s = (new String(chars)).intern();
    String s1;
    char chars1[] = "".toCharArray();
    if (chars1.length == 1) chars1[0] ^= 0x28;
    j = chars1.length;
    for(int k = 0; j > k; k++)
    {
      char c1 = chars1[k];
      int key;
      switch(k % 5)
      {
      default:
        key = 40;
        break;

      case 0:
        key = 24;
        break;

      case 1:
        key = 36;
        break;

      case 2:
        key = 117;
        break;

      case 3:
        key = 74;
        break;
      }
      chars1[k] = (char)(c1 ^ key);
    }

    s1 = (new String(chars1)).intern();
    String s2;
    char chars2[] = "".toCharArray();
    if (chars2.length == 1) chars2[0] ^= 0x28;
    j = chars2.length;
    for(int l = 0; j > l; l++)
    {
      char c2 = chars2[l];
      int key;
      switch(l % 5)
      {
      default:
        key = 40;
        break;

      case 0:
        key = 24;
        break;

      case 1:
        key = 36;
        break;

      case 2:
        key = 117;
        break;

      case 3:
        key = 74;
        break;
      }
      chars2[l] = (char)(c2 ^ key);
    }

    s2 = (new String(chars2)).intern();
    String s3;
    char chars3[] = "".toCharArray();
    if (chars3.length == 1) chars3[0] ^= 0x28;
    j = chars3.length;
    for(int i1 = 0; j > i1; i1++)
    {
      char c3 = chars3[i1];
      int key;
      switch(i1 % 5)
      {
      default:
        key = 40;
        break;

      case 0:
        key = 24;
        break;

      case 1:
        key = 36;
        break;

      case 2:
        key = 117;
        break;

      case 3:
        key = 74;
        break;
      }
      chars3[i1] = (char)(c3 ^ key);
    }

    s3 = (new String(chars3)).intern();
    // Log calls read these by index, with entry 0 appended after the interval and entries 1 to 3
    // placed at the start of the messages.
    strings = (new String[] {
            s, s1, s2, s3
    });

    String s4;
    char chars4[] = "".toCharArray();
    if (chars4.length == 1) chars4[0] ^= 0x28;
    j = chars4.length;
    for(int j1 = 0; j > j1; j1++)
    {
      char c4 = chars4[j1];
      int key;
      switch(j1 % 5)
      {
      default:
        key = 40;
        break;

      case 0:
        key = 24;
        break;

      case 1:
        key = 36;
        break;

      case 2:
        key = 117;
        break;

      case 3:
        key = 74;
        break;
      }
      chars4[j1] = (char)(c4 ^ key);
    }

    s4 = (new String(chars4)).intern();
    logger = Logger.getLogger(s4);
  }

  private static final String strings[];
}
