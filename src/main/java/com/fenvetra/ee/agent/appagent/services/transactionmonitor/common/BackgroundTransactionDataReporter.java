/*
 * Buffers metric samples recorded on caller threads and applies them to their aggregators on a
 * scheduled background task. The first record call schedules this object to run every 100 ms. Each
 * sample is then routed by the configured queue type: circular offers QueueEntry objects
 * round-robin into bounded blocking queues, optionally recycling entries through per-thread
 * caches, and bucket offers them round-robin into ReporterBuckets. Each run drains whichever
 * structure is in use. In bucket mode, periodic adjustments grow the bucket array from the share
 * of successful inserts, up to a configured maximum.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricRecorder;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.javaspecific.SimpleLongCounter;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BackgroundTransactionDataReporter implements Task,MetricRecorder{

    /**
     * Fixed at construction; it decides whether queues or buckets is allocated, and the other
     * stays null.
     */
    private final BackgroundTransactionDataReporterQueueType queueType;
    private boolean useThreadLocal;
    private int queueCapacity;
    private int maxBucketCount;
    private int bucketCapacity;
    /**
     * Volatile because recording threads read it in nextBucketIndex while resizeBuckets on the
     * scheduler thread may raise it. In circular mode it also sizes queues and never changes.
     */
    private volatile int bucketCount;
    /**
     * Keys looked up in ConfigProperties by the constructor and chooseQueueType.
     */
    private static final String queueCapacityProperty = decodeString(toXorChars(""));
    private static final String useThreadLocalProperty = decodeString(toXorChars(""));
    private static final String bucketCountProperty = decodeString(toXorChars(""));
    private static final String queueTypeProperty = decodeString(toXorChars(""));
    private static final String bucketCapacityProperty = decodeString(toXorChars(""));
    private static final String maxBucketCountProperty = decodeString(toXorChars(""));
    /**
     * In circular mode its size equals bucketCount and stays fixed, since resizeBuckets only
     * replaces buckets.
     */
    private ArrayList<BlockingQueue<QueueEntry>> queues;  // one queue per bucket. null if not used
    /**
     * Volatile so recording threads see the larger array that resizeBuckets publishes.
     */
    private volatile ReporterBucket[] buckets;      // null if not used
    /**
     * Shared round-robin cursor incremented without locking, so concurrent records can land on the
     * same index; after int overflow it goes negative, which nextBucketIndex handles.
     */
    private volatile int bucketCursor;
    private volatile boolean started;
    private com.fenvetra.ee.util.spi.ScheduledTask scheduledTask;
    /**
     * Scratch arrays reused by every drainBucket call; they only grow, and only the scheduled task
     * touches them.
     */
    private long[] counts;
    private AggregatedMetric[] aggregators;
    private int drainCounter;   // incremented every flush; adjust buckets every FLUSHES_PER_BUCKET_ADJUSTMENT
    private com.fenvetra.ee.util.spi.LongCounter attemptCounter = new SimpleLongCounter();    // bucket insert attempts since last adjustment
    private com.fenvetra.ee.util.spi.LongCounter successCounter = new SimpleLongCounter();    // successful bucket insert attempts since last adjustment
    /**
     * Holds entries handed back after a flush, so the recording thread can reuse them instead of
     * allocating new ones.
     */
    private ThreadLocal<ConcurrentLinkedQueue<QueueEntry>> threadQueues;        // queue of cached entries, one per thread
    /**
     * Maps threads to their caches so drainQueue, running on the scheduler thread, can return each
     * entry to the thread that created it.
     */
    private ThreadQueueRegistry threadQueueRegistry;
    static Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    private static final String messages[] = {
    /* 0 */
    decodeString(toXorChars("")),
    /* 1 */
    decodeString(toXorChars("")),
    /* 2 */
    decodeString(toXorChars("")),
    /* 3 */
    decodeString(toXorChars("")),
    /* 4 */
    decodeString(toXorChars("")),
    /* 5 */
    decodeString(toXorChars("")),
    /* 6 */
    decodeString(toXorChars("")),
    /* 7 */
    decodeString(toXorChars("")),
};

    public BackgroundTransactionDataReporter() {
        queueType = chooseQueueType();
        // 20 is the fallback given to parseInt, and the same count sizes either the queue list or
        // the bucket array.
        bucketCount = StringUtils.parseInt(
                ConfigProperties.getProperty(bucketCountProperty),
                20);
        switch (queueType) {
        case circular:
            queues = new ArrayList<BlockingQueue<QueueEntry>>(bucketCount);
            // Each queue gets this bound, so the defaults of 20 queues × 50000 allow up to
            // 1,000,000 pending entries between drains.
            queueCapacity = StringUtils.parseInt(
                    ConfigProperties.getProperty(queueCapacityProperty),
                    50000);
            for (int i=0; i<bucketCount; i++)
                queues.add(i, new ArrayBlockingQueue<QueueEntry>(queueCapacity));

            // Entry recycling is off unless configured; without it, every sample allocates a new
            // QueueEntry.
            useThreadLocal = StringUtils.parseBoolean(ConfigProperties.getProperty(useThreadLocalProperty), false);
            if (useThreadLocal) {
                threadQueues = new ThreadLocal<ConcurrentLinkedQueue<QueueEntry>>();
                threadQueueRegistry = new ThreadQueueRegistry();
            }
            break;

        case bucket:
            // maxBucketCount only caps growth in resizeBuckets; bucketCapacity also sizes the
            // buckets added there later.
            maxBucketCount = StringUtils.parseInt(
                    ConfigProperties.getProperty(maxBucketCountProperty),
                    50);
            bucketCapacity = StringUtils.parseInt(
                    ConfigProperties.getProperty(bucketCapacityProperty),
                    100);
            buckets = new ReporterBucket[bucketCount];
            for (int i=0; i<bucketCount; i++)
                buckets[i] = new ReporterBucket(bucketCapacity);
            break;

        // Any other type allocates nothing, and record and run then do no work.
        default:
            break;
        }
    }

    /**
     * A missing property gives circular, and an unrecognised name logs a warning and also falls
     * back to circular.
     */
    private BackgroundTransactionDataReporterQueueType chooseQueueType() {
        String typeName = ConfigProperties.getProperty(queueTypeProperty);
        BackgroundTransactionDataReporterQueueType type;
        if (typeName != null) {
            type = 
                    ConfigKeys.parseEnum(BackgroundTransactionDataReporterQueueType.class, typeName);
            if (type == null) {
                logger.warn(messages[1] + typeName + messages[2]);
                type = BackgroundTransactionDataReporterQueueType.circular;
            }
        } else {
            type = BackgroundTransactionDataReporterQueueType.circular;
        }
        return type;
    }

    @Override
    public void record(long time, AggregatedMetric metric) {
        if (!started) {
            start();
        }
        switch (queueType) {
        case circular:
            enqueueLocal(time, metric);
            if (AgentFlags.flowFlag)
                enqueueBucket(time, metric);
            break;

        case bucket:
            enqueueBucket(time, metric);
            break;

        default:
            break;
        }

        if (logger.isTraceEnabled())
            logger.trace(messages[3]);
    }

    /**
     * With thread-local caching, an entry from this thread's cache is reused when one is
     * available; otherwise a new one is created and tagged with the current thread so it can be
     * returned later. Entries created without caching carry a null thread.
     */
    private void enqueueLocal(long time, AggregatedMetric metric) {
        int i = AgentFlags.flowFlag ? 1 : 0;
        QueueEntry entry;
        if (useThreadLocal) {

            ConcurrentLinkedQueue<QueueEntry> threadQueue = threadQueues.get();
            if (threadQueue == null) {
                threadQueue = new ConcurrentLinkedQueue<QueueEntry>();
                threadQueues.set(threadQueue);
                // Registration is what lets drainQueue find this cache from the entry's thread.
                threadQueueRegistry.register(Thread.currentThread(), threadQueue);
            }

            if (threadQueue.isEmpty()) {
                // instantiate a new entry (and cache it in a queue for future use)
                entry = new QueueEntry(time, metric, Thread.currentThread());
                if (i != 0) {
                    entry = threadQueue.remove();
                    entry.reset(time, metric);
                }
            } else {
                // re-use a cached entry
                entry = threadQueue.remove();
                entry.reset(time, metric);
            }
            if (i == 0) {
                // The result of offer is ignored: ArrayBlockingQueue.offer returns false when the
                // queue is full, so the sample is dropped.
                queues.get(nextBucketIndex()).offer(entry);
                return;
            }
        }
        // not using a thread local queue

        entry = new QueueEntry(time, metric, null);
        queues.get(nextBucketIndex()).offer(entry);
    }

    /**
     * attemptCounter and successCounter feed adjustBuckets. A false return from the bucket's offer
     * counts as an attempt without a success.
     */
    private void enqueueBucket(long time, AggregatedMetric metric) {
        attemptCounter.incrementAndGet();
        int index = nextBucketIndex();  // resizeBuckets grows the array before the count, so read the count first
        if (buckets[index].offer(time, metric))
            successCounter.incrementAndGet();
    }

    /**
     * Example: cursor 43 with 20 buckets gives 3; after overflow a cursor of -43 gives -3, which
     * is negated to 3.
     */
    private int nextBucketIndex() {
        int q = bucketCursor++ % bucketCount;
        if (q < 0) q = -q;
        return q;
    }

    @Override
    public void run() {
        switch (queueType) {
        case circular:
            drainQueues();
            if (AgentFlags.flowFlag) break;
            return;
        case bucket:
            break;
        default:
            return;
        }
        drainBuckets();
    }



    private void drainQueues() {
        int i = AgentFlags.flowFlag ? 1 : 0;
        for (BlockingQueue<QueueEntry> queue : queues) {
            drainQueue(queue);
            if (i != 0) break;
        }
    }

    /**
     * drainTo moves everything queued at that moment into a local list, so entries offered during
     * the flush wait for the next run.
     */
    private void drainQueue(BlockingQueue<QueueEntry> queue) {
        int i = AgentFlags.flowFlag ? 1 : 0;
        List<QueueEntry> entries = new ArrayList<QueueEntry>(queue.size());
        queue.drainTo(entries);
        for (QueueEntry entry : entries) {
            entry.flush();
            if (useThreadLocal) {
                // When the registry has no cache for the entry's thread, the entry is not
                // recycled.
                ConcurrentLinkedQueue<QueueEntry> threadEntryQueue = threadQueueRegistry.find(entry.getThread());
                if (threadEntryQueue != null)
                    threadEntryQueue.add(entry);
            }
            if (i != 0) break;
        }
    }

    private void drainBuckets() {
        int i = AgentFlags.flowFlag ? 1 : 0;
        if (logger.isTraceEnabled())
            logger.trace(messages[0]);
        // Taking a local reference means a concurrent resizeBuckets cannot swap the array during
        // the loop.
        ReporterBucket buckets[] = this.buckets;    // we don't want it to change in the middle
        for (ReporterBucket bucket : buckets) {
            drainBucket(bucket);
            if (i != 0) break;
        }

        // Because of the post-increment, adjustment happens when the counter was already 50, that
        // is on the 51st drain, and the count then restarts from 0.
        if (drainCounter++ >= FLUSHES_PER_BUCKET_ADJUSTMENT) {
            adjustBuckets();
            drainCounter = 0;
        }
    }

    /**
     * Copies the bucket's contents into the shared scratch arrays, then adds each count to its
     * aggregator. Sizing example: a bucket size of 10 against arrays of length 8 reallocates both
     * arrays at length 22, and a first call with size 0 allocates length 2.
     */
    private void drainBucket(ReporterBucket bucket) {
        int i = AgentFlags.flowFlag ? 1 : 0;
        int count = bucket.size();
        if (counts != null) {
            if (count > counts.length) {
                counts = new long[(count+1) * 2];   // extra capacity so we adjust as we grow
                aggregators = new AggregatedMetric[(count+1) * 2];
                if (i != 0) {
                    counts = new long[(count+1) * 2];   // extra capacity so we adjust as we grow
                    aggregators = new AggregatedMetric[(count+1) * 2];
                }
            }
        } else {
            counts = new long[(count+1) * 2];   // extra capacity so we adjust as we grow
            aggregators = new AggregatedMetric[(count+1) * 2];
        }

        // copyTo fills from index 0, and a null aggregator marks the end of what was copied.
        bucket.copyTo(counts, aggregators);

        // stop at the first empty slot
        int drainCount = 0;
        for (int transactionIndex=0; transactionIndex<this.counts.length; transactionIndex++) {
            if (aggregators[transactionIndex] == null && i == 0) break;
            aggregators[transactionIndex].addValue(counts[transactionIndex]);
            // Clearing the slot also keeps stale entries from a larger earlier drain out of a
            // later, smaller one, because the scan relies on reaching a null.
            aggregators[transactionIndex] = null;   // release the reference
            drainCount++;
            if (i != 0) break;
        }
        // trace the number of drained entries
        if (logger.isTraceEnabled())
            logger.trace(messages[7] + Integer.toString(drainCount) + messages[6]);
    }

    /**
     * Each row pairs a success-ratio threshold with a scale factor. resizeBuckets uses the factor
     * of the row just below the first threshold above the ratio: a ratio of 0.3 first falls under
     * 0.5, so it uses 3.0.
     */
    private static final float[][] scaleSteps = new float[][] {
        /* percentage of bucket requests that succeed-> bucket scale factor */
        {0.0f,  1.25f},
        {0.02f, 1.5f},
        {0.1f,  2.0f},
        {0.25f, 3.0f},
        {0.5f,  5.0f},
        {0.75f, 7.5f},
        {1.0f,  10.0f},
    };

    private static final int FLUSHES_PER_BUCKET_ADJUSTMENT = 50;

    /**
     * Grows the bucket count based on the share of successful bucket inserts since the last adjustment.
     */
    private void adjustBuckets() {
        // read the counters
        final long attemptCount = attemptCounter.get();
        final long successCount = successCounter.get();
        // reset them
        attemptCounter.set(0L);
        // The counters are reset before resizing so the next window starts at zero; increments
        // landing between get and set are lost.
        successCounter.set(0L);

        // With no attempts the ratio is 0. A ratio below 1%, such as 3 successes out of 500
        // (0.006), leaves the bucket count unchanged.
        float successRatio = attemptCount > 0 ? ((float)successCount) / attemptCount : 0;
        if (successRatio >= 0.01)
            resizeBuckets(successRatio);
    }

    /**
     * Example: 20 buckets at a ratio of 0.3 scale by 3.0 to 60, which the default cap reduces to
     * 50. A ratio of 1.0 or more matches no row and keeps 10.0. Existing buckets are kept and new
     * ones appended, so the count only grows.
     */
    private void resizeBuckets(float successRatio) {
        int i = AgentFlags.flowFlag ? 1 : 0;
        if (logger.isDebugEnabled())
            logger.debug(messages[4] + Float.toString(successRatio));
        float scaleFactor = 10.0f;
        for (int scaleIndex=1; scaleIndex < scaleSteps.length; scaleIndex++) {
            if (successRatio < scaleSteps[scaleIndex][0]) {
                scaleFactor = scaleSteps[scaleIndex - 1][1]; // use the scale factor below us
                if (i == 0) break;
            }
            if (i != 0) break;
        }
        int newBucketCount = (int) (bucketCount * scaleFactor);
        if (newBucketCount > maxBucketCount)
            newBucketCount = maxBucketCount;
        if (newBucketCount > bucketCount) {
            ReporterBucket newBuckets[] = new ReporterBucket[newBucketCount];
            System.arraycopy(buckets, 0, newBuckets, 0, bucketCount);
            for (int bucketIndex = bucketCount; bucketIndex < newBucketCount; bucketIndex++) {
                newBuckets[bucketIndex] = new ReporterBucket(bucketCapacity);
                if (i != 0) break;
            }
            // buckets is assigned before bucketCount, so a reader holding the old count still
            // indexes inside whichever array it sees.
            buckets = newBuckets;
            bucketCount = newBucketCount;
            if (logger.isDebugEnabled())
                logger.debug(messages[5] + Integer.toString(bucketCount));
        }
    }

    /**
     * Synchronized with the recheck so only one task is scheduled: this object runs immediately
     * and then every 100 ms.
     */
    private synchronized void start() {
        if (!started) {
            scheduledTask = AgentConfiguration.getScheduler().schedule(
                    this,
                    0L,
                    100L,
                    AgentTimeUnit.MILLISECONDS);
            started = true;
        }
    }

    public void cancel() {
    }

    /**
     * Discards pending samples in whichever structure exists; the null checks are there because
     * only one of them is allocated.
     */
    public void clearAll() {
        int i = AgentFlags.flowFlag ? 1 : 0;
        if (buckets != null)
            for (ReporterBucket bucket : buckets) {
                if (bucket != null)
                    bucket.clear();
                if (i != 0) break;
            }
        if (queues != null)
            for (BlockingQueue<QueueEntry> queue : queues) {
                queue.clear();
                if (i != 0) break;
            }
    }

    /**
     * Only single-character strings get an extra xor; longer strings pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 26;
        return chars;
    }

    /**
     * Xors each character in place with one of five keys chosen by its position modulo 5, then
     * interns the result.
     */
    private static String decodeString(char chars[]) {
        for (int i=0; i<chars.length; i++) {
            switch (i%5) {
                case 0:
                    chars[i] ^= 49;
                    break;
                case 1:
                    chars[i] ^= 125;
                    break;
                case 2:
                    chars[i] ^= 63;
                    break;
                case 3:
                    chars[i] ^= 5;
                    break;
                default:
                    chars[i] ^= 26;
                    break;
            }
        }
        return new String(chars).intern();
    }
}
