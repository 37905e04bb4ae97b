/*
 * Stores timestamped metrics in a fixed-size circular buffer made of two parallel arrays. The
 * arrays share one write position, one read position and a count, and all of these change only
 * while the single lock is held. put and putAll wait on notFull until the whole entry or batch
 * fits. drainTo copies the oldest entries out in order and, through consume, wakes one waiting
 * writer; resize moves the contents to the front of new arrays and also wakes a writer. Add calls
 * and blocked add calls are counted for getAndResetBlockRatio.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.apache.log4j.Logger;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregatedMetric;
import com.fenvetra.ee.util.javaspecific.JavaSpecificLock;
import com.fenvetra.ee.util.spi.Condition;
import com.fenvetra.ee.util.spi.Lock2;

/**
 * Fixed-capacity ring buffer of timestamped metrics. Writers block while the
 * buffer is full until a reader drains it or it is resized.
 */
class MetricRingBuffer {
    static Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private AggregatedMetric[] items;
    private long[] timestamps;
    /**
     * writeIndex is the next slot to fill and readIndex the oldest unread slot; they are equal
     * both when empty and when full, so size tells the two apart.
     */
    private int writeIndex = 0;
    private int readIndex = 0;
    /**
     * Volatile so size() can be read without the lock; every change happens under the lock.
     */
    private volatile int size;
    private int capacity;

    /**
     * Threads parked in notFull.await; consume and resize signal only when this is above zero.
     */
    private int waitingWriters;
    private final Lock2 lock;
    private final Condition notFull;
    /**
     * blockCount rises once per add call that had to wait, however many wakeups it took; addCount
     * rises once per put or putAll call, whatever the batch size.
     */
    private volatile int blockCount;
    private volatile int addCount;

    MetricRingBuffer(int capacity) {
        this.capacity = capacity;
        timestamps = new long[capacity];
        items = new AggregatedMetric[capacity];
        lock = new JavaSpecificLock();
        notFull = lock.newCondition();
    }

