package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

import java.util.Map;
import java.util.UUID;

class PoolLimitReporter
{


    private final Map<ManagedObjectKey, AManagedObject> managedObjects;
    final MBeanAttributePoller context;

    public PoolLimitReporter(MBeanAttributePoller context, Map managedObjects)
    {
        this.context = context;
        this.managedObjects = managedObjects;
    }

    public void reportPoolLimits()
    {
        if (managedObjects.size() == 0)
        {
            return;
        }
        try
        {
            for (ManagedObjectKey key : managedObjects.keySet())
            {
                String name = key.getName();
                AManagedObject managedObject = managedObjects.get(key);
                if (managedObject.isLimitReached())
                {
                    // reporting only pools that reached their limit
                    String errorMsg = managedObject.getLimitMessage(name);
                    final AgentEventData errorEvent = new AgentEventData(System
                            .currentTimeMillis(), NotificationSeverity.ERROR,
                            EventType.RESOURCE_POOL_LIMIT, null, errorMsg);
                    errorEvent.setGuid(UUID.randomUUID().toString());
                    TransactionMonitorService3.getInstance().getEventService().publishEvent(errorEvent);

                    if (MBeanAttributePoller.getLogger().isDebugEnabled()) {
                        MBeanAttributePoller.getLogger().debug(strings[1] + errorMsg);
                    }
                }
            }
        }
        catch (Throwable exc) {
            MBeanAttributePoller.getLogger().error(strings[0], exc);
        }
    }

    private static final String[] strings;

    static {
        String[] decodedStrings = new String[2];
        char[] chars = "\u001f\u0019\ti:".toCharArray();
        for (int k = 0, len = chars.length; k < len; k++) {
            chars[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? '\u0001'
                    : '+'
                    : 'C'
                    : '}'
                    : 'j';
        }
        String deobStr = new String(chars).intern();
        decodedStrings[0] = deobStr;
        chars = "\u0017\u0019I\u0004i:3e<(h:+2&&$j6%.Ik2078Ф\u0015\u0014\u0014%&! ( 2w#7,/-:$ *-i$ #415&Ч\u001eւ\u0001:<#$8-+i:,&.1.-9 ( i.\u0013/-\u0017)(=.*ִঃ".toCharArray();
        for (int k = 0, len = chars.length; k < len; k++) {
            chars[k] ^= k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? '\u0001'
                    : '+'
                    : 'C'
                    : '}'
                    : 'j';
        }
        deobStr = new String(chars).intern();
        decodedStrings[1] = deobStr;
        strings = decodedStrings;
    }


}
