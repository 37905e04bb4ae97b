/*
 * Logs a summary for an agent operation and hands a matching event to AgentEventSender.
 * reportError, reportInfo and reportWarning each pick a fixed summary from MESSAGES and go through
 * reportEvent, which takes an incident id from the properties map and the GUIDs and id from the
 * operation. sendEvent then logs the summary at warn level and builds an AgentEventData. Every
 * event gets ERROR severity and the THREAD_DUMP_ACTION_FAILED type, whichever report method
 * started it. The event names the current node as its triggering entity and gets one correlation
 * id for each id that is not null.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public final class EventReporter {
   private static final Logger LOGGER = Logger.getLogger(decrypt(toCharArrayXor("")));
   /**
    * Texts indexed by position: 5, 6 and 7 are the warning, info and error summaries. 3 is the key
    * both for reading the incident id from the caller's properties and for storing it again. 0, 1,
    * 2 and 4 key the action GUID, RSD GUID, event GUID and operation id.
    */
   private static final String[] MESSAGES = new String[]{decrypt(toCharArrayXor("")), decrypt(toCharArrayXor("")), decrypt(toCharArrayXor("")), decrypt(toCharArrayXor("")), decrypt(toCharArrayXor("")), decrypt(toCharArrayXor("")), decrypt(toCharArrayXor("")), decrypt(toCharArrayXor(""))};

   /**
    * Only this path passes a Throwable, so only error reports are logged with a stack trace.
    */
   protected static void reportError(AppAgentOperation operation, Map<String, String> properties, Throwable error, ServiceContext services) {
      String summary = MESSAGES[7];
      reportEvent(summary, error, operation, properties, services);
   }

   protected static void reportInfo(AppAgentOperation operation, Map<String, String> properties, ServiceContext services) {
      String summary = MESSAGES[6];
      reportEvent(summary, null, operation, properties, services);
   }

   protected static void reportWarning(AppAgentOperation operation, Map<String, String> properties, ServiceContext services) {
      String summary = MESSAGES[5];
      reportEvent(summary, null, operation, properties, services);
   }

   /**
    * The operation must not be null, since its getters are always called. A null properties map is
    * allowed: the incident id then stays null and no INCIDENT_ID correlation is added.
    */
   protected static void reportEvent(String summary, Throwable error, AppAgentOperation operation, Map<String, String> properties, ServiceContext services) {
      String incidentId = null;
      if (properties != null) {
         incidentId = properties.get(MESSAGES[3]);
      }

      sendEvent(summary, error, operation.getActionGUID(), operation.getEventGUID(), operation.getRsdGUID(), operation.getId(), incidentId, services);
   }

   protected static void sendEvent(String summary, Throwable error, String actionGuid, String eventGuid, String rsdGuid, long operationId, String incidentId, ServiceContext services) {
      boolean flag = AgentFlags.controlFlag;
      // With an error the summary is logged together with the throwable; without one only the text
      // is logged.
      if (error != null) {
         LOGGER.warn(summary, error);
         if (flag) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
            LOGGER.warn(summary);
         }
      } else {
         LOGGER.warn(summary);
      }

      AgentEventData data = new AgentEventData();
      // The severity and type are fixed here, so warning and info reports go out marked the same
      // way as errors and differ only in their summary.
      data.setTimestamp(Clock.now());
      data.setNotificationSeverity(NotificationSeverity.ERROR);
      data.setType(EventType.THREAD_DUMP_ACTION_FAILED);
      data.setSummary(summary);
      // The node id is read once from the kernel's config channel and used twice: as the
      // triggering entity's id and as the NODE_ID correlation.
      long nodeId = services.getKernel().getConfigManager().getIConfigChannel().getNodeID();
      EntityDefinition definition = new EntityDefinition();
      definition.setEntityType(EntityType.APPLICATION_COMPONENT_NODE);
      definition.setEntityId(nodeId);
      data.setTriggeredEntity(definition);
      // addCorrelation drops null ids, so a missing GUID just leaves out that correlation type.
      // The operation and node ids are longs made into text and are always added; an operation id
      // of 42, for example, becomes "42".
      addCorrelation(data, actionGuid, EventCorrelationType.ACTION_EXECUTION_GUID);
      addCorrelation(data, String.valueOf(operationId), EventCorrelationType.OPERATION_ID);
      addCorrelation(data, String.valueOf(nodeId), EventCorrelationType.NODE_ID);
      addCorrelation(data, eventGuid, EventCorrelationType.PARENT_EVENT_ID);
      addCorrelation(data, rsdGuid, EventCorrelationType.PARENT_RSD_ID);
      addCorrelation(data, incidentId, EventCorrelationType.INCIDENT_ID);
      HashMap eventProperties = new HashMap();
      putIfNotNull(eventProperties, MESSAGES[4], String.valueOf(operationId));
      putIfNotNull(eventProperties, MESSAGES[0], actionGuid);
      putIfNotNull(eventProperties, MESSAGES[2], eventGuid);
      putIfNotNull(eventProperties, MESSAGES[1], rsdGuid);
      putIfNotNull(eventProperties, MESSAGES[3], incidentId);
      // The scheduler from AgentConfiguration is passed with the event and the service context to
      // the sender, whose send call dispatches the event.
      EnvironmentInfo sink = AgentConfiguration.getScheduler();
      AgentEventSender sender = new AgentEventSender(data, services, sink);
      sender.send();
   }

   private static void putIfNotNull(Map<String, String> map, String key, String value) {
      if (key != null) {
         map.put(key, value);
      }
   }

   /**
    * A correlation is added only for a non-null id.
    */
   private static void addCorrelation(AgentEventData data, String id, EventCorrelationType type) {
      if (id != null) {
         data.addCorrelationID(id, type);
      }
   }

   /**
    * Only a one-char input is changed here, by XOR with 53, before decrypt applies its own pass.
    */
   private static char[] toCharArrayXor(String text) {
      char[] chars = text.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 53);
      }

      return chars;
   }

   /**
    * XORs each char in place with a key that repeats every five positions. Index 7, for example,
    * uses key 7 % 5 = 2, which is 99. The result is interned.
    */
   private static String decrypt(char[] chars) {
      for(int index = 0; chars.length > index; ++index) {
         chars[index] = (char)(chars[index] ^ switch(index % 5) {
            case 0 -> 84;
            case 1 -> 41;
            case 2 -> 99;
            case 3 -> 3;
            default -> 53;
         });
      }

      return new String(chars).intern();
   }
}
