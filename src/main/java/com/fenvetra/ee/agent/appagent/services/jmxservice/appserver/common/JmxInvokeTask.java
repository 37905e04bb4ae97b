/*
 * Runs as a scheduled Task: it looks up the MBean servers known to MBeanServerFactory, and on a
 * server where the target ObjectName matches at least one registered MBean it invokes an operation
 * on that name without arguments. After the call it refreshes the MBeanRuleManager and then asks
 * the JmxMetricService to collect metrics. The target name, operation name, log texts and logger
 * name all come from values built in the static block at class load. Any failure is logged and
 * swallowed, so the scheduler never sees an exception from this task.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Task;
import org.apache.log4j.Logger;

import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * Invokes an operation on the MBean servers that register the target name,
 *  then refreshes the source and the sink.
 */
public class JmxInvokeTask implements Task
{
  /**
   * Created in the static block from a name built there, so it is ready before any instance runs.
   */
  private static final Logger logger;
  private MBeanRuleManager source;
  private JmxMetricService sink;

  /**
   * Both collaborators are kept as given and used only in run; a null one fails there when a
   * matching MBean is found, and that failure is caught and logged.
   */
  public JmxInvokeTask(MBeanRuleManager source, JmxMetricService sink)
  {
    this.source = source;
    this.sink = sink;
  }

  public void run() {
    // Copied to a local once, so the flag keeps a single value for the whole run.
    boolean controlFlag = AgentFlags.controlFlag;
    try
    {
      // A malformed name throws MalformedObjectNameException here, which lands in the catch block
      // below.
      ObjectName objectName = new ObjectName(strings[6]);
      // Passing null asks for every server created through MBeanServerFactory, whatever its agent
      // id.
      List servers = MBeanServerFactory.findMBeanServer(null);
      if (null != servers && !servers.isEmpty())
      {
        for (int i = 0; i < servers.size(); i++)
        {
          MBeanServer server = (MBeanServer) servers.get(i);
          // A null query adds no filter beyond the name itself, so an empty set means the MBean is
          // not registered on this server and it is skipped.
          Set matchingNames = server.queryNames(objectName, null);
          if (null != matchingNames && !matchingNames.isEmpty())
          {
            logger.info(strings[4]);
            // Empty parameter and signature arrays select an operation that takes no arguments;
            // the return value is only logged.
            Object result = server.invoke(objectName, strings[2], new Object[0], new String[0]);
            logger.info((new StringBuilder()).append(strings[3]).append(result).toString());
            // The manager is refreshed before the sink collects, so swapping these two calls
            // changes which state collectMetrics works from.
            source.refresh();
            logger.info(strings[0]);
            sink.collectMetrics();
          }
          if(controlFlag) break;
        }
        if(!controlFlag) return;
      }
      logger.info((new StringBuilder()).append(strings[5]).append(objectName).append("").toString());

    }
    catch (Throwable t)
    {
      // Catching Throwable covers checked JMX exceptions and runtime errors alike; each is logged
      // with its stack trace and the task simply ends.
      logger.error(strings[1], t);
    }
  }

