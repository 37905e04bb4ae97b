/*
 * Finds the crash report file left by one monitored JVM process, checks it against a saved record
 * of that process, and uploads it to a controller with metadata about the process. detectAndReport
 * drives the path: resolveInfo checks the persistence record, then tries three file-location
 * strategies in turn, each filtered by age and process ownership; fetchResult uploads through
 * sendCrashData and parseResponse; submit hands the result to the CrashContext. A failed upload is
 * retried by a task repeating every 60 seconds, and a static failure counter is shared by all
 * instances. Directory searches run on helper threads bounded by a configurable timeout, and
 * launchProcess starts a command through one shared, synchronized ProcessBuilder.
 */
package com.fenvetra.ee.agent.crashdetect;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.resolver.ComponentIdentity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.CrashFileUploadRequest;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance serves one process id. baseDir, properties, accountName and the three name fields
 * are overwritten by resolveInfo from the persistence record, so an upload built by sendCrashData
 * reflects whatever the last resolveInfo call left in them.
 */
public class CrashReporter
{
    private static final String filePathKey;
    /**
     * Row and column in the path replacement table that resolvePath overwrites with the process
     * id; {1, 1} targets the replacement half of the second pair.
     */
    private static final int[] placeholderIndex;
    private static final String defaultFileName;
    private static final String hostDirKey;
    /**
     * Search wait in milliseconds, used when the timeout property is absent or parses to a
     * negative number.
     */
    private static final long defaultTimeout = 5000L;
    private static final String timeoutProperty;
    private static final String delayProperty;
    private static final String argPrefix;
    private static final String pathArgPrefix;
    /**
     * Created lazily by getProcessBuilder and shared by all instances; launchProcess locks on it
     * while it rewrites the command, directory and environment.
     */
    private static ProcessBuilder processBuilder;
    private static ThreadGroup processThreadGroup;
    private static List<String> commandList;
    /**
     * Number of failed first uploads that scheduleRetry tolerates before it gives up; counted by
     * the static failureCounter.
     */
    private static final int maxFailures = 5;
    /**
     * Ceiling for attemptCount in retryUpload; with the retry task running every 60 seconds this
     * bounds retrying to roughly an hour.
     */
    private static final int maxAttempts = 60;
    private static final String[] messages;
    private final long processId;
    private final String persistenceDir;
    /**
     * Epoch-millisecond threshold; isFresh rejects any candidate file last modified before it.
     */
    private final long minModifiedTime;
    /**
     * Starting directory for the file searches; resolveInfo may replace it with the working
     * directory from the persistence record.
     */
    private String baseDir;
    private String applicationName;
    private String tierName;
    private String nodeName;
    private final String[] commandArgs;
    /**
     * Environment-style map used for directory lookups and as the child environment in
     * launchProcess; filled from the persistence record when the constructor received null.
     */
    private Map<String, String> properties;
    final AgentLogger logger;
    /**
     * Loaded at most once by resolveInfo and then reused; setPersistenceFile can supply it in
     * advance so no load happens.
     */
    private JVMProcessPersistenceFile persistenceFile;
    private String accountName;
    /**
     * Retry counter, set to 1 when scheduleRetry arms the retry task and raised by each failed
     * retryUpload.
     */
    private volatile int attemptCount;
    /**
     * Handle of the repeating retry task; retryUpload cancels and clears it once a report has been
     * submitted.
     */
    private ScheduledTask pendingTask;
    /**
     * Regular expression that resolveAddress uses to recognise a literal address; instance
     * initializers run after the static block, so messages is already filled here.
     */
    private final String ipPattern = messages[32];

