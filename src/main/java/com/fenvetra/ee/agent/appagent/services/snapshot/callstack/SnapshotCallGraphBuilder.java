/*
 * Builds a call-graph tree of CallElement nodes for one thread from a series of sampled call-stack
 * snapshots. run() starts a graph from the pending snapshot and then drains the queue, comparing
 * each snapshot with the one before it. Frames that both snapshots share are kept, elements for
 * frames that disappeared are closed with their timings, and new frames are added as a chain down
 * the last-child path. rootIndex, childIndex, depth, previous, first and lastElement carry state
 * between snapshots and between runs, so snapshots must arrive in timestamp order; an earlier
 * timestamp resets the graph. Once the queue is empty and the transaction has ended or the builder
 * is stopped, finish closes the remaining elements, may estimate block and wait times, and reports
 * the graph.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.ActivatableComponent;
import com.fenvetra.ee.agent.util.HotspotController;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElementUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ContentionInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallTracker;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.Task;
import org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;

public class SnapshotCallGraphBuilder implements Task, ActivatableComponent
{
    private static final Logger LOG;
    /**
     * Snapshots waiting to be merged. processQueue takes them with poll, so a run never waits for
     * new ones.
     */
    private final BlockingQueue<CallStackSnapshot> queue;
    private final CallStackCollector collector;
    /**
     * Not final, because clear() sets it to null; after that run() returns at once.
     */
    private CallGraphReporter reporter;
    private final Snapshot.CpuTimeCapture cpuTimeCapture;
    private final CallStackTracer tracer;
    private CallGraph callGraph;
    /**
     * Position of the root frame in the frame array. Frames before it never become elements.
     */
    private int rootIndex;
    /**
     * First frame index after the prefix that the previous and current snapshots share.
     * appendRemaining and appendNewFrames start from this index.
     */
    private int childIndex;
    /**
     * One more than the number of matched graph levels below the root. elementAt(depth - 1) is the
     * deepest element shared with the new snapshot, and elementAt(depth) is the first element that
     * is no longer shared.
     */
    private int depth;
    /**
     * Last snapshot merged into the graph. The next snapshot is checked against it for order and
     * for shared frames.
     */
    private CallStackSnapshot previous = null;

    /**
     * Snapshot from which the next graph starts. It is set by the constructor and by reset, and
     * cleared once startSnapshot has used it.
     */
    private CallStackSnapshot pending;
    /**
     * True until the first queued snapshot after a start has been merged. While it is true,
     * appendRemaining is skipped, because the elements of the start snapshot are still open.
     */
    private boolean first = true;
    /**
     * Element that was blocked on a lock in the previous snapshot. Its open contention is closed
     * at the timestamp of the next snapshot.
     */
    private CallElement lastElement;
    /**
     * Volatile because markStopped may be called from a different thread than the one running
     * run().
     */
    private volatile boolean stopped = false;

    private final boolean debugEnabled = LOG.isDebugEnabled();
    /**
     * Held weakly, so the builder does not keep the transaction context alive. A cleared reference
     * counts as a reason to stop.
     */
    private final WeakReference<TransactionContext5> contextRef;

    /**
     * Message texts for the log and tracer calls, looked up by index and built once by
     * decode(toChars(...)).
     */
    private static final String[] STRINGS = {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    static
    {
        LOG = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Besides storing its collaborators, the constructor registers the new builder with
     * HotspotController.
     */
    public SnapshotCallGraphBuilder(BlockingQueue<CallStackSnapshot> queue, CallStackSnapshot pending, CallStackCollector collector, Snapshot.CpuTimeCapture cpuTimeCapture, CallGraphReporter reporter, CallStackTracer tracer, WeakReference<TransactionContext5> context)
    {
        if (debugEnabled) LOG.debug(String.format(STRINGS[43], this, reporter));
        this.queue = queue;
        this.pending = pending;
        this.collector = collector;
        this.reporter = reporter;
        this.cpuTimeCapture = cpuTimeCapture;
        this.tracer = tracer;
        this.contextRef = context;

        HotspotController.getInstance().register(this);
    }

    public void run()
    {
        if (LOG.isTraceEnabled()) LOG.trace(String.format(STRINGS[34], toString()));

        // Work on a local copy, clear() may reset the field meanwhile
        CallGraphReporter reporter = this.reporter;
        // A cleared or closed reporter means nothing is built. The local copy keeps a concurrent
        // clear() from nulling the reporter partway through a run.
        if (reporter == null || reporter.isClosed())
        {
            return;
        }

        try
        {
            // A pending snapshot means no graph is in progress yet. The graph is started only once
            // at least one queued snapshot exists to compare with. If the transaction is already
            // gone and nothing is queued, the reporter is closed without a graph.
            if (pending != null)
            {
                if (queue.isEmpty() && shouldAbort())
                {
                    LOG.warn(String.format(STRINGS[30], this));
                    reporter.close();
                    return;
                }

                if (CollectionUtils2.size(queue) == 0)
                {
                    if (debugEnabled) LOG.debug(String.format(STRINGS[29], this));
                    return;
                }

                startSnapshot(reporter);
            }

            // processQueue returns true only after an out-of-order snapshot has reset the graph.
            // The rest of this run is then skipped, and a later run starts a new graph from that
            // snapshot.
            boolean aborted = processQueue(reporter);
            if (aborted)
            {
                if (debugEnabled) LOG.debug(String.format(STRINGS[33], this));
                return;
            }

            // A graph whose element count exceeds SnapshotService.idleTimeout is handed to
            // finishGraph. This check runs after every run.
            if (hasTooManyElements() || isCancelled())
            {
                if (debugEnabled) LOG.debug(String.format(STRINGS[32], this));
                reporter.finishGraph(callGraph);
            }

            // The graph is completed and reported only when the queue is drained and shouldAbort
            // holds. Until then, later runs keep extending the same graph.
            if (queue.isEmpty() && shouldAbort())
            {
                if (debugEnabled) LOG.debug(String.format(STRINGS[28], this));
                finish(reporter);
                reporter.close();
            }
        }
        catch (Throwable t)
        {
            // On any failure the partial graph goes to finishGraph and queued snapshots are
            // dropped. This keeps the next run from merging them against a broken state.
            LOG.warn(String.format(STRINGS[31], this, queue.size()), t);
            tracer.failed(t);
            reporter.finishGraph(callGraph);
            queue.clear();
        }
        finally
        {
            // tracer.end runs on every path, including the early returns inside the try.
            tracer.end();
        }
    }

    /**
     * Returns true when stopped, when the weak context has been collected, or when the context is
     * no longer active. The last two cases are logged as warnings.
     */
    private boolean shouldAbort()
    {
        if (stopped) return true;
        TransactionContext5 ctx = this.contextRef.get();
        if (ctx == null)
        {
            LOG.warn(String.format(STRINGS[42], this));
            return true;
        }

        if (!ctx.isActive())
        {
            LOG.warn(String.format(STRINGS[41], this, ctx));
            return true;
        }
        return false;
    }

    /**
     * Starts a new graph from pending: first the root, then every relevant frame below it as a
     * chain. Setting depth to 1 and childIndex to rootIndex + 1 makes appendNewFrames attach
     * directly under the root, since elementAt(0) is the root. CPU time is enabled for every
     * capture mode except NONE; extended CPU time only for BLOCK_WAIT_CPU.
     */
    private void startSnapshot(CallGraphReporter reporter)
    {
        if (LOG.isTraceEnabled()) LOG.trace(String.format(STRINGS[37], toString()));

        tracer.stepSnapshot(STRINGS[38], pending);

        callGraph = new CallGraph();
        callGraph.setCpuTimeEnabled(cpuTimeCapture != Snapshot.CpuTimeCapture.NONE);
        callGraph.setExtendedCpuTimeEnabled(cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU);

        buildRoot(pending, reporter);
        depth = 1;
        childIndex = rootIndex + 1;
        appendNewFrames(pending, reporter);
        tracer.graphUpdated(callGraph, cpuTimeCapture);

        // pending becomes previous, so the first queued snapshot is compared against it.
        previous = pending;
        pending = null;

        if (debugEnabled) LOG.debug(String.format(STRINGS[36], this));
    }

    /**
     * With root type ROOT, index stays 0. Otherwise the frames are scanned for the first one
     * matching the collector's root class and method. If none matches, an IllegalStateException
     * goes to run's catch. The root element takes the snapshot's timestamp and its block, wait and
     * CPU counters as starting values. Example: frames [A, R, B], where R matches and the type is
     * neither ROOT nor INTERCEPTOR, gives rootIndex 1.
     */
    private void buildRoot(CallStackSnapshot snapshot, CallGraphReporter reporter)
    {
        boolean rootFound = false;
        int index = 0;
        tracer.step(STRINGS[13]);

        if (getRootNodeType() == RootNodeType.ROOT)
        {
            rootFound = true;
        }
        else
        {
            for (int i = 0; i < snapshot.getFrames().size(); i++)
            {
                StackTraceElement element = snapshot.getFrames().get(i);
                if (isRootFrame(element))
                {
                    rootFound = true;
                    index = i;
                    break;
                }
            }
        }

        if (!rootFound)
        {
            throw new IllegalStateException(collector + STRINGS[14] + snapshot.getFrames());
        }

        rootIndex = adjustIndex(index);
        StackTraceElement element = snapshot.getFrames().get(rootIndex);
        callGraph.setRoot(newElement(element, reporter.resolve(element)));
        callGraph.getRoot().setStartTimeInMilliSecs(snapshot.getTimestamp());
        callGraph.getRoot().setBlockTime(snapshot.getBlockTime());
        callGraph.getRoot().setWaitTime(snapshot.getWaitTime());
        callGraph.getRoot().setCpuTime(snapshot.getCpuTime());
        tracer.rootFound(element, rootIndex);
    }

    /**
     * For INTERCEPTOR the frame one position before the matched frame becomes the root. For
     * example, a match at index 2 gives rootIndex 1.
     */
    private int adjustIndex(int index)
    {
        if (getRootNodeType() == RootNodeType.INTERCEPTOR)
        {
            index--;
        }
        return index;
    }

    /**
     * Merges queued snapshots one at a time. poll returns null once the queue is empty, so the
     * loop ends there even when not stopped. For each snapshot it checks order, closes the
     * previous lock wait, finds the shared prefix, closes the previous snapshot's unshared
     * elements (except for the first snapshot), and appends the new frames.
     */
    private boolean processQueue(CallGraphReporter reporter)
    {
        if (LOG.isTraceEnabled()) LOG.trace(String.format(STRINGS[12], toString()));
        CallStackSnapshot current;
        while (!queue.isEmpty() || !stopped)
        {
            current = queue.poll();
            if (current == null)
            {
                break;
            }

            // A snapshot older than the previous one cannot be merged in order. The graph is
            // discarded and this snapshot becomes pending, to start a fresh graph.
            if ((previous != null) && (previous.getTimestamp() > current.getTimestamp()))
            {
                if (debugEnabled)
                {
                    LOG.debug(String.format(STRINGS[11], this, current.getTimestamp(), previous.getTimestamp()));
                }

                reset(current);
                return true;
            }

            tracer.stepSnapshot(STRINGS[10], current);
            // If the previous snapshot was waiting on a lock, the contention recorded on
            // lastElement ends at this snapshot's timestamp.
            if (previous.getLockName() != null && lastElement != null)
            {
                closeContention(lastElement, current.getTimestamp());
                lastElement = null;
            }

            matchCommonFrames(previous, current, reporter);
            if (!first)
            {
                appendRemaining(previous, current, reporter);
            }

            tracer.graphUpdated(callGraph, cpuTimeCapture);

            appendNewFrames(current, reporter);

            tracer.graphUpdated(callGraph, cpuTimeCapture);
            previous = current;
            if (first)
            {
                first = false;
            }
        }
        return false;
    }

    /**
     * Returns every element of the current graph to the pool through flattenAll. It then clears
     * all traversal state and makes the given snapshot the start of the next graph.
     */
    void reset(CallStackSnapshot snapshot)
    {
        if (debugEnabled) LOG.debug(String.format(STRINGS[0], this));

        if (callGraph != null && callGraph.getRoot() != null)
        {
            flattenAll();
        }
        callGraph = null;
        rootIndex = 0;
        childIndex = 0;
        depth = 0;
        previous = null;
        this.pending = snapshot;
        first = true;
        this.lastElement = null;

        tracer.step(STRINGS[1]);
    }

    /**
     * Walks the graph depth-first using an explicit stack instead of recursion. Each element's
     * children are pushed before the element is released to CallElementUtil, so no child is lost
     * when its parent is released.
     */
    void flattenAll()
    {
        Stack<CallElement> stack = new Stack<CallElement>();
        stack.push(callGraph.getRoot());

        CallElement element;
        while (!stack.isEmpty())
        {
            element = stack.pop();
            element.flatten();

            CallElement[] kids = element.getChildren();
            for (int i = 0; i < kids.length; i++) stack.push(kids[i]);

            CallElementUtil.release(element);
        }

    }

    /**
     * Compares both frame arrays from rootIndex + 1 for as long as class and method match; line
     * numbers are ignored. depth rises only for frames that became elements (relevant, or with a
     * loop count), so it mirrors graph levels. Example: root at 0, p = [R, A, B, C], r = [R, A, B,
     * D], A relevant and B not. The walk stops at index 3, giving childIndex 3 and depth 2.
     */
    private void matchCommonFrames(CallStackSnapshot p, CallStackSnapshot r, CallGraphReporter reporter)
    {
        tracer.step(STRINGS[47]);
        childIndex = 0;
        depth = 1;
        StackTraceArray a = p.getFrames();
        StackTraceArray b = r.getFrames();
        childIndex = rootIndex + 1;

        while (childIndex < a.size() && childIndex < b.size())
        {
            StackTraceElement element = (StackTraceElement) a.get(childIndex);
            StackTraceElement element2 = (StackTraceElement) b.get(childIndex);
            if (!sameFrame(element, element2))
            {
                tracer.stepFrame(STRINGS[48], element2);
                break;
            }

            ResolvedCall rc = reporter.resolve(element);
            if (reporter.isRelevant(rc, element, a, childIndex) || p.hasCount(element.getClassName(), element.getMethodName())) depth++;

            ResolvedCallTracker.release(rc);

            // A loop count on a shared frame moves from the old snapshot to the new one, so it
            // follows the frame for as long as the frame stays on the stack.
            if (p.hasCount(element.getClassName(), element.getMethodName()))
            {
                int loops = p.removeCount(element.getClassName(), element.getMethodName());
                if (loops > 0)
                {
                    r.addCount(element.getClassName(), element.getMethodName(), loops);
                }
            }
            childIndex++;
        }
        tracer.matched(childIndex, depth);
    }

    /**
     * Closes the elements for the old snapshot's frames beyond the shared prefix. It starts at
     * elementAt(depth) and follows the last-child chain. Each relevant frame closes one element,
     * using elapsed time and counters from c, plus a loop count from p if one exists. Frames that
     * are not relevant do not advance along the chain, which keeps frames and elements aligned.
     * The method stops when the chain ends.
     */
    private void appendRemaining(CallStackSnapshot p, CallStackSnapshot c, CallGraphReporter reporter)
    {
        tracer.step(STRINGS[5]);
        StackTraceArray stack = p.getFrames();
        tracer.stepCondition(STRINGS[4], childIndex < stack.size());
        if (childIndex < stack.size())
        {
            CallElement self = elementAt(depth);
            for (int i = childIndex; i < stack.size(); i++)
            {
                if (self == null)
                {
                    return;
                }
                StackTraceElement element = (StackTraceElement) stack.get(i);
                ResolvedCall rc = reporter.resolve(element);
                if (reporter.isRelevant(rc, element, stack, i) || p.hasCount(element.getClassName(), element.getMethodName()))
                {
                    tracer.stepElement(STRINGS[2], self);
                    applyTimings(c, self);
                    self.flatten();

                    if (p.hasCount(element.getClassName(), element.getMethodName()))
                    {
                        int loops = p.removeCount(element.getClassName(), element.getMethodName());
                        if (loops > 0)
                        {
                            self.setLoop(true);
                            self.setLoopCount(loops);
                        }
                    }
                    // Any lock wait still open on this element ends at the new snapshot's time
                    // before the element is marked closed.
                    closeContention(self, c.getTimestamp());
                    self.setClosed();
                    self = self.getLastChild();
                }
                else
                {
                    tracer.stepFrame(STRINGS[3], element);
                }
                ResolvedCallTracker.release(rc);
            }
        }
    }

    /**
     * Adds each relevant frame from childIndex on as a new chain under elementAt(depth - 1); each
     * new child becomes the parent of the next. New elements take this snapshot's time and
     * counters as starting values. Afterwards parent is the deepest element for this snapshot, and
     * it receives the lock contention, the exit call and the service endpoint id.
     */
    private void appendNewFrames(CallStackSnapshot snapshot, CallGraphReporter reporter)
    {
        tracer.step(STRINGS[24]);
        StackTraceArray stack = snapshot.getFrames();

        tracer.stepCondition(STRINGS[25], childIndex < stack.size());
        CallElement parent = elementAt(depth - 1);

        if (parent != null && childIndex < stack.size())
        {
            CallElement kid;
            for (int i = childIndex; i < stack.size(); i++)
            {
                StackTraceElement e = (StackTraceElement) stack.get(i);
                ResolvedCall rc = reporter.resolve(e);
                if (reporter.isRelevant(rc, e, stack, i) || snapshot.hasCount(e.getClassName(), e.getMethodName()))
                {
                    kid = newElement(e, rc);
                    kid.setStartTimeInMilliSecs(snapshot.getTimestamp());
                    kid.setBlockTime(snapshot.getBlockTime());
                    kid.setWaitTime(snapshot.getWaitTime());
                    kid.setCpuTime(snapshot.getCpuTime());
                    parent.addChild(kid);
                    tracer.childAdded(parent, kid);
                    parent = kid;
                }
                else
                {
                    // A frame that is not relevant gets no element, so its resolved call is
                    // released here. A relevant frame's call stays with its new element.
                    ResolvedCallTracker.release(rc);
                    tracer.stepFrame(STRINGS[3], e);
                }
            }
        }

        // With no element to attach to, the current frames, the previous frames and the graph's
        // last-child chain are logged, but only when debug is on. In both branches the snapshot
        // adds nothing further.
        if (parent == null && LOG.isDebugEnabled())
        {
            LOG.warn(STRINGS[23]);
            for (int i = 0; snapshot != null && i < snapshot.getFrames().size(); i++)
            {
                StackTraceElement element = snapshot.getFrames().get(i);
                if (element != null) LOG.warn(element.toString());
            }
            LOG.warn(STRINGS[26]);
            for (int i = 0; previous != null && i < previous.getFrames().size(); i++)
            {
                StackTraceElement element = previous.getFrames().get(i);
                if (element != null) LOG.warn(element.toString());
            }
            LOG.warn(STRINGS[27]);
            if (this.callGraph != null)
            {
                CallElement currentElement = this.callGraph.getRoot();
                while (currentElement != null)
                {
                    LOG.warn(currentElement.toString());
                    currentElement = currentElement.getLastChild();
                }
            }
            LOG.warn(STRINGS[22] + depth + STRINGS[21] + childIndex + STRINGS[20]);
            return;
        }
        else if (parent == null)
        {
            return;
        }

        //Check if there are any blocking entries
        if (snapshot.isBlocked())
        {
            // Remembering the blocked element lets processQueue close this contention at the next
            // snapshot. The contention location is taken from the last frame, the deepest one.
            lastElement = parent;
            int idx = snapshot.getFrames().size() - 1;
            if (idx >= 0)
            {
                addContention(parent, snapshot.getLockOwner(), snapshot.getLockName(), snapshot.getTimestamp(), snapshot.getFrames().get(idx).getClassName(), snapshot.getFrames().get(idx).getMethodName(), snapshot.getFrames().get(idx).getLineNumber());
            }
        }

        // Before it is attached, the exit call is passed to JdbcCallTracker, marked as added, and
        // tagged with the calling element's class, method and line. Its nested async calls go on
        // the same element.
        if (snapshot.getExitCall() != null)
        {
            SnapshotExitCall exitCall = snapshot.getExitCall();
            JdbcCallTracker.process(exitCall, true);
            exitCall.setAddedToCG(true);
            String callingMethod = parent.getClassName() + "" + parent.getMethodName() + "" + parent.getLineNumber();
            exitCall.setCallingMethod(callingMethod);

            parent.addExitCall(exitCall);
            tracer.exitCallAdded(parent, snapshot.getExitCall());
            if (exitCall.hasNestedAsyncCalls())
            {
                for (int j = 0; j < exitCall.getNestedAsyncCalls().size(); j++)
                {
                    SnapshotExitCall asyncCall = (SnapshotExitCall) exitCall.getNestedAsyncCalls().get(j);
                    parent.addExitCall(asyncCall);
                    tracer.exitCallAdded(parent, asyncCall);
                }
            }
        }

        //Check if it is a service endpoint call
        if (snapshot.hasServiceEndPoint())
        {
            parent.addServiceEndPointId(snapshot.getServiceEndPointId());
        }

    }

    /**
     * Records a new ContentionInfo on the element with lock, owner, start time and location.
     * closeContention sets its end time later.
     */
    private void addContention(CallElement parent, String threadOwner, String monitor, long startTime, String className, String methodName, int lineNumber)
    {
        if (parent == null)
        {
            return;
        }

        if (debugEnabled)
        {
            LOG.debug(STRINGS[18] +
                    monitor +
                    STRINGS[19] +
                    threadOwner +
                    STRINGS[17] +
                    startTime);
        }

        ContentionInfo info = new ContentionInfo();
        info.setLockName(monitor);
        info.setThreadOwner(threadOwner);
        info.setStartTime(startTime);
        info.setClassName(className);
        info.setMethodName(methodName);
        info.setLineNumber(lineNumber);
        parent.addBlockingInfo(info);
    }

    /**
     * Goes through the lock list from newest to oldest and gives each entry with a negative end
     * time the end time passed in. It stops at the first entry that already has an end. Example:
     * ends [5, -1, -1] and time 9. The last entry is closed, the middle one is closed with a
     * warning, and the walk stops at the entry with end 5.
     */
    private void closeContention(CallElement parent, long time)
    {
        if (parent.hasContentionInfo())
        {
            List contentions = parent.getLockList();
            if (contentions.size() > 0)
            {
                for (int i = 1; i <= contentions.size(); i++)
                {
                    ContentionInfo info = (ContentionInfo) contentions.get(contentions.size() - i);
                    long end = info.getEndTime();
                    if (end < 0L)
                    {
                        if (i > 1)
                        {
                            LOG.warn(STRINGS[44] +
                                    info.getLockName() +
                                    STRINGS[46] +
                                    info.getStartTime());
                        }
                        if (debugEnabled)
                        {
                            LOG.debug(String.format(STRINGS[45], info.getLockName(), info.getThreadOwner(), time - info.getStartTime()));
                        }
                        info.setEndTime(time);
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Final closing pass. Comparing the snapshot with itself from rootIndex + 1 with depth 1
     * starts at the root's last child, so every element left on the chain is closed at this
     * snapshot's time. The root is closed last.
     */
    private void buildSingle(CallStackSnapshot snapshot, CallGraphReporter reporter)
    {
        tracer.step(STRINGS[39]);

        depth = 1;
        childIndex = rootIndex + 1;
        appendRemaining(snapshot, snapshot, reporter);
        CallElement root = this.callGraph.getRoot();
        applyTimings(snapshot, root);
        root.flatten();
        root.setClosed();
    }

    /**
     * Elements hold starting values, and this method replaces them with differences. Elapsed time
     * is clamped to int, and block, wait and CPU differences are zeroed when they are negative or
     * larger than the elapsed time. Example: start 1000, snapshot 1250, spent 250. CPU start 40,
     * snapshot CPU 400: the difference is 360, which exceeds 250, so it becomes 0.
     */
    private void applyTimings(CallStackSnapshot src, CallElement element)
    {
        int spent = clampDuration(src.getTimestamp(), element.getStartTimeInMilliSecs(), Integer.MAX_VALUE);
        element.setTimeSpentInMilliSec(spent);

        element.setBlockTime(clampDuration(src.getBlockTime(), element.getBlockTime(), spent));
        element.setWaitTime(clampDuration(src.getWaitTime(), element.getWaitTime(), spent));
        element.setCpuTime(clampDuration(src.getCpuTime(), element.getCpuTime(), spent));

        closeContention(element, src.getTimestamp());
    }

    /**
     * Replaces the element's block time with the sum of end minus start over its lock list. A null
     * list gives 0.
     */
    private long computeBlockTime(CallElement element)
    {
        long result = 0L;
        ContentionInfo contending;
        //Sum up all lock contention time
        ArrayList commons = element.getLockList();
        for (int i = 0; commons != null && i < commons.size(); i++)
        {
            contending = (ContentionInfo) commons.get(i);
            result += contending.getEndTime() - contending.getStartTime();
        }
        element.setBlockTime(result);
        return result;
    }

    /**
     * For an element that is not filtered: time spent, minus the last child's time spent, minus
     * CPU and block time, floored at 0. Example: 100 minus 60 minus 10 minus 5 gives 25. A
     * filtered element gives 0.
     */
    private long computeSelfTime(CallElement element)
    {
        long self = 0L;
        if (!CallElementFilter.isFiltered(element.getClassName(), element.getMethodName()))
        {
            if (element.getLastChild() == null)
            {
                self = element.getTimeSpentInMilliSec();
            }
            else
            {
                self = element.getTimeSpentInMilliSec() - element.getLastChild().getTimeSpentInMilliSec();
            }
            self = self - element.getCpuTime() - element.getBlockTime();
            if (self <= 0L) self = 0L;
        }
        return self;
    }

    /**
     * Returns end minus start as an int, or 0 when the result is negative or above max. A max of
     * Integer.MAX_VALUE keeps the cast in range.
     */
    private int clampDuration(long endTime, long startTime, int max)
    {
        long duration = endTime - startTime;
        return (duration > max) || (duration < 0L) ? 0 : (int) duration;
    }

    private RootNodeType getRootNodeType()
    {
        return this.collector.getRootNodeType();
    }

    /**
     * Compares the graph's element count with SnapshotService.idleTimeout.
     */
    private boolean hasTooManyElements()
    {
        return callGraph.getTotalElementCount() > SnapshotService.idleTimeout;
    }

    /**
     * Always false, so run's finishGraph check depends only on the element count.
     */
    private boolean isCancelled()
    {
        return false;
    }

    /**
     * Each call increments the graph's total element count, including the call for the root. The
     * element comes from the CallElementUtil pool and keeps the resolved call.
     */
    private CallElement newElement(StackTraceElement trace, ResolvedCall call)
    {
        callGraph.setTotalElementCount(callGraph.getTotalElementCount() + 1);
        CallElement el = CallElementUtil.obtain();
        el.setResolvedCall(call);
        el.setClassName(trace.getClassName());
        el.setMethodName(trace.getMethodName());
        el.setLineNumber(trace.getLineNumber());
        return el;
    }

    /**
     * Follows last children from the root, depth steps down. Depth 0 gives the root, and a chain
     * shorter than depth gives null.
     */
    private CallElement elementAt(int depth)
    {
        CallElement element = callGraph.getRoot();
        for (int i = 0; i < depth; i++)
        {
            element = element.getLastChild();
            if (element == null)
            {
                break;
            }
        }
        return element;
    }

    /**
     * Relies on previous being the last merged snapshot. That snapshot closes all open elements,
     * then block and wait times may be estimated, and the graph goes to the reporter.
     */
    private void finish(CallGraphReporter reporter)
    {
        if (debugEnabled) LOG.debug(String.format(STRINGS[40], this, reporter));
        tracer.graphUpdated(callGraph, cpuTimeCapture);
        buildSingle(previous, reporter);
        tracer.graphUpdated(callGraph, cpuTimeCapture);
        estimateBlockWait();

        if (debugEnabled) dumpGraph(callGraph);
        tracer.completed();
        reporter.reportGraph(callGraph);
    }

    /**
     * Estimation runs only in ESTIMATE_BLOCK_WAIT mode.
     */
    private void estimateBlockWait()
    {
        if (cpuTimeCapture == Snapshot.CpuTimeCapture.ESTIMATE_BLOCK_WAIT)
        {
            estimateTimes(callGraph.getRoot());
        }
    }

    /**
     * Post-order pass: children first, then their wait and block totals are added up. Wait time
     * becomes the sum of self times in the subtree, and block time becomes the sum of contention
     * times. Example: a leaf with self time 20 and one lock held 3 to 8 gets wait 20 and block 5.
     * Its parent, with self time 10 and no locks, gets wait 30 and block 5.
     */
    protected void estimateTimes(CallElement element)
    {
        long totalWait = 0L;
        long totalBlock = 0L;

        for (CallElement child : element.getChildren())
        {
            estimateTimes(child);
            totalWait += child.getWaitTime();
            totalBlock += child.getBlockTime();
        }

        //Add self time and block time
        totalBlock += computeBlockTime(element);
        // computeBlockTime has just set this element's block time to its own contention total. The
        // self time therefore subtracts only that total, not the subtree sum that is stored
        // afterward.
        totalWait += computeSelfTime(element);

        element.setWaitTime(totalWait);
        element.setBlockTime(totalBlock);

    }

    private void dumpGraph(CallGraph callGraph)
    {
        dumpElement(callGraph.getRoot(), 0);
    }

    /**
     * Logs one line per element, indented by level, then its exit calls, then recurses into its
     * children.
     */
    private void dumpElement(CallElement element, int level)
    {
        LOG.debug(indent(level) + "" + level + "" + element.getClassName() + "" + element.getMethodName() + "" + (element.isClosed() ? String.valueOf(element.getTimeSpentInMilliSec()) + STRINGS[9] : STRINGS[7]));
        if (element.getExitCalls() != null)
        {
            for (int i = 0; i < element.getExitCalls().length; i++)
            {
                LOG.debug(indent(level) + "" + level + "" + STRINGS[8] + element.getExitCalls()[i].toString());
            }
        }
        else
        {
            LOG.debug(STRINGS[6]);
        }
        List<CallElement> children = (List<CallElement>) (List) element.getChildrenListForDebug();
        for (CallElement kid : children)
        {
            dumpElement(kid, level + 1);
        }
    }

    /**
     * Returns one tab for each level.
     */
    private String indent(int level)
    {
        String result = "";
        for (int i = 0; i < level; i++)
        {
            result += "\t";
        }
        return result;
    }

    /**
     * processQueue then stops once the queue is empty, and shouldAbort returns true from now on.
     */
    void markStopped()
    {
        if (debugEnabled)
        {
            LOG.debug(String.format(STRINGS[49], this));
        }

        stopped = true;
    }

    /**
     * Only class and method are compared, so two lines in the same method count as the same frame.
     */
    boolean sameFrame(StackTraceElement e1, StackTraceElement e2)
    {
        return (e1.getClassName().equals(e2.getClassName()) && e1.getMethodName().equals(e2.getMethodName()));
    }

    /**
     * A frame is the root when both its class and method equal the collector's root class and
     * method.
     */
    boolean isRootFrame(StackTraceElement element)
    {
        return element.getClassName().equals(collector.getRootClassName()) && element.getMethodName().equals(collector.getRootMethodName());
    }

    /**
     * Runs started afterwards return at once. A run already in progress keeps its local reporter
     * copy.
     */
    void clear()
    {
        this.reporter = null;
    }

    public boolean isEnabled()
    {
        return true;
    }

    /**
     * Status text includes the reporter while one is set.
     */
    public String getStatusDescription()
    {
        if (this.reporter != null)
        {
            return String.format(STRINGS[16], this.reporter.toString());
        }
        return STRINGS[15];
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(STRINGS[35]);
        builder.append(super.toString());

        return builder.toString();
    }

    /**
     * A one-character string has that character XORed with a fixed constant. Any other length is
     * returned unchanged as an array.
     */
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x1e;
        }
        return chars;
    }

    /**
     * XORs each character with one of five constants chosen by its index mod 5, so the keys repeat
     * every five characters. The result is interned.
     */
    private static String decode(char[] chars)
    {
        int length = chars.length;
        for (int i = 0; i < length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
