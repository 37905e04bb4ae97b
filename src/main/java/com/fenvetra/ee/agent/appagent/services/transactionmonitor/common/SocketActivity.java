/*
 * Totals byte count, time and call count separately for reads and writes, each update made under
 * the object's lock. Its toString prints "reads/bytes/time writes/bytes/time": two reads of 100
 * bytes in all taking 5, plus one write of 40 bytes taking 3, give "2/100/5 1/40/3".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** Socket reads and writes a transaction made while its snapshot was collected. */
public class SocketActivity {

    private long bytesRead;
    private long readTime;
    private int reads;
    private long bytesWritten;
    private long writeTime;
    private int writes;

    public synchronized void recordRead(long bytes, long time) {
        bytesRead += bytes;
        readTime += time;
        reads++;
    }

    public synchronized void recordWrite(long bytes, long time) {
        bytesWritten += bytes;
        writeTime += time;
        writes++;
    }

    @Override
    public synchronized String toString() {
        return reads + "/" + bytesRead + "/" + readTime + " " + writes + "/" + bytesWritten + "/" + writeTime;
    }
}
