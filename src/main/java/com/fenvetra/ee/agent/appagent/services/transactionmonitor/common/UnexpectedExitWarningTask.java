/*
 * Turns the warnings counted on an exit-call monitor into one agent event per run. Each run reads
 * the primary monitor's warning count and resets it to zero. When the count is positive, it builds
 * a message with the count and the monitor's resource name, publishes it as a WARN agent event
 * through the monitor's event sender, and logs the same text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.Task;

class UnexpectedExitWarningTask implements Task
{
  /**
   * Receives the constructor's `manager` argument; it is the only monitor that `run` reads or
   * resets.
   */
  private final ActiveExitCallMonitor primary;
  /**
   * Receives the constructor's `runtime` argument; `run` never reads it.
   */
  final ActiveExitCallMonitor secondary;
private static final String[] strings;

public UnexpectedExitWarningTask(ActiveExitCallMonitor runtime, ActiveExitCallMonitor manager)
  {
    this.secondary = runtime;
    this.primary = manager;
  }

  public void run()
  {
    int activeCallWarnings = ActiveExitCallMonitor.getWarningCount(this.primary);
    // Resetting right after reading means the next run reports only warnings counted after this
    // point.
    ActiveExitCallMonitor.setWarningCount(this.primary, 0);
    // A count of zero or less produces no event and no log line.
    if (activeCallWarnings > 0) {
      StringBuilder sb = new StringBuilder();
      sb.append(strings[1]).append(activeCallWarnings).append(strings[0]).append(this.primary.resourceName).append("");
      String errorMessage = sb.toString();
      long currTime = Clock.now();
      // Timestamped with the current clock, WARN severity, the agent event type and an empty
      // property map.
      AgentEventData agentEventData = new AgentEventData(currTime, NotificationSeverity.WARN, EventType.AGENT_EVENT, CollectionUtils2.newMap(), errorMessage);
      this.primary.eventSender.publishEvent(agentEventData);
      this.primary.logger.warn(errorMessage);
    }
  }

static
  {
    // Both slots are set before the array is assigned to `strings`.
    String[] s = new String[2];
    s[1] = decode("".toCharArray());
    s[0] = decode("".toCharArray());
    strings = s;
}

  // XORs each character with a repeating five-value key.
  private static String decode(char[] chars) {
    // `decode` rewrites the given array in place and returns an interned string.
    int index = 0;int length = (chars = chars).length;
    char[] buffer = chars;
    for (; index < length; 
      length = length)
    {
      int pos = index;
      char ch = buffer[pos];
      int slot = index % 5;char key = '\000';
      switch (slot) {
      case 0:
        key = 'P';
        break;
      case 1:
        key = '\030';
        break;
      case 2:
        key = 'r';
        break;
      case 3:
        key = '?';
        break;
      default:
        key = '\033';
      }

      buffer[pos] = ((char)(ch ^ key));

      index++;
    }
    return new String(buffer).intern();
  }
}