    void put(long ts, AggregatedMetric metric) {
        lock.lock();
        try {
            if (capacity == size) {
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[8]);
                }
                blockCount++;
                // Room is re-checked after every wakeup, because another writer may have taken the
                // freed slot first or the wakeup may be spurious.
                for (;;) {
                    waitingWriters++;
                    notFull.await();
                    waitingWriters--;
                    if (capacity != size) {
                        break;
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[9]);
                }
            }
            // Example with capacity 4 and writeIndex 3: the entry lands in slot 3 and writeIndex
            // wraps to 0.
            timestamps[writeIndex] = ts;
            items[writeIndex] = metric;
            writeIndex = nextIndex(writeIndex, 1);
            size++;
            addCount++;
        } catch (InterruptedException e) {
            waitingWriters--;
        } finally {
            lock.unlock();
        }
    }

    void putAll(long[] added, AggregatedMetric[] data, int n) {
        lock.lock();
        try {
            // The batch is written only when all n entries fit, so its entries stay consecutive;
            // with n above capacity the wait ends only after a resize makes room.
            if (size + n > capacity) {
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[3]);
                }
                blockCount++;
                for (;;) {
                    waitingWriters++;
                    notFull.await();
                    waitingWriters--;
                    if (size + n <= capacity) {
                        break;
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[2]);
                }
            }
            for (int i = 0; i < n; i++) {
                timestamps[writeIndex] = added[i];
                items[writeIndex] = data[i];
                writeIndex = nextIndex(writeIndex, 1);
            }
            size += n;
            addCount++;
        } catch (InterruptedException e) {
            waitingWriters--;
        } finally {
            lock.unlock();
        }
    }

    // Advances an index by n, wrapping around the end of the buffer.
    private int nextIndex(int index, int n) {
        // Example: capacity 8, index 6, n 5 gives 11, which wraps to 5 - (8 - 6) = 3; one wrap is
        // handled, which holds while n is at most capacity.
        int answer = index + n;
        if (answer >= capacity) {
            answer = n - (capacity - index);
        }
        return answer;
    }

    /**
     * Copies up to ts.length of the oldest entries, oldest first, into the front of ts and data,
     * then frees their slots; an empty buffer leaves both arrays untouched.
     */
    void drainTo(long[] ts, AggregatedMetric[] data) {
        lock.lock();
        try {
            if (size > 0) {
                int bulk = size;
                if (bulk > ts.length) {
                    bulk = ts.length;
                }
                // Example: capacity 8, readIndex 6, five entries: slots 6 and 7 are copied first,
                // then slots 0 to 2 at offset 2.
                if (readIndex + bulk > capacity) {
                    int firstChunk = capacity - readIndex;
                    int secondChunk = bulk - firstChunk;
                    System.arraycopy(timestamps, readIndex, ts, 0, firstChunk);
                    System.arraycopy(timestamps, 0, ts, firstChunk, secondChunk);
                    System.arraycopy(items, readIndex, data, 0, firstChunk);
                    System.arraycopy(items, 0, data, firstChunk, secondChunk);
                } else {
                    System.arraycopy(timestamps, readIndex, ts, 0, bulk);
                    System.arraycopy(items, readIndex, data, 0, bulk);
                }
                consume(bulk);
                if (logger.isTraceEnabled()) {
                    logger.trace(messages[0] + Integer.toString(bulk) + messages[1]);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Frees the n oldest slots and wakes one waiting writer; other waiting writers stay parked
     * until later signals.
     */
    private void consume(int n) {
        size -= n;
        readIndex = nextIndex(readIndex, n);
        if (waitingWriters > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[4] + Integer.toString(waitingWriters)
                        + messages[5]);
            }
            notFull.signal();
        }
    }

    int capacity() {
        return timestamps.length;
    }

    int size() {
        return size;
    }

    /**
     * Ignored when newSize is below size, so no entry is dropped; e.g. 3 entries resized to 8
     * leave readIndex 0 and writeIndex 3, while newSize equal to size wraps writeIndex to 0 for a
     * full buffer.
     */
    void resize(int newSize) {
        lock.lock();
        try {
            if (newSize < size) {
                return;
            }
            long[] resizedTimestamps = new long[newSize];
            AggregatedMetric[] resizedData = new AggregatedMetric[newSize];

            int count = size;
            // newSize is at least size, so every entry is copied; size is restored afterwards
            // because consume lowered it, and a writer signalled there runs only after the new
            // arrays are in place.
            drainTo(resizedTimestamps, resizedData);

            size = count;
            readIndex = 0;
            writeIndex = size;
            if (writeIndex >= newSize) {
                writeIndex = 0;
            }

            timestamps = resizedTimestamps;
            items = resizedData;
            capacity = newSize;

            if (logger.isDebugEnabled()) {
                logger.debug(messages[7] + Integer.toString(newSize));
            }

            if (waitingWriters > 0 && newSize > size) {
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[6] + Integer.toString(waitingWriters)
                            + messages[5]);
                }
                notFull.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Example: 2 blocked calls out of 10 give 0.2; with no adds the ratio is 0. The counters are
     * read and zeroed without the lock.
     */
    float getAndResetBlockRatio() {
        float ratio = addCount > 0 ? (float) blockCount / addCount : 0.0f;
        addCount = 0;
        blockCount = 0;
        return ratio;
    }

    /**
     * Empties the buffer only when no writer is waiting; slots keep their old references until
     * overwritten.
     */
    void reset() {
        lock.lock();
        try {
            if (waitingWriters == 0) {
                size = 0;
                readIndex = 0;
                writeIndex = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Log texts picked by index in the methods above and built once in the static block.
     */
    private static final String[] messages;

    // First step of decoding an obfuscated string literal.
    private static char[] decodeChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x4c);
        }
        return chars;
    }

    // Second step of decoding: XOR with a repeating five-value key.
    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int rand;
            switch (i % 5) {
                case 0:
                    rand = 76;
                    break;
                case 1:
                    rand = 3;
                    break;
                case 2:
                    rand = 87;
                    break;
                case 3:
                    rand = 7;
                    break;
                default:
                    rand = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ rand);
        }
        return new String(chars).intern();
    }

    static {
        messages = new String[] {
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")) };
    }
}
