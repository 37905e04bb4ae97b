/*
 * Builds a transaction name by appending a request-derived suffix to a base name, picking the
 * source from a scheme string in a properties map. resolve parses the scheme and then does one of
 * two things. It either reads a request field directly (context path, servlet path, query string,
 * path info, URL substrings), or it delegates to resolveSegments. resolveSegments splits the
 * suffix into names and calls collectValues for each one to gather parameter, attribute, cookie,
 * header-name or header values. The MARK_AS_INTERNAL and MARK_AS_INTERNAL_REGEX branches may start
 * a servlet transaction through applyRule, set the caller's flag and return null instead of a
 * name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.UriNameTransformer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPointDetector;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.spi.StringTokenIterator;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestNameResolver {

    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    /**
     * Key in the properties map whose value SchemeParser turns into the scheme that selects a
     * branch of resolve.
     */
    public static final String SCHEME_KEY = decodeString(toXorChars(""));

    /**
     * Key whose value is the scheme's argument: a count, a comma-separated list of names, or an
     * expansion pattern, depending on the scheme.
     */
    public static final String SUFFIX_KEY = decodeString(toXorChars(""));

    /**
     * Key for the separator passed to UriNameTransformer.extractSegments in the multi-segment
     * REGEX case.
     */
    private static final String SEPARATOR_KEY = decodeString(toXorChars(""));

    private static final char SEPARATOR = ',';

    private static final String EMPTY = "";

    private static final String NO_MATCH_KEY = decodeString(toXorChars(""));

    // Sentinel list, compared by identity, signalling that the request is to be marked internal
    private static final List<String> EMPTY_RESULT = new ArrayList<String>();

    static {
        // The sentinel holds this one key, but callers detect it with == rather than by contents,
        // so a real result holding the same element is not mistaken for it.
        EMPTY_RESULT.add(NO_MATCH_KEY);
    }

    /**
     * Used by isDefaultRequest and applyRule; if null at construction it is fetched from
     * TransactionMonitorService3 on the first collectValues call.
     */
    private TransactionMonitor config;
    /**
     * Index 0 is readField's fallback, 1 and 2 wrap its warning, 3 is compared to the context
     * path, 4 prefixes the unknown-scheme warning, and 5 is searched for in the
     * MARK_AS_INTERNAL_REGEX suffix.
     */
    private static final String[] decoded = new String[]{decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};

    public RequestNameResolver(TransactionMonitor context) {
        this.config = context;
    }

    /**
     * Compute a transaction name based on the servlet name, URI, and a server-based
     * transaction naming scheme
     * @return the transaction name modified according to the scheme or null if the
     * request is to be marked internal
     */
    public String resolve(HttpRequestData request, String name, boolean isUseBackend, Map<String,String> properties,
                          Flag markedInternal) {
        // Without properties there is no scheme, so the base name comes back unchanged; an empty
        // scheme or a null request also falls through to the final return.
        if (properties == null) return name;
        String scheme = properties.get(SCHEME_KEY);
        String suffix = properties.get(SUFFIX_KEY);
        if (!StringUtils.isEmpty(scheme) && request != null) {
            URISuffixScheme uriScheme = SchemeParser.parse(scheme);
            String toAppend = null;
            switch (uriScheme) {
                // These four share resolveSegments, which reads a parameter for FULL, an attribute
                // for SEGMENT_NUMBERS, a cookie for FIRST_N_SEGMENTS and a header name for
                // LAST_N_SEGMENTS.
                case FULL: // drop through
                case SEGMENT_NUMBERS: // drop through
                case FIRST_N_SEGMENTS: // drop through
                case LAST_N_SEGMENTS:
                    toAppend = resolveSegments(request, name, properties, uriScheme, suffix);
                    break;
                case APPLICATION_NAME:
                    toAppend = request.getContextPath();
                    break;
                case MARK_AS_INTERNAL:
                    // resolveSegments returns null only after collectValues has seen a default
                    // request and already started a transaction, so the caller is flagged and gets
                    // no name.
                    toAppend = resolveSegments(request, name, properties, uriScheme, suffix);
                    if (toAppend == null) {
                        if (markedInternal != null) {
                            markedInternal.set(true);
                        }                        
                        return null;
                    }
                    break;
                case SERVLET_PATH:
                    toAppend = request.getServletPath();
                    break;
                case QUERY_STRING:
                    toAppend = request.getQueryString();
                    break;
                case SERVLET_PATH_INFO:
                    toAppend = request.getPathInfo();
                    break;
                case CHARACTER_SUBSTRING:
                    // A suffix that does not parse as an int falls back to 0 through
                    // StringUtils.parseInt.
                    int charRange = StringUtils.parseInt(suffix, 0);
                    toAppend = StringUtils.substringChars(request.getRequestUrl(), charRange);
                    break;
                case CHARACTER_SUBTRACT:
                    int charLength = StringUtils.parseInt(suffix, 0);
                    toAppend = StringUtils.subtractChars(request.getRequestUrl(), charLength);
                    break;
                case REGEX:
                    boolean multisegment = false;
                    // Any comma selects the multi-segment path: a suffix of "1,3" goes to
                    // extractSegments, while "2" goes to extractBetween with '/' as the delimiter.
                    for (char digit : suffix.toCharArray()) {
                        if (digit == (char)0x2C) { //comma
                            multisegment = true;
                            break;
                        }
                    }
                    if (multisegment) {
                        toAppend = UriNameTransformer.extractSegments(request.getRequestUrl(), suffix, properties.get(SEPARATOR_KEY));
                    } else {
                        int suffixCount = StringUtils.parseInt(suffix, 0);
                        // A count of zero, whether given or from an unparsable suffix, yields no
                        // suffix.
                        if (suffixCount == 0) {
                            toAppend = null;
                        } else {
                            toAppend = UriNameTransformer.extractBetween(request.getRequestUrl(), suffixCount, (char) 0x2F);
                        }
                    }
                    // Without backend use, the extracted part alone is returned and replaces the
                    // base name instead of being appended; it may be null.
                    if (!isUseBackend) {
                        return toAppend;
                    }
                    break;
                case MARK_AS_INTERNAL_REGEX:
                    // When the suffix contains the marker and the request is a default one, a
                    // transaction is started from these properties and null is returned.
                    if (suffix.contains(decoded[5])
                            && isDefaultRequest(request, this.config)) {
                        applyRule(properties, name);
                        if (markedInternal != null) {
                            markedInternal.set(true);
                        }
                        return null;
                    }
                    // Otherwise the suffix is a template expanded against this request by a
                    // RequestSegmentMatcher.
                    toAppend = StringUtils.expand(suffix, new RequestSegmentMatcher(request));
                    break;
                default:
                    // Unrecognized schemes are logged and leave toAppend null, so the base name is
                    // returned.
                    logger.warn(decoded[4] + scheme);
                    break;
            }
            // Example: with base name "/cart" and servlet path "/checkout" under SERVLET_PATH the
            // result is "/cart/checkout"; a null or empty suffix keeps "/cart".
            if (!StringUtils.isEmpty(toAppend)) {
                return name + EMPTY + toAppend;
            } else {
                return name;
            }
        }
        return name;
    }


    /**
     * Returns the String.valueOf form of the reflectively read field; on ReflectionException2 it
     * warns unless the exception reports itself suppressed, then returns decoded[0].
     */
    protected static String readField(Object object, String name) {
        try {
            return String.valueOf(ReflectionUtil.getFieldValue(object, name));
        } catch (ReflectionException2 re) {
            if (!re.isSuppressed()) {
                logger.warn(decoded[2] + name + decoded[1]);
            }
        }
        return decoded[0];
    }

    /**
     * Uses the whole suffix as one name if it has no comma, otherwise the tokens from
     * StringUtils.tokenize, and collects values for each name in order. It returns null as soon as
     * a name yields the sentinel, skipping later names.
     */
    private String resolveSegments(HttpRequestData request, String uri, Map<String,String> properties,
                                   URISuffixScheme scheme, String suffix) {
        List<String> schemes = new ArrayList<String>();
        List<String> segments = new ArrayList<String>();
        if (suffix.indexOf(',') == -1) {
            schemes.add(suffix);
        } else {
            StringTokenIterator i = StringUtils.tokenize(suffix, EMPTY);
            while (i.hasNext()) {
                String next = i.next();
                schemes.add(next);
            }
        }
        for (String s : schemes) {
            List<String> collection = collectValues(request, uri, properties, scheme, s);
            if (collection == EMPTY_RESULT) {
                return null;
            }                
            CollectionUtils2.addAll(segments, collection);
        }
        // Names with no value add nothing to the joined result.
        return StringUtils.join(segments, EMPTY);
    }
    
    /**
     * Returns a new list of values for one name under the scheme, or the shared EMPTY_RESULT
     * sentinel when MARK_AS_INTERNAL meets a default request.
     */
    private List<String> collectValues(HttpRequestData request, String uri, Map<String, String> properties,
                                       URISuffixScheme scheme, String s) {
        // Lazily fills the monitor so isDefaultRequest and applyRule have one even when the
        // constructor got null.
        if (this.config == null) {
            this.config = TransactionMonitorService3.getTransactionMonitor();
        }
        
        List<String> collection = new ArrayList<String>();
        switch (scheme) {
            case FULL:
                String defaultValue = request.getParameterValue(s);
                if (defaultValue != null) {
                    collection.add(defaultValue);
                }
                break;
            case SEGMENT_NUMBERS:
                if (request.getAttributeValue(s) == null) {
                    break;
                }
                collection.add(request.getAttributeValue(s));
                break;
            case FIRST_N_SEGMENTS:
                if (request.getCookieValue(s) == null) {
                    break;
                }
                collection.add(request.getCookieValue(s));
                break;
            case LAST_N_SEGMENTS:
                if (request.getHeaderName(s) == null) {
                    break;
                }
                collection.add(request.getHeaderName(s));
                break;
            case MARK_AS_INTERNAL:
                // The default-request check runs before the header lookup, so a default request
                // starts a transaction for the base name even when the header is present.
                if (isDefaultRequest(request, this.config)) {
                    applyRule(properties, uri);
                    return EMPTY_RESULT;
                }
                // Every value of a repeated header is added, so a header sent twice with "a" and
                // "b" contributes both.
                String[] originalDefault = request.getHeaderValues(s);
                if (originalDefault != null) {
                    CollectionUtils2.addAll(collection, originalDefault);
                }
                break;
        }
        return collection;
    }

    /**
     * True only when the context path equals decoded[3], the request is not flagged and the
     * monitor's default matching is disabled.
     */
    public boolean isDefaultRequest(HttpRequestData request, TransactionMonitor config) {
        return (request.getContextPath().equals(decoded[3])) &&
               !request.isFlagged() &&
               !config.isDefaultMatchEnabled();
    }

    /**
     * Wraps all naming properties in a new ServletMatchRule and starts a servlet transaction for
     * the given name with the monitor held in config.
     */
    private void applyRule(Map<String, String> properties, String servletName) {
        ServletMatchRule rule = new ServletMatchRule();
        rule.setRuleProperties(NameValuePair.convertMap(properties));
        ServletEntryPointDetector.startServletTransaction(this.config, rule, servletName, true);
    }

    /**
     * Flips bit 0x20 of the sole character when the input is exactly one char long, so 'a' becomes
     * 'A'; other lengths come back unchanged as a char array.
     */
    private static final char[] toXorChars(String string) {
        char[] out = string.toCharArray();
        if (out.length == 1) out[0] ^= 0x20;
        return out;
    }

    /**
     * XORs each character in place with a key chosen by index mod 5 (0 'N', 1 '9', 2 '\007', 3
     * '\004', 4 space) and interns the result so equal strings share one instance.
     */
    private static final String decodeString(char[] chars) {
        int j = chars.length;
        for (int i = 0; i < j; i++) {
            chars[i] ^= i % 5 == 3 ? '\004' :
                        i % 5 == 1 ? '9' :
                        i % 5 == 2 ? '\007' :
                        i % 5 == 0 ? 'N' :
                        ' ';
        }
        return new String(chars).intern();
    }

}
