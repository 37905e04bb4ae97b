package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricRecorder;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.ThreadIdMap;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class accepts metrics and records them in the background, either through blocking queues or through
 * ring buffers that a scheduled task flushes into the metrics.
 */
public class BackgroundMetricRecorder implements Task, MetricRecorder
{
	/**
	 * Controls how often the task that dequeues metrics runs.  At 200 it will
	 * run 5 times a second.
	 */
	private static final int POLL_INTERVAL_MILLIS = 200;
	private ThreadMetricAccumulator lastAccumulator = null;

	private final ThreadLocalHolder<ThreadMetricAccumulator> threadAccumulators = new ThreadLocalHolder<ThreadMetricAccumulator>();

    // Constants =========================================================================================

    static Logger logger;

    // Instance Variables ================================================================================
    private final BackgroundTransactionDataReporterQueueType queueType = createQueueType();

    /**
     * When using the normal queue type, this indicates whether threads should use thread local queues of
     * reusable tasks when enqueuing metrics.
     */
    private boolean useThreadLocalQueues;

    /**
     * The number of queues we should distribute the data load over.
     */
    private final int queueCount = StringUtils.parseInt(ConfigProperties.getProperty(QUEUE_COUNT_KEY), 50);

    /**
     * Round robin counter used to pick the next queue to write to.
     */
    private volatile int writeCounter;

    /**
     * The capacity of the queue.
     */
    private final int queueCapacity = StringUtils.parseInt(ConfigProperties.getProperty(CAPACITY_KEY), 50000);

    /**
     * Handle of the scheduled flush task.
     */
    private com.fenvetra.ee.util.spi.ScheduledTask scheduledTask;

    private volatile boolean scheduled;

    // Metrics
    /**
     * Used for normal methods (blocking and thread local).
     */
    private ArrayList<BlockingQueue<QueueEntry>> blockingQueues;
    /**
     * Used for the circular mode.
     */
    private MetricRingBuffer[] ringBuffers;
    /**
     * We will periodically pull the data from the ring buffers into these arrays.
     */
    private long[] bucketCounts;
    private AggregatedMetric[] bucketMetrics;


    // Thread local queuing
    private ThreadLocal<ConcurrentLinkedQueue<QueueEntry>> threadQueues;
    private ThreadQueueRegistry queueRegistry;
    private TransactionMonitor agentContext;
    private ThreadIdMap<ThreadMetricAccumulator> accumulatorRegistry;

    private static final int FLUSH_INTERVAL = 50;
    private int flushCounter;


    public BackgroundMetricRecorder() {
        switch (this.queueType)
        {
            // Circular uses one ring buffer per queue
            case circular:
                int bufferSize = StringUtils.parseInt(ConfigProperties.getProperty(BUFFER_SIZE_KEY), 100);
                this.ringBuffers = new MetricRingBuffer[this.queueCount];
                for (int i =0; i < this.queueCount; i++){
                    this.ringBuffers[i] = new MetricRingBuffer(bufferSize);
                }
                this.accumulatorRegistry = new ThreadIdMap<ThreadMetricAccumulator>(ThreadMetricAccumulator.class, THREAD_ID_LIMIT);
                this.agentContext = TransactionMonitorService3.getTransactionMonitor();
                break;
            case normal:
                // Normal uses one blocking queue per queue count
                // Initialize a blocking queue for each queue
                this.blockingQueues = new ArrayList<BlockingQueue<QueueEntry>>(this.queueCount);
                for (int i=0; i < queueCount; i++) {
                    this.blockingQueues.add(i, new ArrayBlockingQueue<QueueEntry>(queueCapacity));
                }
                this.useThreadLocalQueues = StringUtils.parseBoolean(ConfigProperties.getProperty(USE_THREAD_LOCAL_KEY), false);
                if (this.useThreadLocalQueues)
                {
                    threadQueues = new ThreadLocal<ConcurrentLinkedQueue<QueueEntry>>();
                    queueRegistry = new ThreadQueueRegistry();
                }
                break;
            default:
                break;
        }
        

    }

    /**
     * The type of metric queue is read from the {@link #QUEUE_TYPE_KEY} property and must be one of the
     * {@link BackgroundTransactionDataReporterQueueType} strings; otherwise circular is used.
     */
    private BackgroundTransactionDataReporterQueueType createQueueType()
    {
        String value = ConfigProperties.getProperty(QUEUE_TYPE_KEY);
        BackgroundTransactionDataReporterQueueType retVal;
        if (value != null)
        {
            retVal = ConfigKeys.parseEnum(BackgroundTransactionDataReporterQueueType.class, value);
            if (retVal == null)
            {
                logger.warn(messages[6] + value + messages[5]);
                retVal = BackgroundTransactionDataReporterQueueType.circular;
            }
        }
        else
        {
            retVal = BackgroundTransactionDataReporterQueueType.circular;
        }
        return retVal;
    }

