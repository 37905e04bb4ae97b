/*
 * Exchanges transient events with a controller over the configuration channel: fetchEvents pulls
 * pending events and publishEvents sends event data back, both through requests built by
 * KernelServices. Each request is stamped with a skew-corrected time and the channel's node id
 * before sending. The reply is parsed the same way in both, with a config dump logged when the
 * reply asks for one. Controller failures become warnings and empty lists, while other exceptions
 * propagate to the caller.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ConfigDumpLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.AbstractEventSubmitter;
import com.fenvetra.ee.agent.commonservices.EventSubmitter;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.SkewResult;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.Formatter;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransientEventSubmitter extends AbstractEventSubmitter implements EventSubmitter {
   /**
    * Supplies controller host, port, machine id and node id for every request; fetchEvents sends
    * nothing while it reports not initialized.
    */
   private IConfigurationChannel configChannel;
   private static final String[] strings = new String[]{
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode("")
   };

   /**
    * The logger, skew handler, handler map and environment info go to the superclass; only the
    * channel is kept here.
    */
   protected TransientEventSubmitter(AgentLogger agentLogger, SkewHandler skewHandler, Map<TransientOperationConstants.SESSION_TYPE, TransientOperationHandler> sessionHandlers, IConfigurationChannel configChannel, EnvironmentInfo evironmentInfo) {
      super(agentLogger, skewHandler, sessionHandlers, evironmentInfo);
      this.configChannel = configChannel;
   }

   protected List<TransientEvent> fetchEvents(AgentLogger agentLogger) throws Exception {
      // No request is sent until the channel is initialized; an empty list is returned instead.
      if(!this.configChannel.isInitialized()) {
         return CollectionUtils2.emptyList();
      } else {
         ControllerRequest request = KernelServices.getInstance().createRequest(this.configChannel.getControllerHost(), this.configChannel.getControllerPort(), this.configChannel.getMachineID(), agentLogger);
         SkewResult skewResult = this.skewHandler.currentSkew();
         long now = Clock.now();
         // Skew correction, e.g. now 1000 with offset 50 gives 1050 when positive and 950 when
         // not; an inactive skew leaves the clock value.
         if(skewResult.active) {
            if(skewResult.positive) {
               now = now + skewResult.offset;
            } else {
               now -= skewResult.offset;
            }
         }

         request.setTimestamp(Formatter.formatTimestamp(now));
         request.setNodeId(String.valueOf(this.configChannel.getNodeID()));
         ControllerResponse response = request.send();
         if(response.isError()) {
            // Retryable errors produce no warning, only non-retryable ones do; either way the
            // result is empty.
            if(!response.isRetryable()) {
               agentLogger.warn(strings[0] + response.getErrorMessage());
            }

            return CollectionUtils2.emptyList();
         } else {
            try {
               // A ControllerException from parsing is caught below and also yields an empty list.
               ControllerRequest reply = KernelServices.getInstance().parse(response, agentLogger);
               if(reply.isConfigDumpRequested()) {
                  ConfigDumpLogger.logRequestPair(strings[1], request, reply);
               }

               if(!reply.isSuccess()) {
                  agentLogger.warn(strings[2] + reply.getErrorMessage());
                  return CollectionUtils2.emptyList();
               }

               List eventDatas = reply.getEvents();
               // A null or empty event list falls through to the trace message and an empty
               // result.
               if(eventDatas != null && eventDatas.size() > 0) {
                  if(agentLogger.isTraceEnabled()) {
                     agentLogger.trace(strings[6] + eventDatas.size() + strings[8]);
                  }

                  // Only this branch returns events; every other path ends in an empty list.
                  return CollectionUtils2.toList(eventDatas);
               }

               if(agentLogger.isTraceEnabled()) {
                  agentLogger.trace(strings[7]);
               }
            } catch (ControllerException ex) {
               agentLogger.warn(strings[4], ex);
            }

            return CollectionUtils2.emptyList();
         }
      }
   }

   /**
    * Stamps every event with the node id and one skew-corrected timestamp, sends them all in a
    * single request, logs any error or unsuccessful reply, and returns an empty list on every path
    * that returns normally.
    */
   protected List<TransientEvent> publishEvents(List<TransientEventData> events, AgentLogger agentLogger) throws Exception {
      // The per-result dump runs only with debug enabled; an event whose result array is null logs
      // its own message instead.
      if(agentLogger.isDebugEnabled()) {
         Iterator eventIterator = events.iterator();

         while(eventIterator.hasNext()) {
            AgentEventData eventData = (AgentEventData)eventIterator.next();
            TransientEvent event = (TransientEvent)eventData;
            ITransientOperationResult[] results = event.getData();
            if(null != results) {
               ITransientOperationResult[] resultArray = results;
               int length = results.length;

               for(int i = 0; i < length; ++i) {
                  ITransientOperationResult result = resultArray[i];
                  agentLogger.debug(strings[5] + result + "");
               }
            } else {
               agentLogger.debug(strings[3]);
            }
         }
      }

      ControllerRequest request = KernelServices.getInstance().createRequest(this.configChannel.getControllerHost(), this.configChannel.getControllerPort(), this.configChannel.getMachineID(), agentLogger);
      SkewResult skewResult = this.skewHandler.currentSkew();
      long now = Clock.now();
      if(skewResult.active) {
         if(skewResult.positive) {
            now += skewResult.offset;
         } else {
            now -= skewResult.offset;
         }
      }

      request.setTimestamp(Formatter.formatTimestamp(now));
      request.setNodeId(String.valueOf(this.configChannel.getNodeID()));
      Iterator dataIterator = events.iterator();

      // All events get the same timestamp as the request, computed once above.
      while(dataIterator.hasNext()) {
         TransientEventData data = (TransientEventData)dataIterator.next();
         data.setNodeId(this.configChannel.getNodeID());
         data.setTimestamp(now);
      }

      request.setEvents(events);
      ControllerResponse response = request.send();
      // Unlike fetchEvents, any error is warned, retryable or not, and the response is still
      // passed to parse.
      if(response.isError()) {
         agentLogger.warn(strings[0] + response.getErrorMessage());
      }

      try {
         ControllerRequest reply = KernelServices.getInstance().parse(response, agentLogger);
         if(reply.isConfigDumpRequested()) {
            ConfigDumpLogger.logRequestPair(strings[1], request, reply);
         }

         if(!reply.isSuccess()) {
            agentLogger.warn(strings[2] + reply.getErrorMessage());
         }
      } catch (ControllerException ex) {
         agentLogger.warn(strings[4], ex);
      }

      return CollectionUtils2.emptyList();
   }

   // XORs each char with a repeating five-value key
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 24;
            break;
         case 1:
            key = 20;
            break;
         case 2:
            key = 12;
            break;
         case 3:
            key = 36;
            break;
         default:
            key = 65;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      // Interning lets equal decoded messages share one String instance.
      return new String(chars).intern();
   }
}
