/*
 * Runs one periodic pass over the objects in the monitor's object-to-name map, resolving each to
 * its registered id and cached record, then either measuring it or re-reporting what the monitor
 * already holds. A shared counter in the monitor decides whether a pass measures: when it is
 * divisible by the monitor's mode, the counter is reset to 1 and objects are measured.
 * Memory-typed objects get a deep size from one calculator shared across the pass, and
 * collection-typed objects report their element count. After the loop the monitor aggregates the
 * pass's metrics.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigEntry;
import com.fenvetra.ee.agent.util.ComponentDescriptor;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.memory.ObjectSizeCalculator;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Collection;
import java.util.Map;

class MemoryScanTask implements Task
{
    final ObjectMemoryMonitor2 delegate;
    private final ObjectMemoryMonitor2 monitor;

    public MemoryScanTask(ObjectMemoryMonitor2 delegate, ObjectMemoryMonitor2 monitor)
    {
        this.delegate = delegate;
        this.monitor = monitor;
    }

    /**
     * Any Throwable from the pass is logged here, so a failure does not escape to whatever runs
     * this task.
     */
    public void run()
    {
        try
        {
            scanTrackedObjects();
        } catch (Throwable e)
        {
            ObjectMemoryMonitor2.getLogger().error("".intern(), e);
        }
    }

    public void scanTrackedObjects()
    {
        
        if (!ObjectMemoryMonitor2.getConfigChannel(monitor).isInitializedAndAgentEnabled())
        {
            return;
        }

        // Both early exits skip the whole pass, including the aggregation at the end.
        if (ObjectMemoryMonitor2.isRunning(monitor))
        {
            return;
        }

        // Example: with a mode of 3 and a counter of 6, 6 % 3 is 0, so this pass measures and the
        // counter goes back to 1. With a counter of 4 the pass only re-reports cached sizes. A
        // mode of 1 makes every pass measure.
        boolean readyForProcessing = ((ObjectMemoryMonitor2.getConfigurator(monitor).get() % monitor.getMode() == 0));

        if (readyForProcessing)
        {
            ObjectMemoryMonitor2.getConfigurator(monitor).set(1);
        }

        // The same calculator instance is handed to every begin, calculate and end call in this
        // pass.
        ObjectSizeCalculator calculator = ObjectMemoryMonitor2.getMemoryCalculator(monitor).createCalculator();
        
        // Each object is resolved in three steps: object to name through objectKeys, name to
        // descriptor through idsByName, then descriptor id to record through recordsById.
        // activatePendingObjects in ObjectTrackingTask fills all three maps. A missing link skips
        // the object for this pass.
        for (Object object : ObjectMemoryMonitor2.getObjectKeys(monitor).keySet())
        {
            String objectName = ObjectMemoryMonitor2.getObjectKeys(monitor).get(object);
            ComponentDescriptor component = ObjectMemoryMonitor2.getIdsByName(monitor).get(objectName);

            if (component == null)
            {
                ObjectMemoryMonitor2.getLogger().warn("".intern() + component + "".intern());

                continue;
            } else
            {

                CachedObjectInfo info = ObjectMemoryMonitor2.getRecordsById(monitor).get(
                        component.getId());
                if (info == null)
                {
                    ObjectMemoryMonitor2.getLogger().info("".intern());

                    continue;
                }

                if (!shouldMonitor(component.getId(), info.getDataType()))
                {
                    continue;
                }

                if (readyForProcessing)
                {
                    if (info.getDataType() == ApplicationDiagnosticDataType.MEMORY)
                        
                    {
                        
                        // The begin and end calls bracket the calculation for the same id. A size
                        // of 0 is not reported.
                        ObjectMemoryMonitor2.getOperations(monitor).beginMemoryScan(component.getId(), calculator);
                        long size = calculator.calculateSize(object, objectName, component.getId());
                        ObjectMemoryMonitor2.getOperations(monitor).endMemoryScan(component.getId(), size, calculator);

                        if (size == 0)
                        {
                            continue;
                        }

                        monitor.reportMemory(info.getDataType(), component.getId(), size);

                    } else if (info.getDataType() == ApplicationDiagnosticDataType.COLLECTIONS)
                    {

                        // -1 marks a record that is neither a Collection nor a Map, which is only
                        // warned about. An empty collection gives 0 and is still reported.
                        int currentSize = -1;
                        
                        if (info.isCollection())
                        {
                            currentSize = ((Collection<?>) object).size();
                        } else if (info.isMap())
                        {
                            currentSize = ((Map<?, ?>) object).size();
                        } 
                        if (currentSize > -1)
                        {
                            {
                                // The deep size is computed and logged only when
                                // beginCollectionScan reports a change. The end call, the metrics
                                // size and reportCollections run for every count.
                                boolean changed = ObjectMemoryMonitor2.getOperations(monitor).beginCollectionScan(component.getId(), currentSize, calculator);
                                if (changed)
                                {
                                    long size = calculator.calculateSize(object, objectName, component.getId());
                                    ObjectMemoryMonitor2.getLogger().info("".intern() + objectName + "".intern() + component
                                                    + "" + StringUtils.formatSize(size) + "");
                                }
                            }
                            ObjectMemoryMonitor2.getOperations(monitor).endCollectionScan(component.getId(), calculator);
                            ObjectMemoryMonitor2.getMetricsServiceFor(monitor).reportSize(info.getDataType(), component.getId(), currentSize);

                            if (ObjectMemoryMonitor2.getLogger().isDebugEnabled())
                            {
                                ObjectMemoryMonitor2.getLogger().debug("".intern() + component + "".intern() + currentSize + "");
                            }

                            monitor.reportCollections(ApplicationDiagnosticDataType.COLLECTIONS, component.getId(), currentSize);
                        } else
                        {
                            ObjectMemoryMonitor2.getLogger().warn("".intern());
                        }
                    }
                } 
                else
                {
                    // Non-measuring passes never touch the object; the monitor re-reports its
                    // stored value for this id.
                    monitor.reportCachedSize(info.getDataType(), component.getId());
                }
            }
        }

        monitor.aggregateMemoryMetrics();
    }

        
    /**
     * COLLECTIONS follows the global monitoring switch. MEMORY needs the key to map through
     * idsByKey to a configuration id with a threshold entry, and that entry must be enabled with
     * collection monitoring also on. Any other type is rejected.
     */
    boolean shouldMonitor(long key, ApplicationDiagnosticDataType dataType)
    {
        if (dataType == ApplicationDiagnosticDataType.COLLECTIONS)
        {
            return ObjectMonitorConfig.isMonitoringEnabled();
        } else if (dataType == ApplicationDiagnosticDataType.MEMORY)
        {
            ComponentDescriptor component = ObjectMemoryMonitor2.getIdsByKey(monitor).get(
                    key);

            if (null == component)
            {
                return false;
            }

            ConfigEntry config = ThresholdConfig
                    .getEntry(component.getId());
            
            if (null != config)
            {
                return config.isEnabled() && ObjectMonitorConfig.isCollectionMonitoringEnabled();
            } else
            {
                // A MEMORY id that has a descriptor but no threshold entry has its record purged
                // from the monitor before it is rejected.
                ObjectMemoryMonitor2.purgeRecordFor(monitor, dataType, key);

                return false;
            }
        } else
        {
            return false;
        }
    }
}
