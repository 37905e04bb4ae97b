/*
 * Handles the log-tail transient operation. Each such operation becomes the current operation and
 * reconciles a map of LogTailers, one per existing file, keyed by File. Files that are listed keep
 * or gain a tailer, tailers for files no longer listed are stopped, and paths that cannot be
 * resolved are recorded as errors. collectResults turns each tailer's drained lines and each
 * pending error into entries of one result for the current operation. Both maps are touched only
 * while the tailers map is locked: errors is written by resolveFile, which runs inside
 * updateTailers' lock.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.ServiceUplinkChannel;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParametersFileNameAndRegex;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeResult;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogTailService implements TransientOperationHandler {
    /**
     * Message fragments used by position. Index 0 prefixes the debug line in processOperations, 1
     * and 2 surround an exception message and its path, and 4 and 3 surround a path that is
     * missing or is a directory.
     */
    private static final String[] messages = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private final EnvironmentInfo scheduler;
    /**
     * Assigned only in handleOperation and never cleared, so once a tail operation arrives,
     * isActive stays true and later calls keep using its session.
     */
    private volatile TransientEvent currentOperation;
    private final Map<File, LogTailer> tailers = new HashMap<File, LogTailer>();
    /**
     * Maps a path to its first recorded error until collectResults reports and clears it.
     */
    private final Map<String, String> errors = new HashMap<String, String>();

    private File resolveFile(String path) {
        try {
            File file = new File(path);
            // Only an existing path that is not a directory yields a File; otherwise the error is
            // recorded and null tells the caller to skip the entry.
            if (file.exists() && !file.isDirectory()) {
                return file;
            }
            this.recordError(path, messages[4] + path + messages[3]);
            return null;
        }
        catch (Exception e) {
            this.recordError(path, messages[1] + e.getMessage() + messages[2] + path);
            return null;
        }
    }

    private void recordError(String path, String message) {
        logger.warn(message);
        // Later errors for the same path are still logged, but only the first one is reported.
        if (!this.errors.containsKey(path)) {
            this.errors.put(path, message);
        }
    }

    public LogTailService(EnvironmentInfo scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return TransientOperationConstants.SESSION_TYPE.LOGS;
    }

    /**
     * For example, if a.log and b.log are being tailed and an operation lists b.log and c.log, b's
     * regex is updated, a tailer is started for c, and a is stopped and removed.
     */
    private void updateTailers(TransientEvent operation) {
        ITransientOperationParameters[] operationParams = operation.getNvpList();
        HashSet<File> visitedFiles = new HashSet<File>();
        Map<File, LogTailer> map = this.tailers;
        // Everything below, including the errors written by resolveFile, runs under the lock that
        // collectResults and stopSession also take.
        synchronized (map) {
            ITransientOperationParameters[] paramsArray = operationParams;
            int paramCount = operationParams.length;
            int paramIndex = 0;
            while (paramIndex < paramCount) {
                ITransientOperationParameters params = paramsArray[paramIndex];
                // Parameter entries of any other type are ignored.
                if (params instanceof TailLogsOnNodeParameters) {
                    for (TailLogsOnNodeParametersFileNameAndRegex rule : ((TailLogsOnNodeParameters)params).getLogFilesToTail()) {
                        String fileName = rule.getFullFileNameWithPath();
                        File file = this.resolveFile(fileName);
                        if (file != null) {
                            // If a file is listed twice, the first rule creates its tailer and the
                            // second reaches setRegex, so the later rule's regex wins.
                            visitedFiles.add(file);
                            String regex = rule.getRegex();
                            LogTailer tailer = this.tailers.get(file);
                            if (tailer != null) {
                                tailer.setRegex(regex);
                                continue;
                            }
                            // The tailer keeps the path string as given, while the map key is a
                            // File. File equality compares abstract paths, so two spellings of the
                            // same file get separate tailers.
                            LogTailer newTailer = new LogTailer(fileName, regex, this.scheduler);
                            this.tailers.put(file, newTailer);
                        }
                    }
                }
                ++paramIndex;
            }
            // Removal goes through the iterator so the map is not changed behind the iteration.
            Iterator<Map.Entry<File, LogTailer>> it = this.tailers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<File, LogTailer> entry = it.next();
                File file = entry.getKey();
                if (!visitedFiles.contains(file)) {
                    LogTailer tailer = entry.getValue();
                    if (tailer != null) {
                        tailer.stop();
                    }
                    it.remove();
                }
            }
        }
    }

    @Override
    public TransientEventData handleOperation(TransientEvent operation) {
        // Only the log-tail operation changes state; other operations are ignored.
        if (operation.getOperation().equals(TransientOperationConstants.OPERATIONS.LOGS_TAIL_LOG.name())) {
            this.currentOperation = operation;
            this.updateTailers(operation);
        }
        return null;
    }

    @Override
    public Set<TransientEventData> processOperations(Set<TransientEvent> operations) {
        // handleOperation returns null in every case, so the loop below adds nothing. Each
        // operation is only logged at debug level, and an empty set is returned.
        if (operations == null || operations.isEmpty()) {
            return null;
        }
        HashSet<TransientEventData> data = new HashSet<TransientEventData>();
        Iterator<TransientEvent> operationIterator = operations.iterator();
        while (operationIterator.hasNext()) {
            TransientEvent operation = operationIterator.next();
            TransientEventData item = this.handleOperation(operation);
            if (item != null) {
                data.add(item);
                continue;
            }
            if (!logger.isDebugEnabled()) continue;
            logger.debug(messages[0] + this.currentOperation);
        }
        return data;
    }

    @Override
    public void scheduleOperations(Set<TransientEvent> operations, ServiceUplinkChannel serviceUplinkChannel) {
        // A null or empty set schedules nothing.
        if (operations == null || operations.size() == 0) return;
        // Nothing runs now: the operations and uplink go to the scheduler inside an ExitCallRule
        // with a one-second delay.
        ExitCallRule rule = new ExitCallRule(this, operations, serviceUplinkChannel);
        this.scheduler.schedule(rule, 1L, AgentTimeUnit.SECONDS);
    }

    @Override
    public void scheduleOperation(TransientEvent operation, ServiceUplinkChannel serviceUplinkChannel) {
        // A single operation goes through the same path as a set of one.
        HashSet<TransientEvent> ops = new HashSet<TransientEvent>();
        ops.add(operation);
        this.scheduleOperations(ops, serviceUplinkChannel);
    }

    @Override
    public void onSessionChanged(String newSessionId) {
    }

    @Override
    public void stopSession(String sessionId) {
        // Ignored unless the session matches the current operation's. currentOperation itself is
        // kept, so isActive stays true afterwards.
        if (this.currentOperation == null || !this.currentOperation.getSessionId().equals(sessionId)) {
            return;
        }
        Map<File, LogTailer> map = this.tailers;
        synchronized (map) {
            Iterator<Map.Entry<File, LogTailer>> entryIterator = this.tailers.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<File, LogTailer> entry = entryIterator.next();
                LogTailer tailer = entry.getValue();
                if (tailer == null) continue;
                tailer.stop();
            }
            // Pending errors are not cleared here, so the next collectResults still reports them.
            this.tailers.clear();
        }
    }

    @Override
    public String getSessionId() {
        if (this.currentOperation == null) return null;
        return this.currentOperation.getSessionId();
    }

    @Override
    public boolean isActive() {
        if (this.currentOperation == null) return false;
        return true;
    }

    @Override
    public List<TransientEventData> collectResults() {
        if (this.currentOperation == null) {
            return null;
        }
        // One record carries the current operation's identifiers; the tailer output and pending
        // errors become its entries.
        TransientEventData data = new TransientEventData();
        data.setOperation(this.currentOperation.getOperation());
        data.setOpId(this.currentOperation.getOpId());
        data.setSessionId(this.currentOperation.getSessionId());
        data.setSessionType(this.currentOperation.getSessionType());
        LinkedList<ITransientOperationResult> results = new LinkedList<ITransientOperationResult>();
        Map<File, LogTailer> map = this.tailers;
        synchronized (map) {
            Iterator<Map.Entry<File, LogTailer>> tailerIterator = this.tailers.entrySet().iterator();
            while (tailerIterator.hasNext()) {
                Map.Entry<File, LogTailer> entry = tailerIterator.next();
                LogTailer tailer = entry.getValue();
                if (tailer == null) continue;
                // buildResult drains the tailer's buffer, so each line is reported at most once.
                TailLogsOnNodeResult result = tailer.buildResult();
                if (result == null) continue;
                results.add(result);
            }
            Iterator<Map.Entry<String, String>> errorIterator = this.errors.entrySet().iterator();
            while (errorIterator.hasNext()) {
                Map.Entry<String, String> entry = errorIterator.next();
                // Each pending error becomes its own entry with only a file name and a message.
                // errors is then emptied, so every error is sent once.
                TailLogsOnNodeResult result = new TailLogsOnNodeResult();
                result.setLogFileName(entry.getKey());
                result.setErrorMessage(entry.getValue());
                results.add(result);
            }
            this.errors.clear();
        }
        data.setData(results.toArray(new ITransientOperationResult[results.size()]));
        // A single-element list whenever an operation is current.
        return Arrays.asList(data);
    }

    /**
     * A one-character input has that character XORed with 0xa before decode applies its own first
     * key; longer inputs pass through unchanged. toCharArray gives a fresh array, which decode
     * then overwrites in place.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xa;
        }
        return chars;
    }

    // XOR-decodes a string constant with a five-value rotating key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position modulo 5, so index 7 uses the same key as index
            // 2.
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