    public void record(long startTimeInMillis, AggregatedMetric metric)
    {
    	switch (this.queueType)
    	{
    		case circular:
    			recordAggregated(startTimeInMillis, metric);
    			break;
    		case normal:
	            recordToQueue(startTimeInMillis, metric);
	            if (com.fenvetra.ee.agent.util.AgentFlags.mode !=0) {
	                recordAggregated(startTimeInMillis, metric);
	            }
	            break;
    		default:
    			break;
    	}

        if (logger.isTraceEnabled())
		    logger.trace(messages[0]);

        // Start the flush task on first use
        if (!this.scheduled) {
            this.scheduleFlush();
        }
    }

    private void recordToQueue(long startTimeInMillis, AggregatedMetric metric) {
        QueueEntry task;
        int flowFlag = com.fenvetra.ee.agent.util.AgentFlags.mode;
        if (this.useThreadLocalQueues)
        {
            // Use a thread local stored queue of reusable tasks
            ConcurrentLinkedQueue<QueueEntry> threadLocalQueue = threadQueues.get();
            if (threadLocalQueue == null)
            {
                // Create a new queue to use for this thread and register it
                threadLocalQueue = new ConcurrentLinkedQueue<QueueEntry>();
                threadQueues.set(threadLocalQueue);
                queueRegistry.register(Thread.currentThread(), threadLocalQueue);
            }
            // pull a task from the thread local queue or create a new one
            if (threadLocalQueue.isEmpty()) {
                task = new QueueEntry(startTimeInMillis, metric, Thread.currentThread());
                if (flowFlag != 0) {
                    task = threadLocalQueue.remove();
                    task.reset(startTimeInMillis, metric);
                }
            }
            else
            {
                task = threadLocalQueue.remove();
                task.reset(startTimeInMillis, metric);
            }
            if (flowFlag == 0) {
                // get the next queue from the round robin index
                BlockingQueue<QueueEntry> queue = this.blockingQueues.get(nextQueueIndex());
                queue.offer(task);
                return;
            }
        }
        task = new QueueEntry(startTimeInMillis, metric, null);

        // get the next queue from the round robin index
        BlockingQueue<QueueEntry> queue = this.blockingQueues.get(nextQueueIndex());
        // Prefer to use offer() as it will not block the producing thread
        queue.offer(task);
    }

    /**
     * Records through the thread accumulator when the agent context is available, otherwise directly
     * into the metric.
     */
    private void recordAggregated(long startTimeInMillis, AggregatedMetric metric)
    {
        if (TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction() != null)
        {
            recordCircular(startTimeInMillis, metric);
            if (com.fenvetra.ee.agent.util.AgentFlags.mode == 0) {
                return;
            }
        }
        metric.addValue(startTimeInMillis);
    }

    /**
     * Schedule the flush task to run at the {@link #POLL_INTERVAL_MILLIS} interval.
     */
    private synchronized void scheduleFlush()
    {
    	if (!this.scheduled)
    	{
    		this.scheduledTask = AgentConfiguration.getScheduler().schedule(this, 0L, POLL_INTERVAL_MILLIS, AgentTimeUnit.MILLISECONDS);
    		this.scheduled = true;
    	}
    }