  // Decodes the log strings, the MBean name, the operation name and the logger name.
  static
  {
    // Each entry is built by XORing every character with a key that cycles through five values by
    // position, and the result is interned.
    String s;
    char chars[] = "".toCharArray();
    if (chars.length == 1) chars[0] ^= 0x57;
    int j = chars.length;
    for(int i = 0; j > i; i++)
    {
      char c = chars[i];
      int key;
      switch(i % 5)
      {
      default:
        key = 87;
        break;

      case 0:
        key = 114;
        break;

      case 1:
        key = 49;
        break;

      case 2:
        key = 25;
        break;

      case 3:
        key = 86;
        break;
      }
      chars[i] = (char)(c ^ key);
    }

    s = (new String(chars)).intern();
    String s1;
    char chars1[] = "".toCharArray();
    if (chars1.length == 1) chars1[0] ^= 0x57;
    j = chars1.length;
    for(int k = 0; j > k; k++)
    {
      char c1 = chars1[k];
      int key;
      switch(k % 5)
      {
      default:
        key = 87;
        break;

      case 0:
        key = 114;
        break;

      case 1:
        key = 49;
        break;

      case 2:
        key = 25;
        break;

      case 3:
        key = 86;
        break;
      }
      chars1[k] = (char)(c1 ^ key);
    }

    s1 = (new String(chars1)).intern();
    String s2;
    char chars2[] = "".toCharArray();
    if (chars2.length == 1) chars2[0] ^= 0x57;
    j = chars2.length;
    for(int l = 0; j > l; l++)
    {
      char c2 = chars2[l];
      int key;
      switch(l % 5)
      {
      default:
        key = 87;
        break;

      case 0:
        key = 114;
        break;

      case 1:
        key = 49;
        break;

      case 2:
        key = 25;
        break;

      case 3:
        key = 86;
        break;
      }
      chars2[l] = (char)(c2 ^ key);
    }

    s2 = (new String(chars2)).intern();
    String s3;
    char chars3[] = "".toCharArray();
    if (chars3.length == 1) chars3[0] ^= 0x57;
    j = chars3.length;
    for(int i1 = 0; j > i1; i1++)
    {
      char c3 = chars3[i1];
      int key;
      switch(i1 % 5)
      {
      default:
        key = 87;
        break;

      case 0:
        key = 114;
        break;

      case 1:
        key = 49;
        break;

      case 2:
        key = 25;
        break;

      case 3:
        key = 86;
        break;
      }
      chars3[i1] = (char)(c3 ^ key);
    }

    s3 = (new String(chars3)).intern();
    String s4;
    char chars4[] = "".toCharArray();
    if (chars4.length == 1) chars4[0] ^= 0x57;
    j = chars4.length;
    for(int j1 = 0; j > j1; j1++)
    {
      char c4 = chars4[j1];
      int key;
      switch(j1 % 5)
      {
      default:
        key = 87;
        break;

      case 0:
        key = 114;
        break;

      case 1:
        key = 49;
        break;

      case 2:
        key = 25;
        break;

      case 3:
        key = 86;
        break;
      }
      chars4[j1] = (char)(c4 ^ key);
    }

    s4 = (new String(chars4)).intern();
    String s5;
    char chars5[] = "".toCharArray();
    if (chars5.length == 1) chars5[0] ^= 0x57;
    j = chars5.length;
    for(int k1 = 0; j > k1; k1++)
    {
      char c5 = chars5[k1];
      int key;
      switch(k1 % 5)
      {
      default:
        key = 87;
        break;

      case 0:
        key = 114;
        break;

      case 1:
        key = 49;
        break;

      case 2:
        key = 25;
        break;

      case 3:
        key = 86;
        break;
      }
      chars5[k1] = (char)(c5 ^ key);
    }

    s5 = (new String(chars5)).intern();
    String s6;
    char chars6[] = "".toCharArray();
    if (chars6.length == 1) chars6[0] ^= 0x57;
    j = chars6.length;
    for(int l1 = 0; j > l1; l1++)
    {
      char c6 = chars6[l1];
      int key;
      switch(l1 % 5)
      {
      default:
        key = 87;
        break;

      case 0:
        key = 114;
        break;

      case 1:
        key = 49;
        break;

      case 2:
        key = 25;
        break;

      case 3:
        key = 86;
        break;
      }
      chars6[l1] = (char)(c6 ^ key);
    }

    s6 = (new String(chars6)).intern();
    // run reads entries 0 to 6 by position, so inserting or reordering here shifts every message
    // as well as the MBean and operation names.
    strings = (new String[] {
            s, s1, s2, s3, s4, s5, s6
    });

    String s7;
    char chars7[] = "".toCharArray();
    if (chars7.length == 1) chars7[0] ^= 0x57;
    j = chars7.length;
    for(int i2 = 0; j > i2; i2++)
    {
      char c7 = chars7[i2];
      int key;
      switch(i2 % 5)
      {
      default:
        key = 87;
        break;

      case 0:
        key = 114;
        break;

      case 1:
        key = 49;
        break;

      case 2:
        key = 25;
        break;

      case 3:
        key = 86;
        break;
      }
      chars7[i2] = (char)(c7 ^ key);
    }

    s7 = (new String(chars7)).intern();
    // The logger name is built after the table and kept apart from it.
    logger = Logger.getLogger(s7);
  }

  private static final String strings[];
}
