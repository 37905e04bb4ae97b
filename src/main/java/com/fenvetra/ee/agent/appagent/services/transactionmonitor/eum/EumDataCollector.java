/*
 * Collects per-request EUM data using two helpers: ReflectiveRequestAccessor reads and writes
 * request attributes and cookies, and RequestInfoBridge adds name pairs and RequestDetail entries
 * to a data object. recordEntryPoint stores the injected script and a lazily evaluated metadata
 * value on the request. collect numbers each name with a running sequence and, for captured
 * requests, accumulates names per uid in a buffer that flushBuffer turns into a RequestDetail.
 * applyMatchingEntries copies pattern-matching cookies. The sequence, sent flag and buffers are
 * per-instance state that reset returns to its initial values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetail;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoBridge;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class EumDataCollector {
    private final EumConfigManager settings;
    private final ReflectiveRequestAccessor requestStore;
    private final RequestInfoBridge requestSender;
    private final TransactionMonitor context;
    /**
     * Suffix for the next name-pair key; it grows by one on each addAttribute call until reset.
     */
    int sequence = 0;
    private boolean dataSent;
    /**
     * Text buffers keyed by uid; the first append into an empty buffer also writes a header line
     * (see appendToBuffer).
     */
    Map<String, StringBuilder> buffers = new HashMap<>();

    public EumDataCollector(EumConfigManager settings, ReflectiveRequestAccessor requestStore, RequestInfoBridge requestSender, TransactionMonitor context) {
        this.settings = settings;
        this.requestStore = requestStore;
        this.requestSender = requestSender;
        this.context = context;
    }

    /**
     * Nothing is stored for a null request or when the framework filter rejects this entry point
     * type. The script attribute is written only while dataSent is false, but the lazy value is
     * written on every qualifying call.
     */
    public void recordEntryPoint(TransactionEntryPointType framework, Object requestObject, String entryPoint) {
        if (requestObject != null && this.settings.getFrameworkFilter().isEntryPointEnabled(framework)) {
            if (!this.dataSent) {
                this.requestStore.setAttribute(requestObject, strings[3], this.settings.getInjectedScript());
            }

            // EumLazyValue defers building the metadata string until the attribute is converted to
            // text, so it reflects the thread's builder at that moment.
            EumLazyValue lazyValue = new EumLazyValue(entryPoint, this.context);
            this.requestStore.setAttribute(requestObject, strings[2], lazyValue);
        }
    }

    /**
     * Checks run in order: monitoring off returns false, and AJAX handling off returns true for
     * every request. Otherwise the request value read below must contain one of the configured
     * framework names as a substring. For example, frameworks [a, b] with the value xb match on b
     * and return true. A missing or empty value returns false after the debug log.
     */
    boolean shouldCapture(Object request) {
        if (!this.settings.isMonitoringEnabled()) {
            return false;
        }
        else if (!this.settings.isAjaxEnabled()) {
            return true;
        }
        else {
            String requestHeader = this.requestStore.getAttribute(request, strings[5]);
            List frameworks = this.settings.getFrameworks();
            if (StringUtils.isNotEmpty(requestHeader)) {
                Iterator iterator = frameworks.iterator();

                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    String fw = (String) iterator.next();
                    if (requestHeader.contains(fw)) {
                        return true;
                    }
                }
            }

            if (log.isDebugEnabled()) {
                log.debug(String.format(strings[4], CollectionUtils2.toDisplayString((Object) CollectionUtils2.toArray(frameworks, new String[frameworks.size()])), requestHeader));
            }

            return false;
        }
    }

    /**
     * Does nothing unless both notification and dataObject are non-null. With enable set, the name
     * is always added as a pair but never buffered. Without it, the pair is added only when cloud
     * collection is on, and buffering depends on shouldCapture.
     */
    public void collect(String name, Object notification, Object dataObject, boolean enable, boolean immediate, String uid) {
        if (notification != null && dataObject != null) {
            if (this.isCollecting() || enable) {
                this.addAttribute(name, dataObject);
            }

            if (!enable && this.shouldCapture(notification)) {
                this.appendToBuffer(notification, name, uid);
                // Runs right after appendToBuffer, which guarantees that the uid has a non-empty
                // buffer for flushBuffer to read.
                this.flushBuffer(dataObject, immediate, uid);
            }

        }
    }

    boolean isCollecting() {
        return this.settings.isCloudEnabled();
    }

    void addAttribute(String name, Object dataObject) {
        // Each key is the prefix plus the current sequence number; for example, the third call
        // after reset uses 2.
        this.requestSender.addNamePair(dataObject, strings[6] + this.sequence, name);
        ++this.sequence;
    }

    void appendToBuffer(Object notification, String name, String uid) {
        if (!this.buffers.containsKey(uid)) {
            this.buffers.put(uid, new StringBuilder());
        }

        StringBuilder buffer = this.buffers.get(uid);
        // The header, including the length of a request value (or no digits when that value is
        // null), is written once per uid, while its buffer is still empty.
        if (buffer.length() == 0) {
            String version = this.requestStore.getAttribute(notification, strings[1]);
            String versionString = this.describeLength(version);
            buffer.append(strings[0] + versionString + "");
        }

        buffer.append(name + "");
    }

    /**
     * The buffer is not cleared here, so each flush for a uid sends everything appended since the
     * last reset, passed to StringUtils.truncate with one less than its length. Position 30 and
     * the immediate flag are set on the detail before it is added to dataObject.
     */
    void flushBuffer(Object dataObject, boolean immediate, String uid) {
        StringBuilder buffer = this.buffers.get(uid);
        String value = StringUtils.truncate(buffer, buffer.length() - 1);
        RequestDetail requestDetail = new RequestDetail(uid, value);
        requestDetail.setPosition(30);
        requestDetail.setFlag(immediate);
        requestDetail.setExtra("");
        this.requestSender.addRequestInfo(dataObject, requestDetail);
    }

    /**
     * A five-character string gives 5; null gives an empty string.
     */
    private String describeLength(String s) {
        return s != null ? Integer.toString(s.length()) : "";
    }

    /**
     * Cookie names are tested with matches(), so the whole name must fit the pattern, not just
     * part of it. Each matching cookie has its extra field cleared and its flag set to shouldHide,
     * and is then passed to addRequestInfoAtStart.
     */
    public void applyMatchingEntries(Object request, Object destinationObject, Matcher blacklistMatcher, boolean shouldHide) {
        boolean routingMissing = false;
        Iterator cookiesIterator = this.requestStore.getCookies(request).iterator();

        while (cookiesIterator.hasNext()) {
            RequestDetail cookie = (RequestDetail) cookiesIterator.next();
            // A null cookie, or one without a name, is skipped but remembered, so one message is
            // logged after the loop however many such cookies were found.
            if (cookie == null || cookie.getName() == null) {
                routingMissing = true;
                continue;
            }

            if (blacklistMatcher.reset(cookie.getName()).matches()) {
                cookie.setExtra("");
                cookie.setFlag(shouldHide);
                this.requestSender.addRequestInfoAtStart(destinationObject, cookie);
            }
        }

        if (routingMissing) {
            String msg = strings[7];
            // warnedMissingRoute is static, so the warning level is used only once for the whole
            // class. Every later occurrence, in any instance, is logged at debug.
            if (warnedMissingRoute) {
                log.debug(msg);
            }
            else {
                log.warn(msg);
                warnedMissingRoute = true;
            }
        }

    }

    /**
     * Restarts name numbering at 0, clears the sent flag and drops every uid buffer.
     */
    public void reset() {
        this.sequence = 0;
        this.dataSent = false;
        this.buffers.clear();
    }

    static Logger getLogger() {
        return log;
    }

    private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
    private static boolean warnedMissingRoute = false;
    private static final String[] strings = { decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")) };

    private static char[] toXorChars(String str) {

        char[] ca = str.toCharArray();
        // Only one-character input is changed, by XORing it with 0x22.
        if (ca.length == 1) {

            ca[0] ^= 0x22;

        }

        return ca;

    }

    /**
     * Uses the same position-keyed XOR as the interceptor's decoder, but with keys 106, 8, 20, 28
     * and 34 for index modulo 5 of 0 through 4. The result is interned.
     */
    private static String decodeString(char[] ca) {

        for (int i = 0, n = ca.length; i < n; ++i) {

            switch (i % 5) {

                case 0:
                    ca[i] ^= 106;

                    break;
                case 1:
                    ca[i] ^= 8;

                    break;
                case 2:
                    ca[i] ^= 20;

                    break;
                case 3:
                    ca[i] ^= 28;

                    break;
                default:
                    ca[i] ^= 34;

            }

        }

        return new String(ca).intern();

    }
}
