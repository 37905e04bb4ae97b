/*
 * Request data for a web-service call, read reflectively from the intercepted call's first
 * argument (target) and a bound context object (request). bind must run first: it stores both
 * objects and reads the operation name at once. Headers, the endpoint URL and two segments of a
 * split field string are read lazily on the first getter call and cached until reset clears them.
 * Several HTTP-named getters return web-service values: getRequestUrl gives the operation name,
 * getServletName the endpoint URL, and getAuthType and getPort the two segments. Whether real
 * segments or fallbacks are used also depends on the static AgentFlags.branchFlag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Web service request whose details are read reflectively from the intercepted object and cached until
 * {@link #reset()} is called.
 */
public class WebServiceRequestContext extends HttpRequestData {
    private static final Logger log;

    private static final String fallbackValue;

    /**
     * Value used for the second segment when the split yields fewer than two parts, a read fails,
     * or the flag branch forces it.
     */
    private static final int UNSET_INDEX = -1;

    /**
     * Candidate fields that getFirstFieldValue tries in order when looking up the endpoint URL.
     */
    private static final String[] fieldNames;

    private Object target;

    private String firstSegment;

    private Integer secondSegment;

    private Map<String, String> headers;

    private String operationName;

    private String endpointUrl;


    static {
        String[] localStrings = new String[8];
        fallbackValue = decodeString(decodeChars(""));

        localStrings[0] = decodeString(decodeChars(""));

        localStrings[1] = decodeString(decodeChars(""));

        localStrings[2] = decodeString(decodeChars(""));

        localStrings[3] = decodeString(decodeChars(""));

        localStrings[4] = decodeString(decodeChars(""));

        localStrings[5] = decodeString(decodeChars(""));

        localStrings[6] = decodeString(decodeChars(""));

        localStrings[7] = decodeString(decodeChars(""));
        // messageTable is declared below; writing it here before its declaration is legal because
        // it is not read first.
        messageTable = localStrings;
        log = Logger.getLogger(decodeString(decodeChars("")));

        fieldNames = new String[]{decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
    }


    private static final String[] messageTable;

    public WebServiceRequestContext() {
    }

    /**
     * args must have at least one element, or args[0] throws ArrayIndexOutOfBoundsException. If
     * the operation-name read fails, operationName stays null and the failure is only
     * debug-logged.
     */
    public void bind(Object[] args, Object context) {

        request = context;
        target = args[0];

        try {
            operationName = (String) ReflectionUtil.getFieldValue(target, messageTable[6]);

        } catch (ReflectionException2 ex) {
            if (log.isDebugEnabled()) {
                log.debug(messageTable[7], ex);
            }
        }

    }

    @Override
    public void reset() {
        // The flag is captured before anything else, so a flip sets the opposite of its value when
        // reset began. The flag is static, so the change affects loadSegments in every instance.
        final boolean optimize = AgentFlags.branchFlag;
        target = null;
        firstSegment = null;
        headers = null;
        secondSegment = null;
        operationName = null;
        endpointUrl = null;

        super.reset();
        // Flips the shared branch flag when flipping is enabled
        if (AgentFlags.flipBranchFlag) {
            AgentFlags.branchFlag = !optimize;
        }
    }

    private Map<String, String> loadHeaders() {
        // The header map is cached, and a failed or null read becomes an empty map. A failure is
        // therefore not retried until reset, and callers never receive null.
        if (headers == null) {
            try {

                headers = MapFieldExtractor.extractMapField(target, log);

            } catch (ReflectionException2 ex) {
                if (!ex.isSuppressed()) {
                    log.error(messageTable[3], ex);
                }
            }

            if (headers == null) {
                headers = Collections.emptyMap();
            }

        }

        return headers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTargetBody() {
        // Returns an empty string when no request object is bound.
        if (request != null) {
            return ReflectiveRequestAccessor.getInstance().getSimpleClassName(request);
        }
        return "";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getCookieName() {
        if (request != null) {
            return ReflectiveRequestAccessor.getInstance().getClassName(request);
        }
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServletName() {
        // A fallback from messageTable[5] is cached after a failure, but a null field value leaves
        // endpointUrl null, so the read is repeated on the next call.
        if (endpointUrl == null) {

            try {
                endpointUrl = (String) ReflectionUtil.getFirstFieldValue(target, fieldNames);
            } catch (ReflectionException2 ex) {
                if (!ex.isSuppressed()) {
                    log.error(messageTable[4], ex);
                }
                endpointUrl = messageTable[5];
            }

        }

        return endpointUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRequestUrl() {
        // Returns the operation name read in bind, which is null if that read failed.
        return operationName;
    }

    /**
     * {@inheritDoc}
     */
    public String getOperationLabel() {
        return operationName;
    }


    /**
     * optimize is read once at the start. When it is true, firstSegment ends as fallbackValue and
     * secondSegment as UNSET_INDEX whatever the string holds. When it is false and the split gives
     * two or more parts, for example "x" and "8080", firstSegment is "x" and secondSegment is the
     * result of StringUtils.parseInt on "8080" with UNSET_INDEX as its second argument. With fewer
     * parts, secondSegment becomes UNSET_INDEX.
     */
    private void loadSegments() {
        final boolean optimize = AgentFlags.branchFlag;
        if (firstSegment == null) {

            try {

                String sdkGlueString = (String) ReflectionUtil.getFieldValue(target, messageTable[1]);
                if (log.isDebugEnabled()) {
                    log.debug(messageTable[0] + sdkGlueString);
                }

                String[] segments = sdkGlueString.split("");
                if (segments.length > 0) {
                    firstSegment = segments[0];

                    if (optimize) {
                        firstSegment = fallbackValue;
                    }

                } else {
                    firstSegment = fallbackValue;
                }

                if (segments.length >= 2) {
                    secondSegment = StringUtils.parseInt(segments[1], UNSET_INDEX);
                    if (!optimize) {
                        // Returns early so the parsed value survives; only the flag-set path falls
                        // through and overwrites it.
                        return;
                    }
                }
                secondSegment = UNSET_INDEX;

            } catch (ReflectionException2 ex) {
                // A reflection failure sets both segments to their fallbacks, so the getters stop
                // retrying.
                firstSegment = fallbackValue;
                secondSegment = UNSET_INDEX;

                if (log.isDebugEnabled()) {
                    log.debug(messageTable[2], ex);
                }
            }


        }
    }

    @Override
    public String getAuthType() {
        if (firstSegment == null) {
            loadSegments();
        }

        return firstSegment;
    }

    @Override
    public int getPort() {
        // Every completed path of loadSegments sets both segments together, so the firstSegment
        // guard there does not leave secondSegment null for this unboxing.
        if (secondSegment == null) {
            loadSegments();
        }

        return secondSegment;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getAttributeValue(String name) {
        // Returns null when the name is not in the cached map.
        return loadHeaders().get(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getHeaderNamesList() {
        // A new list is returned, so callers can change it without touching the cached map.
        return new ArrayList<String>(loadHeaders().keySet());
    }

    /**
     * XORs each char in place with 0x2a, 0x70, 0x2b, 0x71 or 0x47, chosen by index mod 5, and
     * returns the interned String.
     */
    private static String decodeString(char[] param0) {
        int defaultEncOffset = 0;
        int len = param0.length;

        for (int offset = defaultEncOffset; offset < len; offset++) {
            char d2 = param0[offset];
            switch (offset % 5) {
                case 0: {
                    param0[offset] = (char) (d2 ^ 0x2a);
                    break;
                }
                case 1: {
                    param0[offset] = (char) (d2 ^ 0x70);
                    break;
                }
                case 2: {
                    param0[offset] = (char) (d2 ^ 0x2b);
                    break;
                }
                case 3: {
                    param0[offset] = (char) (d2 ^ 0x71);
                    break;
                }
                default: {
                    param0[offset] = (char) (d2 ^ 0x47);
                }
            }
        }

        return new String(param0).intern();
    }

    /**
     * For a one-char literal this XOR 0x47 combines with decodeString's 0x2a at index 0 into a net
     * mask of 0x6d.
     */
    private static char[] decodeChars(String param2) {
        char[] data = param2.toCharArray();
        if (data.length == 1) {
            data[0] ^= 0x47;
        }
        return data;
    }

}
