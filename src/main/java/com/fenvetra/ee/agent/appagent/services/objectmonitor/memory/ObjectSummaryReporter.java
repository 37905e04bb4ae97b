/*
 * Turns a MemoryDetails summary into an INFO-severity object content summary event and publishes
 * it through the common services. The event service that converts the details into event
 * properties is looked up once, when the reporter is constructed.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ObjectSummaryDetails;
import com.fenvetra.ee.events.EventService;
import com.fenvetra.ee.events.EventServiceLocator;
import com.fenvetra.ee.events.ObjectContentSummaryEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.memory.MemoryDetails;
import com.fenvetra.ee.util.memory.ObjectSummaryListener;
import org.apache.log4j.Logger;

import java.util.Map;

public class ObjectSummaryReporter implements ObjectSummaryListener
{
    private static final Logger logger = Logger.getLogger("".intern());
    
    private EventService eventService;
    private CommonServices commonServices;
    
    public ObjectSummaryReporter(CommonServices commonServices)
    {
        this.eventService = EventServiceLocator.getInstance().getEventService();
        this.commonServices = commonServices;
    }
    
    /**
     * Both the event's id and its correlation id come from parent.getId(), so the details must
     * already carry their registered id. ObjectTrackingTask sets it to the registered key right
     * before its reportObjectSummary call.
     */
    public void reportObjectSummary(MemoryDetails parent)
    {
        ObjectSummaryDetails details = new ObjectSummaryDetails();
        details.setName(parent.getName());
        // The properties map is converted into name/value pairs for the transfer object.
        details.setProperties(NameValuePair.convertMap(parent.getProperties()));
        details.setSummary(parent.getSummary());
        
        Map<String, String> eventProperties = eventService.toEventProperties(details);
        ObjectContentSummaryEventData event = new ObjectContentSummaryEventData(Clock.now(), NotificationSeverity.INFO,
                EventType.OBJECT_CONTENT_SUMMARY, eventProperties, parent.toString(), parent.getId());
        
        event.addCorrelationID(String.valueOf(parent.getId()), EventCorrelationType.ADD_ID);
        
        commonServices.publishEvent(event);
    }
}
