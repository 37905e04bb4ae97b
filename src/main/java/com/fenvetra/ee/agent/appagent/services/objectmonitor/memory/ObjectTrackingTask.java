/*
 * Registers pending monitored objects with the cache channel and wires the returned ids into the
 * monitor's lookup maps, which MemoryScanTask later reads. Each run first activates pending memory
 * and collection objects. Then, if field tracking is enabled, it registers pending tracked-object
 * entries. Each step sends one batch of diagnostic data and gets back a name-to-id map. Only names
 * in that map leave the pending maps; the others stay for a later run, apart from collection
 * entries dropped because their object is null.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.BaseExitCallResolver;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.CompatList;
import com.fenvetra.ee.util.javaspecific.SimpleLongCounter;
import com.fenvetra.ee.util.javaspecific.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ObjectTrackingTask implements Task
{
    final ObjectMemoryMonitor2 delegate;
    private final ObjectMemoryMonitor2 monitor;

    public ObjectTrackingTask(ObjectMemoryMonitor2 delegate, ObjectMemoryMonitor2 monitor)
    {
        this.delegate = delegate;
        this.monitor = monitor;
    }

    public void run()
    {
        try
        {
            processPending();
        } catch (Throwable e)
        {
            ObjectMemoryMonitor2.getLogger().error("".intern(), e);
        }
    }

    public void processPending()
    {
        if (!ObjectMemoryMonitor2.getConfigChannel(monitor).isInitializedAndAgentEnabled())
        {
            return;
        }
        
        // There is nothing to do unless a pending collection or tracked entry exists.
        if (ObjectMemoryMonitor2.getCollectionsByName(monitor).size() == 0 && ObjectMemoryMonitor2.getEntriesByName(monitor).size() == 0)
        {
            return;
        }

        if (ObjectMemoryMonitor2.getCollectionsMap(monitor).size() > 0)
        {
            activatePendingObjects();
        }

        if (ObjectMonitorConfig.isFieldTrackingEnabled() && ObjectMemoryMonitor2.getEntriesByName(monitor).size() > 0)
        {
            registerTrackedObjects();
        }
    }
    
    /**
     * Sends tracked entries not yet in recentNames for registration. For each name that comes back
     * with an id, it moves the record from the by-name map to entriesById and pushes its start and
     * end times to the metrics service.
     */
    private void registerTrackedObjects()
    {
        ObjectMemoryMonitor2.getLogger().info("".intern() + ObjectMemoryMonitor2.getEntriesByName(monitor).keySet());

        ArrayList payload = new ArrayList(ObjectMemoryMonitor2
                .getEntriesByName(monitor).size());

        // The payload is built under recentKeysB, the same lock held below when registered entries
        // are removed from the pending maps.
        synchronized (ObjectMemoryMonitor2.getRecentKeysB(monitor))
        {
            for (String entryName : ObjectMemoryMonitor2.getEntriesByName(monitor).keySet())
            {
                // A name already in recentNames has been registered before and is not sent again.
                if (ObjectMemoryMonitor2.getRecentNames(monitor).get(entryName) != null)
                {
                    continue;
                }

                MemoryUsageRecord record = ObjectMemoryMonitor2.getEntriesByName(monitor)
                        .get(entryName);

                if (null != record)
                {
                    Object data = DiagnosticDataFactory.create(record.name,
                            record.name, record.name, ApplicationDiagnosticDataType.TRACKED_OBJECT,
                            record.attributes);
                    payload.add(data);
                }
            }
        }

        Map idsByName = ObjectMemoryMonitor2.getCacheChannel(monitor).register(
                payload, ObjectMemoryMonitor2.getLogger()).getMap();

        // A null map leaves every entry pending for the next run.
        if (idsByName == null)
        {
            return;
        }

        for (String entryName : (Set<String>) idsByName.keySet())
        {
            MemoryUsageRecord record;

            synchronized (ObjectMemoryMonitor2.getRecentKeysB(monitor))
            {
                record = ObjectMemoryMonitor2.getEntriesByName(monitor).remove(entryName);
                ObjectMemoryMonitor2.getRecentKeysB(monitor).remove(entryName);
            }

            // A returned name whose record is no longer in the pending map is skipped.
            if (null == record)
            {
                continue;
            }

            Long key = (Long) idsByName.get(entryName);
            synchronized (ObjectMemoryMonitor2.getRecentKeysA(monitor))
            {
                // The name goes into recentKeysA only when this call added it to recentNames. If
                // the name is already present, both maps are left as they were.
                if (null == ObjectMemoryMonitor2.getRecentNames(monitor).putIfAbsent(entryName,
                        new ComponentDescriptor(key)))
                {
                    ObjectMemoryMonitor2.getRecentKeysA(monitor).put(
                            entryName, ObjectMemoryMonitor2.getLock(monitor));
                }
            }

            // If a record is already stored under this id, that earlier record is kept, and its
            // times are the ones sent to the metrics service.
            MemoryUsageRecord existing = ObjectMemoryMonitor2.getEntriesById(monitor).putIfAbsent(
                    key, record);

            if (existing != null)
            {
                record = existing;
            }
            
            ObjectMemoryMonitor2.getMetricsServiceFor(monitor).setStartTime(
                            ApplicationDiagnosticDataType.TRACKED_OBJECT, key, record.startTime);
            ObjectMemoryMonitor2.getMetricsServiceFor(monitor).setEndTime(
                            ApplicationDiagnosticDataType.TRACKED_OBJECT, key, record.endTime);
        }
    }
    /**
     * Drops pending entries whose object is null and sends the rest for registration. For each
     * returned name it sets up the per-id state: a size tracker, a timer, an optional summary
     * event, a record group, and the map entries through which MemoryScanTask resolves objects.
     */
    private void activatePendingObjects()
    {
        ObjectMemoryMonitor2.getLogger().info("".intern() + ObjectMemoryMonitor2.getCollectionsByName(monitor));

        ArrayList payload = new ArrayList(ObjectMemoryMonitor2
                .getCollectionsMap(monitor).size());

        for (String entryName : ObjectMemoryMonitor2.getCollectionsByName(monitor).keySet())
        {
            CachedObjectInfo info = ObjectMemoryMonitor2.getCollectionsByName(monitor).get(
                    entryName);

            if (info.getObject() == null)
            {
                ObjectMemoryMonitor2.getCollectionsByName(monitor).remove(entryName);
                ObjectMemoryMonitor2.getCollectionsMap(monitor).remove(entryName);
                continue;

            }
            Object data = DiagnosticDataFactory.create(info.getName(),
                    info.getDisplayName(), info.getCategory(), info.getDataType(), info
                            .getAttributes());
            payload.add(data);
        }

        Map idsByName = ObjectMemoryMonitor2.getCacheChannel(monitor).register(
                payload, ObjectMemoryMonitor2.getLogger()).getMap();

        if (null == idsByName)
        {
            return;
        }

        ObjectMemoryMonitor2.getLogger().info("".intern() + idsByName);

        for (String entryName : (Set<String>) idsByName.keySet())
        {
            Long key = (Long) idsByName.get(entryName);

            CachedObjectInfo info = ObjectMemoryMonitor2.getCollectionsByName(monitor).remove(
                    entryName);
            // MEMORY and COLLECTIONS ids each get a size tracker unless one already exists. Only
            // COLLECTIONS adds an initial sample of the current time and the record's stored size.
            if (info.getDataType() == ApplicationDiagnosticDataType.MEMORY)
            {
                ObjectMemoryMonitor2.getSizeTrackers(monitor).putIfAbsent(
                        key,
                        new BaseExitCallResolver(info.getDisplayName() + "".intern()
                                + key + "".intern(), 30, ObjectMemoryMonitor2.getLogWrapper()));
            }
            if (info.getDataType() == ApplicationDiagnosticDataType.COLLECTIONS)
            {
                ObjectMemoryMonitor2.getSizeTrackers(monitor).putIfAbsent(
                        key,
                        new BaseExitCallResolver(info.getDisplayName() + "".intern()
                                + key + "".intern(), 0, ObjectMemoryMonitor2.getLogWrapper()));

                (ObjectMemoryMonitor2.getSizeTrackers(monitor).get(key))
                        .addSample(Clock.now(), info.getSize());
            }

            // idsByKey maps the new id to the configuration id; shouldMonitor in MemoryScanTask
            // reads it to find the threshold entry for MEMORY objects.
            if (null != info.getConfigId())
            {
                ObjectMemoryMonitor2.getIdsByKey(monitor).put(key,
                        new ComponentDescriptor(info.getConfigId()));
            }

            ObjectMemoryMonitor2.getTimers(monitor).put(key, new SimpleLongCounter(0L));

            // The id is set on the details before reporting, because the summary event is
            // identified and correlated by it.
            if (info.getMemoryDetails() != null)
            {
                info.getMemoryDetails().setId(key);
                ObjectMemoryMonitor2.getMemoryConfig(monitor).reportObjectSummary(info.getMemoryDetails());
            }

            // The group for this id is created on first use and reused if a later run returns the
            // same id.
            CompatList objectGroup = (CompatList) ObjectMemoryMonitor2.getMemoryRecords(monitor).get(key);

            if (objectGroup == null)
            {
                objectGroup = new CompatList();
                ObjectMemoryMonitor2.getMemoryRecords(monitor).put(key, objectGroup);
            }

            // putIfAbsent keeps the first record and the first name mapping when an id or name was
            // registered before.
            ObjectMemoryMonitor2.getRecordsById(monitor).putIfAbsent(key, info);
            ObjectMemoryMonitor2.getIdsByName(monitor).putIfAbsent(
                    entryName, new ComponentDescriptor(key));

            // The associated objects are added to the id's group and to objectKeys, the map
            // scanTrackedObjects iterates. Null entries are skipped, and an object already in
            // objectKeys keeps its first name.
            CompatList associatedObjects = (CompatList) ObjectMemoryMonitor2.getCollectionsMap(monitor).remove(entryName);
            for (Object obj : associatedObjects)
            {
                if (obj == null)
                {
                    continue;
                }
                objectGroup.add(obj);
                ObjectMemoryMonitor2.getObjectKeys(monitor).putIfAbsent(obj, entryName);
            }
        }
    }
}
