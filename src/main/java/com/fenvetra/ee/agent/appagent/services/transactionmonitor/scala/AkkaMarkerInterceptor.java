package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

/**
 * Interceptor that checks a marker value passed as the first parameter.
 *
 * Entry: takes the marker value (parameter 0) as an Integer.
 * Checks if (marker >>> 3) == AkkaMarkers.markerTag and, if so,
 * sets a ThreadLocal flag to true.
 * Exit: clears the ThreadLocal flag.
 */
public class AkkaMarkerInterceptor extends AbstractBciInterceptor {

    private static final int    interceptorId = FastInterceptorClassRegistry.Id.AkkaMarkerInterceptor.ordinal();
    private static final String interceptorName = decode(prepare(
            ""));
    private static final String interceptorDescription = decode(prepare(""));

    private static Logger log = Logger.getLogger(decode(prepare("")));

    private static final ThreadLocal<Boolean> markerActive = new MarkerFlagThreadLocal();
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String classBCIName,
                                       String methodSignature, Object[] paramVals, int methodCallReference) {
        Object markerVal = paramVals[0];
        checkMarker(markerVal);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject,
                                   String classBCIName, String methodSignature, Object[] paramVals,
                                   Throwable exception, Object returnValue,
                                   int methodCallReference) {
        clearMarker();
    }

    private void checkMarker(Object markerVal) {
        int markerInt = (Integer) markerVal;
        int markerHeader = markerInt >>> 3;
        boolean trace = log.isTraceEnabled();

        if (markerHeader == AkkaMarkers.markerTag.intValue()) {
            if (trace) {
                log.trace(decodedStrings[1] + markerHeader);
            }
            markerActive.set(Boolean.TRUE);
            if (!AgentFlags.controlFlag) return;
        }

        // Marker absent: the flag is not set
        if (trace) {
            log.trace(decodedStrings[0] + markerHeader);
        }
    }

    /**
     * Clear the marker flag at method exit.
     */
    private void clearMarker() {
        markerActive.set(Boolean.FALSE);
    }

    /**
     * Read the marker flag for the current thread.
     */
    static boolean isMarkerActive() {
        return markerActive.get();
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }


    // ---------------------------------------------------------------------------
    // XOR encoded string constants
    // ---------------------------------------------------------------------------
    private static final String[] decodedStrings = new String[] {
            decode(prepare("")),
            decode(prepare("")),
    };

    // First step of decoding a string constant: single characters get an extra XOR
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    // Second step of decoding a string constant: XOR with a repeating five-value key
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