    static
    {
        // Table of 61 texts addressed by index throughout the class, for log formats, upload
        // parameter names, response tag names and system property keys.
        String[] messageArray = new String[61];
        filePathKey = xorString(xorChars(""));
        hostDirKey = xorString(xorChars(""));
        timeoutProperty = xorString(xorChars(""));
        delayProperty = xorString(xorChars(""));
        argPrefix = xorString(xorChars(""));
        pathArgPrefix = xorString(xorChars(""));
        defaultFileName = xorString(xorChars(""));
        messageArray[0] = xorString(xorChars(""));
        messageArray[1] = xorString(xorChars(""));
        messageArray[2] = xorString(xorChars(""));
        messageArray[3] = xorString(xorChars(""));
        messageArray[4] = xorString(xorChars(""));
        messageArray[5] = xorString(xorChars(""));
        messageArray[6] = xorString(xorChars(""));
        messageArray[7] = xorString(xorChars(""));
        messageArray[8] = xorString(xorChars(""));
        messageArray[9] = xorString(xorChars(""));
        messageArray[10] = xorString(xorChars(""));
        messageArray[11] = xorString(xorChars(""));
        messageArray[12] = xorString(xorChars(""));
        messageArray[13] = xorString(xorChars(""));
        messageArray[14] = xorString(xorChars(""));
        messageArray[15] = xorString(xorChars(""));
        messageArray[16] = xorString(xorChars(""));
        messageArray[17] = xorString(xorChars(""));
        messageArray[18] = xorString(xorChars(""));
        messageArray[19] = xorString(xorChars(""));
        messageArray[20] = xorString(xorChars(""));
        messageArray[21] = xorString(xorChars(""));
        messageArray[22] = xorString(xorChars(""));
        messageArray[23] = xorString(xorChars(""));
        messageArray[24] = xorString(xorChars(""));
        messageArray[25] = xorString(xorChars(""));
        messageArray[26] = xorString(xorChars(""));
        messageArray[27] = xorString(xorChars(""));
        messageArray[28] = xorString(xorChars(""));
        messageArray[29] = xorString(xorChars(""));
        messageArray[30] = xorString(xorChars(""));
        messageArray[31] = xorString(xorChars(""));
        messageArray[32] = xorString(xorChars(""));
        messageArray[33] = xorString(xorChars(""));
        messageArray[34] = xorString(xorChars(""));
        messageArray[35] = xorString(xorChars(""));
        messageArray[36] = xorString(xorChars(""));
        messageArray[37] = xorString(xorChars(""));
        messageArray[38] = xorString(xorChars(""));
        messageArray[39] = xorString(xorChars(""));
        messageArray[40] = xorString(xorChars(""));
        messageArray[41] = xorString(xorChars(""));
        messageArray[42] = xorString(xorChars(""));
        messageArray[43] = xorString(xorChars(""));
        messageArray[44] = xorString(xorChars(""));
        messageArray[45] = xorString(xorChars(""));
        messageArray[46] = xorString(xorChars(""));
        messageArray[47] = xorString(xorChars(""));
        messageArray[48] = xorString(xorChars(""));
        messageArray[49] = xorString(xorChars(""));
        messageArray[50] = xorString(xorChars(""));
        messageArray[51] = xorString(xorChars(""));
        messageArray[52] = xorString(xorChars(""));
        messageArray[53] = xorString(xorChars(""));
        messageArray[54] = xorString(xorChars(""));
        messageArray[55] = xorString(xorChars(""));
        messageArray[56] = xorString(xorChars(""));
        messageArray[57] = xorString(xorChars(""));
        messageArray[58] = xorString(xorChars(""));
        messageArray[59] = xorString(xorChars(""));
        messageArray[60] = xorString(xorChars(""));
        messages = messageArray;
        // Must come after messages is assigned, because the second pair reads messages[43]; the
        // third pair replaces its matches with nothing, removing them.
        pathReplacements = new String[][]{
                {xorString(xorChars("")), xorString(xorChars("")) },
                {xorString(xorChars("")), messages[43] },
                {xorString(xorChars("")), "" }
        };
        placeholderIndex = new int[]{1, 1};
        // Pairs of literal search text and replacement that escapeText applies in this order.
        escapeReplacements = new String[][]{
                {"", xorString(xorChars("")) },
                {" ", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) },
                {"", xorString(xorChars("")) }
        };
        // Both patterns are later formatted with the process id in findCandidateFile, so they must
        // be assigned after defaultFileName and hostDirKey.
        fileNamePatterns = new String[]{defaultFileName, hostDirKey };
        // System properties are read once at class initialization; changing them later does not
        // affect the timeout or delay.
        waitTimeout = getTimeoutSetting();
        retryDelay = getDelaySetting();
        failureCounter = new SimpleCounter();
    }

    /**
     * Reads the search timeout in whole seconds from a system property and returns milliseconds; a
     * missing property or a value parsed as negative (including the -1 fallback passed to
     * parseInt) keeps the 5000 ms default.
     */
    private static long getTimeoutSetting()
    {
        long timeout = defaultTimeout;
        String property = System.getProperty(timeoutProperty);
        if (property != null)
        {
            int value = StringUtils.parseInt(property, -1);
            if (value >= 0)
            {
                // The int is widened to long before multiplying, so large values cannot overflow;
                // "3" gives 3000, and "0" gives 0, which searchFile and searchFiles treat as
                // waiting with no limit.
                timeout = value * 1000L;
            }
        }
        return timeout;
    }

    /**
     * Reads the retry delay in whole seconds from a system property, defaulting to 0 when missing;
     * a value parsed as negative also leaves 0, and "10" gives 10000 ms.
     */
    private static long getDelaySetting()
    {
        long delay = 0L;
        String property = System.getProperty(delayProperty);
        if (property != null)
        {
            int value = StringUtils.parseInt(property, 0);
            if (value >= 0)
            {
                delay = value * 1000L;
            }
        }
        return delay;
    }


    /**
     * Stores the inputs unchanged; with a null identity the application, tier and node names stay
     * null until resolveInfo copies them from a matching persistence record, and until then the
     * persistence check is skipped because it needs nodeName.
     */
    public CrashReporter(long procId, String persistDir, String base, String[] args, Map<String, String> props, ComponentIdentity identity, long modifiedMin, AgentLogger log)
    {
        this.processId = procId;
        this.persistenceDir = persistDir;
        this.baseDir = base;
        this.commandArgs = args;
        this.properties = props;
        this.logger = log;
        this.minModifiedTime = modifiedMin;
        if (identity != null)
        {
            this.applicationName = identity.getApplicationName();
            this.tierName = identity.getComponentName();
            this.nodeName = identity.getNodeName();
        }

    }

    /**
     * Finds the crash files for this process and reports them through crashContext. When a crash
     * source is known it uploads first; an upload failure hands the files to scheduleRetry and the
     * immediate report is skipped, so the report arrives later from the retry path or not at all
     * if scheduleRetry gives up. Returns true whenever files were found, even if reporting was
     * deferred, and false when resolveInfo rejected the process or found nothing.
     */
    public boolean detectAndReport(CrashContext crashContext)
    {
        boolean success = false;
        this.logger.info(String.format(messages[19], this.processId));
        LookupResult lookupResult = resolveInfo(crashContext.getControllerHost(), crashContext.getAccountName(), crashContext.getCrashFileDir());
        if (lookupResult != null && !lookupResult.getCrashFiles().isEmpty())
        {
            Map uploadResults = null;
            boolean doSubmit = true;
            if (lookupResult.getCrashInfoSource() != null)
            {
                try
                {
                    // On success the returned file statuses are passed to submit, and fetchResult
                    // has also added the uploaded file keys to the crash data map.
                    uploadResults = fetchResult(lookupResult.getCrashFiles(), lookupResult.getCrashData(), crashContext);
                }
                catch (CollectionException ce)
                {
                    scheduleRetry(crashContext, lookupResult.getCrashFiles(), lookupResult.getCrashData(), lookupResult.getCreatedTimeStr(), lookupResult.getCreatedTime());
                    doSubmit = false;
                }
            }

            if (doSubmit)
            {
                submit(crashContext, lookupResult.getCrashData(), uploadResults, lookupResult.getCreatedTimeStr(), lookupResult.getCreatedTime());
                this.logger.info(messages[22]);
            }
            success = true;
        }

        return success;
    }

    /**
     * Runs the same resolution as detectAndReport without uploading or reporting; returns null
     * instead of an empty result so callers can test for a crash with a null check.
     */
    public LookupResult lookup(String host, String account, String crashFileDir)
    {
        this.logger.info(String.format(messages[19], this.processId));
        LookupResult result = resolveInfo(host, account, crashFileDir);
        if (result != null && !result.getCrashFiles().isEmpty())
        {
            return result;
        }
        else
        {
            return null;
        }
    }


    /**
     * Checks the persistence record, then looks for a crash file in three tiers and builds the
     * metadata map. Returns null when the record belongs to another process, was made for a
     * different host or account, or names a different crash file directory; otherwise it always
     * returns a result, whose file list is empty when no fresh file belonging to this process was
     * found.
     */
    private LookupResult resolveInfo(String host, String account, String crashFileDir)
    {
        long createdTime = 0L;
        String createdTimeStr = null;
        // Without a persistence directory and a node name there is no record to check, and the
        // search runs on the constructor's values alone.
        if (this.persistenceDir != null && this.nodeName != null)
        {
            if (this.persistenceFile == null)
            {
                persistenceFile = JVMProcessPersistenceFile.load(this.persistenceDir, this.nodeName, this.logger);
            }

            if (persistenceFile != null)
            {
                // A record written for another process id ends the lookup, so files from a
                // different JVM are never reported under this one.
                if (persistenceFile.getProcessId() == this.processId)
                {
                    if (this.properties == null)
                    {
                        this.properties = persistenceFile.getEnvironment();
                    }

                    String crashFileDirFromPersistence = persistenceFile.getWorkingDir();
                    // The recorded working directory replaces baseDir, which changes where
                    // findDefaultFile, findCandidateFile and findSecondaryFile search and where
                    // launchProcess runs.
                    if (crashFileDirFromPersistence != null && !crashFileDirFromPersistence.equals(this.baseDir))
                    {
                        this.logger.info(String.format(messages[38], crashFileDirFromPersistence, processId, (this.baseDir != null ? baseDir : messages[36])));
                        this.baseDir = crashFileDirFromPersistence;
                    }

                    String mappedHost = persistenceFile.getHost();
                    this.accountName = persistenceFile.getAccountName();
                    // Hosts are compared by resolved address, so a name and its literal address
                    // match; a null recorded host or account matches any value.
                    if ((mappedHost == null || resolveAddress(mappedHost).equals(resolveAddress(host))) &&
                            (this.accountName == null || this.accountName.equals(account)))
                    {
                        String crashFilePatternFromPersistence = persistenceFile.getCrashFileDir();
                        String crashFilePattern = crashFileDir;
                        // Only two non-null, differing patterns reject; if either side is null the
                        // record is accepted.
                        if (crashFilePatternFromPersistence != null && crashFilePattern != null && !crashFilePatternFromPersistence.equals(crashFilePattern))
                        {
                            this.logger.info(String.format(messages[41], persistenceFile, crashFilePattern));
                            return null;
                        }
                        else
                        {
                            createdTime = persistenceFile.getCreatedTime();
                            createdTimeStr = persistenceFile.getCreatedTimeStr();
                            this.applicationName = persistenceFile.getApplicationName();
                            this.tierName = persistenceFile.getTierName();
                            this.nodeName = persistenceFile.getNodeName();
                            // The record's names replace the constructor's identity before the
                            // metadata map is built below.
                            persistenceFile.markUsed();
                            this.logger.info(String.format(messages[42], persistenceFile));
                        }
                    }
                    else
                    {
                        this.logger.info(String.format(messages[51], persistenceFile));
                        return null;
                    }
                }
                else
                {
                    this.logger.info(String.format(messages[54], persistenceFile));
                    return null;
                }
            }
        }

        CrashInfoSource crashInfoSource = null;
        Map crashData = new HashMap();
        List crashReportFiles = new ArrayList();
        // Tier one: the file named by a command-line argument or found by the default name search,
        // read through PrimaryCrashSource.
        File crashFile = this.findCrashFile();
        if (crashFile != null)
        {
            this.logger.info(String.format(messages[46], crashFile));
            if (isFresh(crashFile))
            {
                crashInfoSource = new PrimaryCrashSource(crashFile, this.logger);
                // A source that does not belong to the process stays assigned, but with no file
                // added the later tiers still run and replace it.
                if (!crashInfoSource.belongsToProcess(this.processId))
                {
                    this.logger.info(String.format(messages[40], crashFile, this.processId));
                }
                else
                {
                    crashReportFiles.add(crashFile);
                }
            }
        }

        // Tiers two and three run only when tier one accepted no file, and tier three only when
        // tier two also failed.
        if (crashReportFiles.isEmpty())
        {
            crashFile = this.findCandidateFile();
            if (crashFile != null)
            {
                this.logger.info(String.format(messages[37], crashFile));
                if (isFresh(crashFile))
                {
                    crashInfoSource = new SecondaryCrashSource(crashFile, this.logger);
                    if (!crashInfoSource.belongsToProcess(this.processId))
                    {
                        this.logger.info(String.format(messages[44], crashFile, this.processId));
                    }
                    else
                    {
                        crashReportFiles.add(crashFile);
                    }
                }
            }

            if (crashReportFiles.isEmpty())
            {
                crashFile = this.findSecondaryFile();
                if (crashFile != null)
                {
                    this.logger.info(String.format(messages[35], crashFile));
                    if (isFresh(crashFile))
                    {
                        crashInfoSource = new SecondaryCrashSource(crashFile, this.logger);
                        if (!crashInfoSource.belongsToProcess(this.processId))
                        {
                            this.logger.info(String.format(messages[44], crashFile, this.processId));
                        }
                        else
                        {
                            crashReportFiles.add(crashFile);
                        }
                    }
                }
            }
        }

        // Metadata is collected only for an accepted file, so a rejected source left in
        // crashInfoSource adds nothing to the map.
        if (!crashReportFiles.isEmpty() && crashInfoSource != null)
        {
            String crashSummary = crashInfoSource.getCrashSummary();
            if (crashSummary != null)
            {
                crashData.put(messages[45], crashSummary);
            }

            long crashTime = crashInfoSource.getCrashTime();
            if (crashTime > 0L)
            {
                // Date.toString renders the crash time in the JVM's default time zone.
                crashData.put(messages[48], (new Date(crashTime)).toString());
            }

            crashData.put(messages[43], Long.toString(this.processId));
            if (this.applicationName != null)
            {
                crashData.put(messages[55], this.applicationName);
            }

            if (this.tierName != null)
            {
                crashData.put(messages[52], this.tierName);
            }

            if (this.nodeName != null)
            {
                crashData.put(messages[47], this.nodeName);
            }

            crashData.put(messages[50], this.joinArgs());

            // If the local host cannot be resolved, both the address and the host name entries are
            // left out and only a warning is logged.
            try
            {
                InetAddress localHost = InetAddress.getLocalHost();
                crashData.put(messages[49], localHost.getHostAddress());
                crashData.put(messages[53], ConfigProperties.getHostName());
            }
            catch (UnknownHostException uhe)
            {
                this.logger.warn(messages[39] + uhe.toString(), uhe);
            }
        }

        return new LookupResult(createdTime, createdTimeStr, crashData, crashInfoSource, crashReportFiles);
    }

    /**
     * The second map carries the per-file upload statuses from fetchResult, or null when no upload
     * ran or the last retry gave up.
     */
    private void submit(CrashContext crashContext, Map<String, String> crashInfo, Map<String, String> crashData, String createTimeStr, long createdTime)
    {
        crashContext.reportCrash(this, crashInfo, crashData, createTimeStr, createdTime);
        this.logger.info(messages[31]);
    }

    /**
     * Uploads the files and records each returned file key in crashInfo under messages[3] followed
     * by a running index; two returned keys become entries with suffixes "0" and "1". The keys
     * come from a HashMap, so which key gets which index is not predictable. Any upload failure
     * propagates as CollectionException before crashInfo is changed.
     */
    private Map<String, String> fetchResult(List<File> uploadFiles, Map<String, String> crashInfo, CrashContext crashContext) throws CollectionException
    {
        Map crashData = sendCrashData(uploadFiles, crashContext);
        int i = 0;
        Iterator keyIterator = crashData.keySet().iterator();

        while (keyIterator.hasNext())
        {
            String key = (String) keyIterator.next();
            crashInfo.put(messages[3] + Integer.toString(i++), key);
        }
        return crashData;
    }

    /**
     * Decides whether a failed first upload gets retried. The counter is static, so failures of
     * all instances add up; the sixth consecutive failure (count 6 > 5) resets it and logs a
     * warning, and that crash is never reported. Without an EnvironmentInfo no task can be
     * scheduled, so the counter is also reset and the crash is dropped.
     */
    private void scheduleRetry(CrashContext crashContext, List<File> uploadFiles, Map<String, String> crashInfo, String crashTimeStr, long crashTime)
    {
        if (failureCounter.incrementAndGet() > maxFailures)
        {
            failureCounter.set(0);
            this.logger.warn(String.format(messages[20], this.processId));
        }
        else
        {
            EnvironmentInfo environment = null;
            environment = crashContext.getEnvironment();
            if (environment != null)
            {
                this.attemptCount = 1;
                // The UploadTask first runs 60 seconds from now and then every 60 seconds until
                // retryUpload cancels it.
                this.pendingTask = environment.schedule(new UploadTask(this, crashContext, uploadFiles, crashInfo, crashTimeStr, crashTime), 60L, 60L, AgentTimeUnit.SECONDS);
                return;
            }

            failureCounter.set(0);
            this.logger.warn(String.format(messages[21], this.processId));
        }

    }

    /**
     * Performs one retry. Files deleted since the first attempt are dropped, and if none remain
     * the crash is reported without upload results. A failed upload raises attemptCount; below
     * maxAttempts the method returns and waits for the next run, and at maxAttempts it reports
     * anyway. Starting from 1, the 59th failed retry brings the count to 60.
     */
    void retryUpload(CrashContext crashContext, List<File> uploadFiles, Map<String, String> crashInfo, String crashTimeStr, long crashTime)
    {
        Map uploadResults = null;
        boolean doSubmit = true;
        this.removeMissingFiles(uploadFiles);
        if (uploadFiles.size() > 0)
        {
            try
            {
                uploadResults = this.fetchResult(uploadFiles, crashInfo, crashContext);
            }
            catch (CollectionException e)
            {
                ++this.attemptCount;
                if (this.attemptCount >= maxAttempts)
                {
                    // Giving up: report without upload results and stop the retry task
                    this.logger.warn(String.format(messages[2], this.processId));
                }
                else
                {
                    doSubmit = false;
                    if (this.logger.isDebugEnabled())
                    {
                        this.logger.debug(String.format(messages[1], this.processId), e);
                    }
                }
            }
        }

        if (doSubmit)
        {
            this.submit(crashContext, crashInfo, uploadResults, crashTimeStr, crashTime);
            // Stopping the repeating task after any submit keeps the same crash from being
            // reported twice, and resetting the shared counter means only consecutive failures
            // count toward maxFailures.
            this.pendingTask.cancel(false);
            this.pendingTask = null;
            failureCounter.set(0);
        }
    }

    /**
     * Prunes the list in place through its iterator, so the caller's list must be modifiable and
     * is shortened for any later retries.
     */
    private void removeMissingFiles(List<File> uploadFiles)
    {
        File file;
        for (Iterator iterator = uploadFiles.iterator(); iterator.hasNext(); )
        {
            file = (File) iterator.next();
            if (!file.exists())
            {
                this.logger.warn(String.format(messages[59], file));
                iterator.remove();
            }
        }
    }

    /**
     * Tier-one lookup: a path given on the command line takes precedence, and a missing file or a
     * directory there falls back to the default name search. The final check makes sure only an
     * existing file is returned.
     */
    private File findCrashFile()
    {
        File crashFile = null;
        String crashLocation = this.getPathArgument();
        if (crashLocation != null)
        {
            crashFile = this.resolvePath(crashLocation);
            if (crashFile != null && (!crashFile.exists() || crashFile.isDirectory()))
            {
                crashFile = null;
            }
        }

        if (crashFile == null)
        {
            crashFile = this.findDefaultFile();
        }

        if (crashFile != null && !crashFile.exists())
        {
            crashFile = null;
        }

        return crashFile;
    }

    /**
     * Returns the rest of the first argument whose trimmed form starts with argPrefix, or null
     * when there is none; unlike getPathProperty, the argument is trimmed before matching.
     */
    private String getPathArgument()
    {
        String pathArg = null;
        if (this.commandArgs != null)
        {
            String[] args;
            int count = (args = this.commandArgs).length;

            for (int index = 0; index < count; ++index)
            {
                String arg = args[index];
                String trimmedArg = arg.trim();
                if (trimmedArg.startsWith(argPrefix))
                {
                    return trimmedArg.substring(argPrefix.length());
                }

            }
        }

        return pathArg;
    }

    /**
     * Turns the path argument into a file by applying each replacement pair in table order with
     * replaceAll. The first element of each pair is a regular expression and the second a
     * replacement in which backslash and dollar signs are special. Before the loop the cell at
     * placeholderIndex receives the process id, so for process 4242 the text matched by the second
     * pair becomes 4242.
     */
    private File resolvePath(String pathFormat)
    {
        File crashFile = null;
        String[][] replacements = new String[pathReplacements.length][pathReplacements[0].length];
        System.arraycopy(pathReplacements, 0, replacements, 0, pathReplacements.length);
        replacements[placeholderIndex[0]][placeholderIndex[1]] = Long.toString(this.processId);
        String path = pathFormat;
        String[][] replacementList = replacements;
        int count = replacements.length;

        for (int index = 0; index < count; ++index)
        {
            String[] replacement = replacementList[index];
            path = path.replaceAll(replacement[0], replacement[1]);
        }

        crashFile = new File(path);
        return crashFile;
    }

    /**
     * Looks for the default crash file name, formatted with the process id, in three places:
     * baseDir, then the directory from findLocalDir, then the directory named by the system
     * property messages[57]. The first unique match wins, and each search is bounded by
     * waitTimeout.
     */
    private File findDefaultFile()
    {
        File crashFile = null;
        String defaultFileName = String.format(messages[58], this.processId);
        if (this.baseDir != null)
        {
            crashFile = this.searchFile(new File(this.baseDir), defaultFileName);
        }

        if (crashFile == null)
        {
            File localDir = this.findLocalDir();
            if (localDir != null)
            {
                crashFile = this.searchFile(localDir, defaultFileName);
            }
        }

        if (crashFile == null)
        {
            String tempRoot = System.getProperty(messages[57]);
            if (tempRoot != null)
            {
                crashFile = this.searchFile(new File(tempRoot), defaultFileName);
            }
        }

        return crashFile;
    }


    private static final String[] fileNamePatterns;
    private static final String[][] pathReplacements;
    /**
     * Search time limit in milliseconds from getTimeoutSetting; 0 means no limit.
     */
    static long waitTimeout;
    /**
     * Retry delay in milliseconds from getDelaySetting.
     */
    static long retryDelay;
    /**
     * Consecutive first-upload failures across all instances, compared against maxFailures in
     * scheduleRetry and reset after a successful submit.
     */
    static final SimpleCounter failureCounter;

    /**
     * Tier-two lookup: formats both file name patterns with the process id and picks one file from
     * a single directory. The directory comes from properties under filePathKey, else from a
     * command-line argument, else from baseDir. Only the first directory that is set is searched,
     * even when it yields nothing.
     */
    private File findCandidateFile()
    {
        File crashFile = null;
        String[] crashFileNames = new String[fileNamePatterns.length];
        for (int i = 0; i < crashFileNames.length; ++i)
        {
            crashFileNames[i] = String.format(fileNamePatterns[i], this.processId);
        }

        String dirPath = this.properties != null ? this.properties.get(filePathKey) : null;
        if (dirPath != null)
        {
            crashFile = this.findLatestFile(new File(dirPath), crashFileNames);
        }
        else
        {
            dirPath = this.getPathProperty();
            if (dirPath != null)
            {
                crashFile = this.findLatestFile(new File(dirPath), crashFileNames);
            }
            else if (this.baseDir != null)
            {
                crashFile = this.findLatestFile(new File(this.baseDir), crashFileNames);
            }
        }

        return crashFile;
    }

    /**
     * Returns the rest of the first argument that starts with pathArgPrefix; leading spaces are
     * not trimmed, so an argument with leading spaces does not match.
     */
    private String getPathProperty()
    {
        String pathProp = null;
        if (this.commandArgs != null)
        {
            for (String command : commandArgs)
            {
                if (command.startsWith(pathArgPrefix))
                {
                    return command.substring(pathArgPrefix.length());
                }
            }
        }

        return pathProp;
    }

    /**
     * Searches a directory for files matching any of the patterns. A single match is returned
     * directly; several are sorted by File's natural ordering, which compares path names as text,
     * and the last one is taken. A missing directory, a timed-out search or no match gives null.
     */
    private File findLatestFile(File searchDir, String[] filePatterns)
    {
        File latestFile = null;
        if (searchDir != null && searchDir.isDirectory())
        {
            File[] fileList = this.searchFiles(searchDir, filePatterns);
            if (fileList != null && fileList.length > 0)
            {
                if (fileList != null && fileList.length == 1)
                {
                    latestFile = fileList[0];
                }
                else
                {
                    Arrays.sort(fileList);
                    latestFile = fileList[fileList.length - 1];
                }
            }
        }

        return latestFile;
    }

    /**
     * Tier-three lookup: the name from messages[34] formatted with the process id, tried first in
     * the directory named in properties and then in baseDir. Only an existing file is returned.
     */
    private File findSecondaryFile()
    {
        File returnFile = null;
        String crashFileName = String.format(messages[34], this.processId);
        String hostCrashDir = this.getHostDir();
        if (hostCrashDir != null)
        {
            returnFile = new File(new File(hostCrashDir), crashFileName);
            if (!returnFile.exists())
            {
                returnFile = null;
            }
        }

        if (returnFile == null && this.baseDir != null)
        {
            returnFile = new File(new File(this.baseDir), crashFileName);
            if (!returnFile.exists())
            {
                returnFile = null;
            }
        }

        return returnFile;
    }

    private String getHostDir()
    {
        return this.properties != null ? this.properties.get(messages[24]) : null;
    }

    /**
     * Runs a SearchThread for one file name and waits for it, without limit when waitTimeout is 0.
     * A thread still running after the wait is stopped and the result is null. A finished search
     * counts only when it found exactly one file; zero or several matches give null, so an
     * ambiguous name is never guessed.
     */
    private File searchFile(File root, String fileName)
    {
        File found = null;
        SearchThread searchThread = new SearchThread(this, root, fileName);
        searchThread.start();

        try
        {
            if (waitTimeout > 0L)
            {
                searchThread.join(waitTimeout);
            }
            else
            {
                searchThread.join();
            }

            if (searchThread.isAlive())
            {
                searchThread.stop();
            }
            else
            {
                File[] foundFiles = searchThread.getResults();
                if (foundFiles != null && foundFiles.length == 1)
                {
                    found = foundFiles[0];
                }
            }
        }
        catch (InterruptedException ie)
        {
            this.logger.error(ie.toString(), ie);
        }

        return found;
    }

    /**
     * Same bounded search as searchFile for several name patterns, but returns every match; null
     * means the search timed out or was interrupted.
     */
    private File[] searchFiles(File root, String[] namePatterns)
    {
        File[] found = null;
        SearchThread searchThread = new SearchThread(this, root, namePatterns);
        searchThread.start();

        try
        {
            if (waitTimeout > 0L)
            {
                searchThread.join(waitTimeout);
            }
            else
            {
                searchThread.join();
            }

            if (searchThread.isAlive())
            {
                searchThread.stop();
            }
            else
            {
                found = searchThread.getResults();
            }
        }
        catch (InterruptedException ie)
        {
            this.logger.error(ie.toString(), ie);
        }

        return found;
    }

    /**
     * Chooses a directory to search based on whether the system property messages[18] starts with
     * messages[14]. In that case the path comes from properties, trying key messages[17] before
     * messages[15]; otherwise a fixed path from messages[16] is used. The result is kept only if
     * it exists and is a directory.
     */
    private File findLocalDir()
    {
        File localDir = null;
        if (System.getProperty(messages[18]).startsWith(messages[14]))
        {
            if (properties != null)
            {
                String value = properties.get(messages[17]);
                if (value == null)
                {
                    value = properties.get(messages[15]);
                }

                if (value != null)
                {
                    localDir = new File(value);
                }
            }
        }
        else
        {
            localDir = new File(messages[16]);
        }

        if (localDir != null && (!localDir.exists() || !localDir.isDirectory()))
        {
            localDir = null;
        }

        return localDir;
    }

    /**
     * Uploads all files in one request to the controller named by crashContext, along with the
     * process identity. Missing names are sent as messages[13], and the account parameter is added
     * only when the account is non-empty. A failed or error response, or any Throwable during the
     * exchange, becomes a CollectionException after being logged once. On success it returns the
     * file statuses parsed from the response body.
     */
    private Map<String, String> sendCrashData(List<File> files, CrashContext crashContext) throws CollectionException
    {
        List parameters = new ArrayList();
        parameters.add(new NameValuePair(messages[10], messages[12]));
        // Names are passed through escapeText before being sent; the process id is numeric and is
        // sent as it is.
        parameters.add(new NameValuePair(messages[8], escapeText(this.applicationName != null ? this.applicationName : messages[13])));
        parameters.add(new NameValuePair(messages[6], escapeText(this.tierName != null ? this.tierName : messages[13])));
        parameters.add(new NameValuePair(messages[11], escapeText(this.nodeName != null ? this.nodeName : messages[13])));
        parameters.add(new NameValuePair(messages[4], Long.toString(this.processId)));
        if (!StringUtils.isEmpty(this.accountName))
        {
            parameters.add(new NameValuePair(messages[9], escapeText(this.accountName)));
        }

        Map crashData;
        try
        {
            CrashFileUploadRequest request = new CrashFileUploadRequest(crashContext.getControllerHost(), crashContext.getControllerPort(), crashContext.isSslEnabled(), this.logger, parameters);
            Iterator fileIterator = files.iterator();

            while (fileIterator.hasNext())
            {
                File uploadFile = (File) fileIterator.next();
                request.addFile(uploadFile);
            }

            ControllerResponse response = request.send();
            if (response.isFailed() || response.isError())
            {
                String message = String.format(messages[7], response.getErrorMessage());
                this.logger.error(message);
                throw new CollectionException(message, (Throwable) null);
            }

            Iterator reportedIterator = files.iterator();

            while (reportedIterator.hasNext())
            {
                File crashFile = (File) reportedIterator.next();
                this.logger.info(String.format(messages[5], crashFile));
            }

            crashData = this.parseResponse(response.getResponseBody());
        }
        catch (CollectionException ce)
        {
            throw ce;
        }
        catch (Throwable t)
        {
            String message = String.format(messages[7], t.toString());
            this.logger.error(message);
            throw new CollectionException(message, t);
        }

        return crashData;
    }

    /**
     * Reads the controller's reply, which must contain exactly one element named messages[29].
     * Each child element named messages[28] adds one entry mapping its file name to its status
     * attribute, with the file name prefixed by the root's key attribute and the platform
     * separator. For example, key k and file a.log give k/a.log on Unix. A parse error is logged
     * and whatever was collected so far is returned.
     */
    private Map<String, String> parseResponse(String rawData)
    {
        HashMap crashData = new HashMap();
        try
        {
            NodeList responseList = XmlUtil.parse(rawData).getElementsByTagName(messages[29]);
            if (responseList != null && responseList.getLength() == 1)
            {
                Node responseRoot = responseList.item(0);
                String key = null;
                if (responseRoot instanceof Element)
                {
                    Element rootElement = (Element) responseRoot;
                    key = rootElement.getAttribute(messages[27]);
                }

                NodeList children = responseRoot.getChildNodes();

                for (int index = 0; index < children.getLength(); ++index)
                {
                    Node child = children.item(index);
                    if (child instanceof Element)
                    {
                        Element element = (Element) child;
                        if (element.getNodeName().equals(messages[28]))
                        {
                            String fileName = key != null ? key + File.separator : "";
                            fileName = fileName + element.getAttribute(messages[30]);
                            String status = element.getAttribute(messages[26]);
                            if (fileName != null && status != null)
                            {
                                crashData.put(fileName, status);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            this.logger.error(messages[25] + t.toString(), t);
        }

        return crashData;
    }

    private static String[][] escapeReplacements;
    /**
     * Rewrites the array in place, combining each char by XOR with one of five constants chosen by
     * its index modulo 5, then interns the resulting string so equal texts share one instance.
     */
    private static String xorString(char[] chars)
    {
        int count = chars.length;
        char[] buffer = chars;

        for (int i = 0; i < count; ++i)
        {
            buffer[i] = (char) (buffer[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 'E' : '>') : 20) : 'X') : 51));
        }

        return (new String(buffer)).intern();
    }

    /**
     * Copies the text to a char array; a one-character text also has its only char XORed with 69
     * before xorString applies its own positional step.
     */
    private static char[] xorChars(String value)
    {
        char[] c = value.toCharArray();
        if (c.length == 1)
        {
            c[0] = (char) (c[0] ^ 69);
        }

        return c;
    }

    /**
     * Applies each literal substitution with String.replace in table order, so text produced by an
     * earlier pair can be changed again by a later one; reordering the table changes the output.
     */
    private static String escapeText(String text)
    {
        String escaped = text;
        String[][] substitutions;
        int count = (substitutions = escapeReplacements).length;

        for (int index = 0; index < count; ++index)
        {
            String[] substitution = substitutions[index];
            escaped = escaped.replace(substitution[0], substitution[1]);
        }

        return escaped;
    }

    /**
     * Supplying a record here makes resolveInfo use it instead of loading one from persistenceDir.
     */
    void setPersistenceFile(JVMProcessPersistenceFile persistenceFile)
    {
        this.persistenceFile = persistenceFile;
    }

    /**
     * Joins the command arguments with single spaces, for example -Xmx1g, -jar and app.jar give
     * "-Xmx1g -jar app.jar"; null arguments give an empty string.
     */
    private String joinArgs()
    {
        StringBuilder sb = new StringBuilder();
        if (this.commandArgs != null)
        {
            String[] args;
            int count = (args = this.commandArgs).length;

            for (int index = 0; index < count; ++index)
            {
                String arg = args[index];
                if (sb.length() > 0)
                {
                    sb.append(' ');
                }

                sb.append(arg);
            }
        }

        return sb.toString();
    }

    /**
     * Returns the input unchanged when it already matches ipPattern; otherwise it resolves the
     * name through DNS. If the lookup fails, the name itself is returned, so the comparison in
     * resolveInfo falls back to comparing the raw texts.
     */
    private String resolveAddress(String host)
    {
        String address = host;
        if (!host.matches(this.ipPattern))
        {
            try
            {
                InetAddress hostAddress = InetAddress.getByName(host);
                address = hostAddress.getHostAddress();
            }
            catch (UnknownHostException uhe)
            {
                this.logger.warn(String.format(messages[60], uhe.toString(), host));
            }
        }

        return address;
    }

    /**
     * A file is stale only when it is strictly older than minModifiedTime: with a threshold of
     * 1000, a time of 999 is rejected and 1000 is accepted.
     */
    private boolean isFresh(File file)
    {
        boolean fresh = true;
        if (file.lastModified() < this.minModifiedTime)
        {
            this.logger.info(String.format(messages[56], file));
            fresh = false;
        }

        return fresh;
    }

    /**
     * Starts the stored command with the stored working directory and environment, then watches
     * the child on a daemon thread. Returns false and logs the error if anything fails, including
     * failure to start.
     */
    public boolean launchProcess()
    {
        boolean success = false;
        try
        {
            ProcessBuilder builder = getProcessBuilder();
            ThreadGroup threadGroup = getThreadGroup2();
            Process child = null;
            // The builder is shared by all instances, so the lock keeps one caller's command,
            // directory and environment from mixing with another's between setup and start.
            synchronized (builder)
            {
                List command = builder.command();
                command.clear();
                if (this.commandArgs != null)
                {
                    command.addAll(Arrays.asList(this.commandArgs));
                }

                // A null directory makes the child start in this JVM's current working directory.
                builder.directory(this.baseDir != null ? new File(this.baseDir) : null);
                Map environment = builder.environment();
                // Clearing the inherited environment means the child sees only the entries in
                // properties, or an empty environment when properties is null.
                environment.clear();
                if (this.properties != null)
                {
                    environment.putAll(this.properties);
                }

                child = builder.start();
                monitorProcess(child, threadGroup);
                success = true;
            }
        }
        catch (Throwable t)
        {
            this.logger.error(messages[0] + t.toString(), t);
        }

        return success;
    }

    /**
     * The builder wraps the static commandList, so builder.command() in launchProcess returns that
     * same list for clearing and refilling. Merging the error stream into standard output leaves a
     * single stream for the monitor to read.
     */
    private static synchronized ProcessBuilder getProcessBuilder()
    {
        if (processBuilder == null)
        {
            commandList = new ArrayList();
            processBuilder = new ProcessBuilder(commandList);
            processBuilder.redirectErrorStream(true);
        }

        return processBuilder;
    }

    /**
     * The group is created on first use as a child of the calling thread's group, and later calls
     * reuse it whatever their own group is.
     */
    private static synchronized ThreadGroup getThreadGroup2()
    {
        if (processThreadGroup == null)
        {
            processThreadGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(), messages[33]);
        }

        return processThreadGroup;
    }

    /**
     * The monitor thread is a daemon, so a long-running child does not keep this JVM from exiting.
     */
    private void monitorProcess(Process process, ThreadGroup threadGroup)
    {
        Thread t = new MonitorThread(this, threadGroup, String.format(messages[23], process), process);
        t.setDaemon(true);
        t.start();
    }
}
