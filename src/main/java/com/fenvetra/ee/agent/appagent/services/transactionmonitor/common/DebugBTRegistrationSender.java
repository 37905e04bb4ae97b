/*
 * Builds a debug business-transaction registration event from node response payloads and passes it
 * to the agent's debug event sender. Both package-level entry points pick an event label from the
 * labels table and call one shared dispatcher. The dispatcher logs the payload at debug level,
 * wraps the primary payload, and attaches a request payload and diagnostic data when they are
 * given. The labels and the logger are set up when the class loads, before either entry point can
 * run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugBTRegistrationEvent;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.NodeResponseBuilder;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class DebugBTRegistrationSender
{
  private static final Logger logger;
  private static final String[] labels = { decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")) };

  static void sendRegistration(NodeResponseBuilder nodePayload)
  {
    dispatchRegistrationEvent(nodePayload, null, labels[3], null);
  }

  /**
   * The arguments are swapped on the way through: transactionPayload becomes the event's main
   * payload and nodePayload becomes its request payload.
   */
  static void sendRegistrationWithDiagnostics(NodeResponseBuilder nodePayload, NodeResponseBuilder transactionPayload, List<ApplicationDiagnosticData> diagnosticDatas)
  {
    dispatchRegistrationEvent(transactionPayload, nodePayload, labels[2], diagnosticDatas);
  }

  /**
   * nodeRegisterPayload must not be null, because getPayload is called on it unconditionally;
   * requestPayload and diagnosticDatas are optional, and each is skipped when null.
   */
  private static void dispatchRegistrationEvent(NodeResponseBuilder nodeRegisterPayload, NodeResponseBuilder requestPayload, String eventName, List<ApplicationDiagnosticData> diagnosticDatas)
  {
    if (logger.isDebugEnabled()) {
      logger.debug(labels[0] + nodeRegisterPayload + labels[1]);
    }

    AgentDebugBTRegistrationEvent event = new AgentDebugBTRegistrationEvent(eventName, nodeRegisterPayload.getPayload());

    if (requestPayload != null) {
      event.setRequestPayload(requestPayload.getPayload());
    }
    if (diagnosticDatas != null) {
      // The event is given a new ArrayList object filled from the caller's list, so it never holds
      // the caller's List instance itself.
      ArrayList diagnosticDataList = new ArrayList();

      CollectionUtils2.addAll(diagnosticDataList, diagnosticDatas);

      event.setApplicationDiagnosticDatas(diagnosticDataList);
    }

    AgentDebugEventSender.getInstance().onEvent(event);
  }

  // Flips the character of a one-character constant before it is decoded.
  private static char[] toXorChars(String paramString) { char[] arrayOfChar = paramString.toCharArray();
    // Only single-character arrays are altered; empty or longer arrays pass through unchanged.
    if (arrayOfChar.length == 1)
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x36);
    return arrayOfChar; }

  // Decodes an obfuscated string constant.
  private static String decrypt(char[] paramArrayOfChar)
  {
    // The key applied to each character depends on its index mod 5, so the key pattern repeats
    // every five characters; interning makes equal results share one String instance.
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      int j;
      switch (i % 5) {
      case 0:
        j = 21;
        break;
      case 1:
        j = 40;
        break;
      case 2:
        j = 117;
        break;
      case 3:
        j = 31;
        break;
      default:
        j = 54;
        break;
      }
      paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ j);
    }
    return new String(paramArrayOfChar).intern();
  }

  static
  {
    // Runs after the labels initializer at the field declaration, since static initializers
    // execute in textual order.
    logger = Logger.getLogger(decrypt(toXorChars("")));
  }
}
