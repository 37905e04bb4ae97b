/*
 * Runs one requested MBean operation and captures the outcome as an MBeanOperationResult. call
 * parses the requested object name, asks JmxOperationHandler for the MBean servers of that name's
 * domain, and invokes the operation on them with converted parameters. It then stores either the
 * stringified return value or an error message. The same result is returned and kept for
 * getResult.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ParameterConverter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanExecuteOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationResult;
import com.fenvetra.ee.util.javaspecific.ResultTask;

import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

class MBeanOperationTask
  implements ResultTask<MBeanOperationResult>
{
  private MBeanOperationResult result;
  private MBeanExecuteOperation operation;
  final JmxOperationHandler service;
  /**
   * Indexes: 0 the logged error prefix, 1 and 2 the parts of the error message placed around the
   * operation.
   */
  private static final String[] STRINGS;

  static
  {
    String[] strings = new String[3];

    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 9; break;
      case 1:
        key = 71; break;
      case 2:
        key = 90; break;
      case 3:
        key = 74; break;
      default:
        key = 25;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    strings[0] = new String(chars).intern();

    char[] chars1 = "".toCharArray();
    for (int i = 0; i < chars1.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 9; break;
      case 1:
        key = 71; break;
      case 2:
        key = 90; break;
      case 3:
        key = 74; break;
      default:
        key = 25;
      }
      chars1[i] = (char)(chars1[i] ^ key);
    }
    strings[1] = new String(chars1).intern();

    char[] chars2 = "".toCharArray();
    for (int i = 0; i < chars2.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 9; break;
      case 1:
        key = 71; break;
      case 2:
        key = 90; break;
      case 3:
        key = 74; break;
      default:
        key = 25;
      }
      chars2[i] = (char)(chars2[i] ^ key);
    }
    strings[2] = new String(chars2).intern();

    STRINGS = strings;
  }

  /**
   * Null until call has completed; afterwards it is the same object that call returned.
   */
  MBeanOperationResult getResult()
  {
    return this.result;
  }

  public MBeanOperationTask(JmxOperationHandler service, MBeanExecuteOperation operation)
  {
    this.service = service;
    this.operation = null;

    this.operation = operation;
    this.result = null;
  }

  public MBeanOperationResult call()
  {
    boolean stopLoops = AgentFlags.stopJmxOperationLoops;
    try
    {
      ObjectName fqn = new ObjectName(this.operation.getObjectName());
      // Servers are chosen by the domain part of the object name, not by the full name.
      Set servers = JmxOperationHandler.getServersOf(this.service,
        fqn.getDomain());
      Iterator it = servers.iterator();

      Object outcome = null;
      while (it.hasNext()) {
        MBeanServer server = (MBeanServer)it.next();

        Object[] params = this.operation.getParams();
        String[] signature = this.operation.getSignature();

        // Missing arrays become empty ones, as for a no-argument operation, so ParameterConverter
        // receives non-null arrays.
        if (null == params) params = JmxOperationHandler.getEmptyObjects();
        if (null == signature) signature = JmxOperationHandler.getEmptyStrings();

        // Converted on each pass from the operation's own arrays, so one server's conversion does
        // not feed the next.
        params = ParameterConverter.convert(signature, params);

        // Each invocation overwrites outcome, so the reported value comes from the last server
        // invoked.
        outcome = server.invoke(fqn, this.operation.getOperationName(), params,
          signature);
        if (stopLoops) {
          break;
        }
      }

      // A null return value and an empty server set both yield an empty string with the error flag
      // false.
      String string = null != outcome ? outcome.toString() : "";
      this.result = new MBeanOperationResult(false, string);
      return this.result;
    } catch (Throwable t) {
      String errorMsg = STRINGS[1] + this.operation +
        STRINGS[2] + t
        .getMessage();
      this.result = new MBeanOperationResult(true, errorMsg);

      JmxOperationHandler.getLogger().error(STRINGS[0] + this.operation, t);
      MBeanOperationResult failure = this.result;
      if (AgentFlags.toggleLoopFlags) {
        AgentFlags.stopJmxOperationLoops = !stopLoops;
      }
      return failure;
    }
  }
}
