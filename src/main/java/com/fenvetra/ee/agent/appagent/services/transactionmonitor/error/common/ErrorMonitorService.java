/*
 * Collects errors from monitored transactions and keeps the rules that decide what counts as an
 * error. The constructor builds three pieces: a logger-matcher registry, an HttpStatusCounter that
 * reports back through this object, and an ErrorQueueService. It then registers this object for
 * four configuration properties. ErrorRecords reach the queue service through record and
 * onTransactionEnd. applyConfiguration pushes an ErrorConfiguration into the ignore rules, the
 * HTTP error code detectors and the redirect page rules. It skips all of that when the
 * configuration's string form equals the last one applied. servicePropertyChanged adjusts frame
 * and error limits at runtime. The array fields are volatile and are replaced whole rather than
 * edited, so a reader sees either the old array or the new one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiagnosticSink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorGroup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.RedirectPageRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.CustomLoggerConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerIgnoreList;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusCounter;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BatchCountHolder;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorRedirectPage;
import com.fenvetra.ee.controller.api.dto.HttpErrorReturnCode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;

public class ErrorMonitorService implements DiagnosticSink, ServicePropertyListener, ErrorMonitor {
    static Logger logger;
    public static final String CONFIG_PROPERTY_EXCEPTIONS;
    public static final String CONFIG_PROPERTY_HTTP_CODES;
    private final CustomLoggerConfigurator loggerRegistry;
    private final ErrorQueueService exceptionFilter;
    private final HttpStatusCounter errorReporter;
    private final StackTraceFormatter errorCatalog;
    /**
     * Replaced as a whole by applyHttpErrorCodes and starts as an empty array.
     * updateErrorDetectionFlag derives hasHttpErrorCodes from whatever array is current.
     */
    private volatile HttpErrorDetector[] httpErrorCodes;
    private volatile RedirectPageRule[] redirectPages;
    /**
     * Stays true until an ErrorConfiguration is applied; after that it follows each applied
     * configuration.
     */
    private volatile boolean markTransactionAsError = true;
    private volatile boolean hasHttpErrorCodes;
    /**
     * Starts at 50 and changes only through the property named by CONFIG_STRINGS[2].
     */
    private volatile int maxErrorsPerTransaction = 50;
    /**
     * Null until the first apply. Because equals(null) is false, the first non-null configuration
     * is always applied in full.
     */
    private volatile String lastConfigString;
    /**
     * Index 8 is the namespace of every listener registration below. Indices 2 and 5 are property
     * names handled in servicePropertyChanged. The remaining entries are log message parts.
     */
    private static final String[] CONFIG_STRINGS;

    public ErrorMonitorService(InstrumentationContext ctx, IConfigManager configManager, CommonServices commonServices, TransactionMonitor context, EnvironmentInfo envInfo) {
        // Created before the queue service because ErrorQueueService takes this counter as a
        // constructor argument.
        this.errorReporter = new HttpStatusCounter(this, context);
        this.loggerRegistry = new CustomLoggerConfigurator(ctx, configManager);
        this.loggerRegistry.registerErrorMatchers();
        // Both rule arrays start empty, so their getters never return null before a configuration
        // arrives.
        this.httpErrorCodes = new HttpErrorDetector[0];
        this.redirectPages = new RedirectPageRule[0];
        this.errorCatalog = StackTraceFormatter.getInstance();
        this.exceptionFilter = new ErrorQueueService(configManager, commonServices, envInfo, context, this.errorReporter);
        // All four registrations share one namespace and route every change to
        // servicePropertyChanged.
        configManager.registerConfigPropertyChangeListener(CONFIG_STRINGS[8], CONFIG_PROPERTY_EXCEPTIONS, this);
        configManager.registerConfigPropertyChangeListener(CONFIG_STRINGS[8], CONFIG_PROPERTY_HTTP_CODES, this);
        configManager.registerConfigPropertyChangeListener(CONFIG_STRINGS[8], CONFIG_STRINGS[5], this);
        configManager.registerConfigPropertyChangeListener(CONFIG_STRINGS[8], CONFIG_STRINGS[2], this);
        // No detectors exist yet, so the flag here comes only from
        // HttpErrorDetector.isDefaultActive.
        this.updateErrorDetectionFlag();
    }

    /**
     * LoggerIgnoreList is set through a static call, so the ignored logger names are shared by
     * every instance.
     */
    private static void applyIgnoreLoggerNames(String[] registeredErrorMessages) {
        LoggerIgnoreList.setIgnoredLoggerNames(registeredErrorMessages);
    }

    public void start() {
        this.exceptionFilter.reset();
    }

    public void stop() {
    }

    public void record(ErrorRecord txContext) {
        // Null records are dropped here. onTransactionEnd has no such check and passes its
        // argument straight to process.
        if (txContext == null) {
            return;
        }
        this.exceptionFilter.submit(txContext);
    }

    @Override
    public void onTransactionEnd(ErrorRecord txContext) {
        this.exceptionFilter.process(txContext);
    }

    public HttpStatusCounter getHttpErrorReporter() {
        return this.errorReporter;
    }

    public HttpErrorDetector[] getHttpErrorCodes() {
        return this.httpErrorCodes;
    }

    public RedirectPageRule[] getRedirectPages() {
        return this.redirectPages;
    }

    /**
     * Steps run in a fixed order: ignore rules, then HTTP codes, then redirect pages.
     * lastConfigString is set only after all three finish, so if one of them throws, the same
     * configuration is tried again on the next call.
     */
    public void applyConfiguration(ErrorConfiguration errorConfig) {
        if (errorConfig == null) {
            return;
        }
        String configStr = errorConfig.toString();
        if (!configStr.equals(this.lastConfigString)) {
            this.applyIgnoreRules(errorConfig);
            this.applyHttpErrorCodes(errorConfig);
            this.applyRedirectPages(errorConfig);
            this.lastConfigString = configStr;
        }
    }

    /**
     * Builds rules only from entries that are not disabled, while null or empty input resets the
     * field to an empty array. For example, three entries with the second disabled yield two
     * rules.
     */
    private void applyRedirectPages(ErrorConfiguration errorConfig) {
        ErrorRedirectPage[] redirectPages = errorConfig.getErrorRedirectPages();
        if (redirectPages == null || redirectPages.length == 0) {
            this.redirectPages = new RedirectPageRule[0];
            return;
        }
        ArrayList<RedirectPageRule> pages = new ArrayList<RedirectPageRule>();
        ErrorRedirectPage[] pageConfigs = redirectPages;
        int count = pageConfigs.length;
        int index = 0;
        while (index < count) {
            ErrorRedirectPage rp = pageConfigs[index];
            if (!rp.isDisable()) {
                pages.add(new RedirectPageRule(rp.getName(), rp.getMatch()));
            }
            if (AgentFlags.controlFlag) break;
            ++index;
        }
        if (pages.size() > 0) {
            logger.info(CONFIG_STRINGS[9] + pages);
        }
        // The field is assigned only once the list is complete, so readers never see a partly
        // built array.
        this.redirectPages = CollectionUtils2.toArray(pages, new RedirectPageRule[pages.size()]);
    }

    /**
     * Builds a detector for every configured entry and widens one overall status range. The range
     * starts from the default detector's range when that is enabled and grows only from enabled
     * entries. For example, with the default off and enabled entries 400–404 and 500–599, the
     * bounds become 400 and 599.
     */
    private void applyHttpErrorCodes(ErrorConfiguration errorConfig) {
        HttpErrorReturnCode[] httpCodes = errorConfig.getHttpErrorReturnCodes();
        TransactionMonitor defaultTemplate = TransactionMonitorService3.getTransactionMonitor();
        // Both bounds stay null when the default is off and no enabled entry exists, and setBounds
        // then receives nulls.
        BatchCountHolder lowerBound = null;
        BatchCountHolder upperBound = null;
        if (defaultTemplate.isDefaultHttpErrorCodesEnabled()) {
            lowerBound = new BatchCountHolder(HttpErrorDetector.getDefault().getLowerBound());
            upperBound = new BatchCountHolder(HttpErrorDetector.getDefault().getUpperBound());
        }
        ArrayList<HttpErrorDetector> codes = new ArrayList<HttpErrorDetector>();
        if (httpCodes != null) {
            HttpErrorReturnCode[] codeConfigs = httpCodes;
            int count = codeConfigs.length;
            int index = 0;
            while (index < count) {
                HttpErrorReturnCode hex = codeConfigs[index];
                if (!hex.isDisable()) {
                    // Bounds only move outward: a smaller lower bound or a larger upper bound
                    // replaces the current one.
                    if (lowerBound == null || hex.getLowerBound() < lowerBound.getValue()) {
                        lowerBound = new BatchCountHolder(hex.getLowerBound());
                    }
                    if (upperBound == null || hex.getUpperBound() > upperBound.getValue()) {
                        upperBound = new BatchCountHolder(hex.getUpperBound());
                    }
                }
                // Disabled entries still become detectors, carrying their disabled flag, but they
                // never affect the bounds.
                codes.add(new HttpErrorDetector(hex.getName(), hex.getLowerBound(), hex.getUpperBound(), hex.isDisable()));
                if (!AgentFlags.controlFlag) {
                    ++index;
                    continue;
                }
                break;
            }
        }
        // The array must be assigned before updateErrorDetectionFlag, because that method reads
        // this field.
        this.httpErrorCodes = CollectionUtils2.toArray(codes, new HttpErrorDetector[codes.size()]);
        this.errorReporter.setBounds(lowerBound, upperBound);
        this.updateErrorDetectionFlag();
        if (codes.size() > 0) {
            logger.info(CONFIG_STRINGS[0] + codes);
        }
    }

    /**
     * Applies exception ignore lists, stack depth limits, custom logger definitions, ignored
     * logger names and the mark-as-error flag, logging each value as it is set.
     */
    private void applyIgnoreRules(ErrorConfiguration errorConfig) {
        String[] ignoredExceptions = errorConfig.getIgnoreExceptions();
        String value = CollectionUtils2.toDisplayString(ignoredExceptions);
        logger.info(CONFIG_STRINGS[12] + value);
        StringMatch[] ignoredMessages = errorConfig.getIgnoreExceptionMsgPatterns();
        value = CollectionUtils2.toDisplayString(ignoredMessages);
        logger.info(CONFIG_STRINGS[11] + value);
        this.exceptionFilter.addStringMatches(ignoredExceptions, ignoredMessages);
        int maxFramesInRootCause = errorConfig.getMaxFramesInRootCause();
        // RootCauseConfig.setMaxFrames is a static call, so this limit applies process-wide and
        // not per instance.
        RootCauseConfig.setMaxFrames(maxFramesInRootCause);
        logger.info(CONFIG_STRINGS[14] + maxFramesInRootCause);
        int stackTraceLimit = errorConfig.getStackTraceLineLimit();
        this.errorCatalog.setMaxFrames(stackTraceLimit);
        logger.info(CONFIG_STRINGS[15] + stackTraceLimit);
        this.loggerRegistry.addLoggerDefinitions(errorConfig.getCustomerLoggerDefinitions());
        String[] ignoredLogNames = errorConfig.getIgnoreLoggerNames();
        String ignoredNames = CollectionUtils2.toDisplayString(ignoredLogNames);
        logger.info(CONFIG_STRINGS[10] + ignoredNames);
        ErrorMonitorService.applyIgnoreLoggerNames(ignoredLogNames);
        ErrorLoggingConfigurator.apply(errorConfig);
        // Logger message ignore patterns are pushed only when capture is on. Otherwise the queue
        // service keeps whatever patterns it held before.
        if (errorConfig.isCaptureLoggerErrorAndFatalMessages()) {
            String ignoredLogMsgs = CollectionUtils2.toDisplayString(errorConfig.getIgnoreLoggerMsgPatterns());
            logger.info(CONFIG_STRINGS[13] + ignoredLogMsgs);
            this.exceptionFilter.setStringMatches(errorConfig.getIgnoreLoggerMsgPatterns());
        }
        this.markTransactionAsError = errorConfig.isMarkTransactionAsErrorOnErrorMessageLog();
    }

    public ErrorQueueService getExceptionFilter() {
        return this.exceptionFilter;
    }

    @Override
    public void servicePropertyChanged(String namespace, String name, String value) {
        // Each recognised name handles its value and returns. A name that matches none of the four
        // falls through to the warning at the end.
        logger.info(CONFIG_STRINGS[7] + name + CONFIG_STRINGS[3] + value + "");
        if (name.equals(CONFIG_PROPERTY_EXCEPTIONS)) {
            // The current frame limit is passed as the fallback value for parsing.
            int newValue = StringUtils.parseInt(value, this.errorCatalog.getMaxFrames());
            this.errorCatalog.setMaxFrames(newValue);
            if (!AgentFlags.controlFlag) return;
        }
        if (name.equals(CONFIG_PROPERTY_HTTP_CODES)) {
            // A null or empty value leaves the configured limit untouched.
            if (value == null || value.length() <= 0) return;
            int batchThreshold = StringUtils.parseInt(value, HttpErrorDetector.getConfiguredLimit());
            HttpErrorDetector.setConfiguredLimit(batchThreshold);
            if (!AgentFlags.controlFlag) return;
        }
        if (name.equals(CONFIG_STRINGS[2])) {
            // The current maximum is the parse fallback, so a value that does not parse keeps 50
            // or whatever was last set.
            int threshold = StringUtils.parseInt(value, this.maxErrorsPerTransaction);
            this.maxErrorsPerTransaction = threshold;
            if (!AgentFlags.controlFlag) return;
        }
        if (name.equals(CONFIG_STRINGS[5])) {
            if (StringUtils.isEmpty(value)) return;
            // 500 is the parse fallback. Zero or a negative result logs a warning and keeps the
            // previous registration limit.
            int defaultThreshold = StringUtils.parseInt(value, 500);
            if (defaultThreshold <= 0) {
                logger.warn(CONFIG_STRINGS[4]);
                return;
            }
            ErrorCollector.setRegistrationLimit(defaultThreshold);
            if (!AgentFlags.controlFlag) return;
        }
        logger.warn(CONFIG_STRINGS[1] + name + CONFIG_STRINGS[6]);
    }

    public boolean isMarkTransactionAsError() {
        return this.markTransactionAsError;
    }

    public int getMaxErrorsPerTransaction() {
        return this.maxErrorsPerTransaction;
    }

    public boolean isErrorDetectionEnabled() {
        return this.hasHttpErrorCodes;
    }

    /**
     * True as soon as any configured detector is active; otherwise the default detector decides.
     * For example, if every configured entry is disabled, the result equals
     * HttpErrorDetector.isDefaultActive.
     */
    private void updateErrorDetectionFlag() {
        boolean b = false;
        if (this.httpErrorCodes != null) {
            HttpErrorDetector[] detectors = this.httpErrorCodes;
            int count = detectors.length;
            int index = 0;
            do {
                if (index >= count) break;
                if (detectors[index].isActive()) {
                    b = true;
                    if (!AgentFlags.controlFlag) break;
                }
                ++index;
            } while (!AgentFlags.controlFlag);
        }
        if (!b) {
            b = HttpErrorDetector.isDefaultActive();
        }
        this.hasHttpErrorCodes = b;
    }

    public HttpErrorGroup getErrorClassification(int errorId) {
        // Looks up the grouping by the given id in the queue service.
        return this.exceptionFilter.getStats(errorId);
    }

    public CustomLoggerConfigurator getLoggerRegistry() {
        return this.loggerRegistry;
    }

    /**
     * Only single-character input gets an extra XOR here; longer strings pass through unchanged to
     * xorDecode.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x49;
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a five-byte rolling XOR key.
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static {
        // Every constant, including the logger, is assigned in this block before any instance can
        // be created.
        String[] strings = new String[16];
        CONFIG_PROPERTY_HTTP_CODES = xorDecode(toXorChars(""));
        CONFIG_PROPERTY_EXCEPTIONS = xorDecode(toXorChars(""));
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        strings[7] = xorDecode(toXorChars(""));
        strings[8] = xorDecode(toXorChars(""));
        strings[9] = xorDecode(toXorChars(""));
        strings[10] = xorDecode(toXorChars(""));
        strings[11] = xorDecode(toXorChars(""));
        strings[12] = xorDecode(toXorChars(""));
        strings[13] = xorDecode(toXorChars(""));
        strings[14] = xorDecode(toXorChars(""));
        strings[15] = xorDecode(toXorChars(""));
        CONFIG_STRINGS = strings;
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }
}