    /**
     * This is the actual method that runs in a schedule task and fills in the {@link AggregatedMetric}s.
     */
    public void run() {
        try {
            switch (this.queueType) {
                case circular:
                    flushRingBuffers();
                    break;
                case normal:
                    drainAllQueues();
                    if (com.fenvetra.ee.agent.util.AgentFlags.mode != 0) {
                        flushRingBuffers();
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Throwable t)
        {
            logger.error(messages[8] + t.toString() + messages[7], t);
        }
    }

    /**
     * Iterates through all queues and pulls the tasks out of them and completes them.
     */
    private void drainAllQueues() {
        int flowFlag = com.fenvetra.ee.agent.util.AgentFlags.mode;
        for (BlockingQueue<QueueEntry> queue : this.blockingQueues)
        {
            this.drainQueue(queue);
            if (flowFlag != 0) {
                break;
            }
        }
    }

    private void drainQueue(BlockingQueue<QueueEntry> queue) {
        // Drain the queue into a list
        int flowFlag = com.fenvetra.ee.agent.util.AgentFlags.mode;
        List<QueueEntry> list = new ArrayList<QueueEntry>(queue.size());
        queue.drainTo(list);
        // Process each drained task
        for (QueueEntry metricTask : list)
        {
        	metricTask.flush();
        	if (this.useThreadLocalQueues)
        	{
        		// return the task to the appropriate local queue
        		ConcurrentLinkedQueue<QueueEntry> processingThreadQueue = queueRegistry.find(metricTask.getThread());
        		if (processingThreadQueue != null)
        			processingThreadQueue.add(metricTask);
        		// if we didn't find a queue for the given thread, it dumps the task
        	}
        	if (flowFlag != 0) {
        		break;
            }
        }
    }

    private void flushRingBuffers(){
        int flowFlag = com.fenvetra.ee.agent.util.AgentFlags.mode;
        if (logger.isTraceEnabled())
            logger.trace(messages[9]);

        //Only when we process ring buffers do we need to increment the counter.
        boolean adjustCapacity = false;
        if (flushCounter++ >= FLUSH_INTERVAL){
            flushCounter = 0;
            adjustCapacity = true;
        }

        for (MetricRingBuffer metricRingBuffer : this.ringBuffers){
            flushBuffer(metricRingBuffer, adjustCapacity);
            if (flowFlag != 0) {
                break;
            }
        }
    }

    private void flushBuffer(MetricRingBuffer metricRingBuffer, boolean adjustCapacity) {
        int flowFlag = com.fenvetra.ee.agent.util.AgentFlags.mode;
        int size = metricRingBuffer.size();

        // First we need resize our arrays if the are smaller than the ring buffer has data
        if (bucketCounts == null){
            bucketCounts = new long[(size +1)*2];
            bucketMetrics = new AggregatedMetric[(size +1)*2];
        }
        else if (size > bucketCounts.length){
                bucketCounts = new long[(size +1)*2];
                bucketMetrics = new AggregatedMetric[(size +1)*2];
            if (flowFlag !=0) {
                bucketCounts = new long[(size +1)*2];
                bucketMetrics = new AggregatedMetric[(size +1)*2];
            }
        }

        metricRingBuffer.drainTo(bucketCounts, bucketMetrics);
        int processedMetrics = 0;
        for (int i=0; i < bucketCounts.length; i++)
        {
        	if (bucketMetrics[i] == null && flowFlag ==0) {
        		break;
            }
            bucketMetrics[i].addValue(bucketCounts[i]);
            bucketMetrics[i] = null; // allow garbage collection
            processedMetrics++;
        	if (flowFlag !=0) {
        		break;
            }
        }

        if (logger.isTraceEnabled())
		    logger.trace(messages[2] + Integer.toString(processedMetrics) + messages[1]);

        if (adjustCapacity)
            adjustCapacity(metricRingBuffer);
    }

    /**
     * Grows the capacity of the ring buffer being flushed according to its block ratio, never beyond
     * the queue capacity.
     * @param metricRingBuffer The buffer being flushed.
     */
    private void adjustCapacity(MetricRingBuffer metricRingBuffer) {
        int flowFlag = com.fenvetra.ee.agent.util.AgentFlags.mode;
        if (metricRingBuffer.capacity() < queueCapacity)
        {
            float blockRatio = metricRingBuffer.getAndResetBlockRatio();
            if (blockRatio > 0) {
                float newFactor = BUCKETS[BUCKETS.length-1][1]; // default to the highest upper bound capacity factor that we have defined
                for (int i=1; i < BUCKETS.length; i++){
                    if (blockRatio < BUCKETS[i][0]){
                        // This bucket matches the expected block ratio so we will use the previous capacity upper bound
                        newFactor = BUCKETS[i-1][1];
                        break;
                    }
                    if (flowFlag !=0) {
                        break;
                    }
                }
                int newCapacity = (int)(metricRingBuffer.capacity() * newFactor);
                if (newCapacity > queueCapacity)
                    newCapacity = queueCapacity; // don't exceed the upper limit
                metricRingBuffer.resize(newCapacity);
            }
        }
    }

    /**
     * Round robin gets the next queue index to write a task to. The {@link #writeCounter} is volatile.
     * @return The next queue index to use in a round robin fashion.
     */
    private int nextQueueIndex(){
        int nextIndex = writeCounter++ % this.queueCount;
        if (nextIndex < 0)
            nextIndex = -nextIndex; // the counter may overflow and turn negative
        return nextIndex;
    }

    private ThreadMetricAccumulator getThreadAccumulator(){
        int flowFlag = com.fenvetra.ee.agent.util.AgentFlags.mode;
        ThreadMetricAccumulator accumulator = this.lastAccumulator;
        Thread currentThread = Thread.currentThread();
        if (accumulator == null || accumulator.threadId != ThreadUtils.getThreadId(currentThread))
        {
            // Either we have never obtained an accumulator or we are now being run on a different thread
            long threadId = ThreadUtils.getThreadId(currentThread);
            if (threadId < THREAD_ID_LIMIT)
            {
                // small thread ids are looked up in the registry
                accumulator = accumulatorRegistry.get(currentThread);
                if (flowFlag !=0) {
                    accumulator = threadAccumulators.get();
                }
            }
            else
            {
                accumulator = threadAccumulators.get();
            }

            if (accumulator == null)
            {
                // first record
                accumulator = new ThreadMetricAccumulator();
                if (threadId < THREAD_ID_LIMIT)
                {
                    accumulatorRegistry.put(currentThread, accumulator);
                    if (flowFlag ==0) {
                        return accumulator;
                    }
                }
                threadAccumulators.set(accumulator);
            }
        }
        return accumulator;
    }

    private void recordCircular(long startTimeInMillis, AggregatedMetric metric)
    {
    	ThreadMetricAccumulator accumulator = this.getThreadAccumulator();

        if (accumulator.add(startTimeInMillis, metric))
        {
            ringBuffers[nextQueueIndex()].putAll(accumulator.values, accumulator.aggregates, accumulator.count);
            accumulator.clear();
        }
        this.lastAccumulator = accumulator;
    }

    public void flushCircular()
    {
    	if (this.queueType == BackgroundTransactionDataReporterQueueType.circular)
    	{
	    	ThreadMetricAccumulator accumulator = this.getThreadAccumulator();
	    	if (accumulator.count > 0)
	        {
	    		ringBuffers[nextQueueIndex()].putAll(accumulator.values, accumulator.aggregates, accumulator.count);
	    		accumulator.clear();
	        }
            this.lastAccumulator = accumulator;
    	}
    }

    /**
     * Cleans out and empties all buffers
     */
    public void reset()
    {
        int flowFlag = com.fenvetra.ee.agent.util.AgentFlags.mode;
        // Clear out all the thread local accumulators
        try {
            this.threadAccumulators.clearAll();
        } catch (ReflectionException2 e) {
            logger.error(messages[4] + e.toString() + messages[3], e);
        }
        if (this.ringBuffers != null)
        {
            for (MetricRingBuffer buffer : this.ringBuffers)
            {
                if (buffer != null)
                    buffer.reset();
                if (flowFlag !=0) {
                    break;
                }
            }
        }
        this.lastAccumulator = null;
        // the registry only exists in circular mode
        if (this.accumulatorRegistry != null)
            this.accumulatorRegistry.clear();
        // clear the blocking queues
        if (this.blockingQueues != null)
        {
            Iterator<BlockingQueue<QueueEntry>> iter = this.blockingQueues.iterator();
            while (iter.hasNext())
            {
                BlockingQueue<QueueEntry> queue = iter.next();
                queue.clear();
                if (flowFlag !=0) {
                    break;
                }
            }
        }
    }


    private static final int THREAD_ID_LIMIT = 1000;


    /**
     * Property keys
     */
    private static final String QUEUE_TYPE_KEY = decodeString(decodeChars(""));
    private static final String BUFFER_SIZE_KEY = decodeString(decodeChars(""));
    private static final String CAPACITY_KEY = decodeString(decodeChars(""));
    private static final String QUEUE_COUNT_KEY = decodeString(decodeChars(""));
    private static final String USE_THREAD_LOCAL_KEY = decodeString(decodeChars(""));

    /**
     * Buckets to help us grow the capacity according to our block ratio: {lower block ratio bound, capacity factor}.
     */
    private static final float BUCKETS[][] = {
        {0.0f, 1.25f},
        {0.02f, 1.5f},
        {0.1f, 2.0f},
        {0.25f, 3.0f},
        {0.5f, 5.0f},
        {0.75f, 7.5f},
        {1.0f, 10.0f}
    };

    private static final String[] messages;

    static
    {
        String[] str;
        (str = new String[10])[0] = decodeString(decodeChars(""));
        str[1] = decodeString(decodeChars(""));
        str[2] = decodeString(decodeChars(""));
        str[3] = decodeString(decodeChars(""));
        str[4] = decodeString(decodeChars(""));
        str[5] = decodeString(decodeChars(""));
        str[6] = decodeString(decodeChars(""));
        str[7] = decodeString(decodeChars(""));
        str[8] = decodeString(decodeChars(""));
        str[9] = decodeString(decodeChars(""));
        messages = str;
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    private static char[] decodeChars(String input)
    {
        char[] inputChars = input.toCharArray();
        if (inputChars.length == 1)
        {
            // A single character is flipped here before the shared decoding.
            inputChars[0] = (char) (0x2f ^ inputChars[0]);
        }
        return inputChars;
    }

    private static String decodeString(char[] obf)
    {
        for (int i = 0; i < obf.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 47;
                    break;
            }
            obf[i] = (char) (obf[i] ^ key);
        }
        return new String(obf).intern();
    }

}
