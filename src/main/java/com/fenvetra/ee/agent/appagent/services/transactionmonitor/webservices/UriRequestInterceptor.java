/*
 * Turns the first argument of an intercepted REST client call into HttpExitCallInfo through
 * ExitPointFactory.fromUri. A URI argument is used as it is. A String argument is first rewritten
 * so java.net.URI can parse it: braces are replaced and the part after '?' or '#' is URL-encoded.
 * A missing or null argument, any other argument type, or a parse or encoding failure yields null,
 * and the call is then not turned into an exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitPointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpURLConnectionExitInterceptor;
import org.apache.log4j.Logger;

import java.net.URI;
import java.net.URLEncoder;

public class UriRequestInterceptor extends HttpURLConnectionExitInterceptor {

    private static final String name = decode(encode(""));

    private static final String description = decode(encode(""));
    /**
     * The ordinal of SpringRESTClientInterceptor in the registry enum, so the id follows the
     * enum's order.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringRESTClientInterceptor.ordinal();

    private static Logger log = Logger.getLogger(decode(encode("")));
    private static final String[] strings = {
            decode(encode("")),
            decode(encode("")),
            decode(encode(""))
    };

    @Override
    protected HttpExitCallInfo createExitCall(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // A call with no arguments or a null first argument is skipped.
        if (paramValues.length < 1 || paramValues[0] == null) {
            return null;
        }
        if (paramValues[0] instanceof String) {
            try {
                String url = (String) paramValues[0];
                // Template placeholders such as {id} contain braces, which URI rejects. Each '{'
                // is turned into '$' before the second replacement.
                if (url.indexOf('{') > -1) {
                    url = url.replace('{','$').replace("","");
                }
                // The split point is the first '?', or the first '#' when there is no '?'.
                int index = url.indexOf('?');
                if(index == -1) {
                    index = url.indexOf('#');
                }
                // Everything after the split point is encoded with the charset named by
                // strings[0], and the '?' or '#' itself is kept. For example, "/p?x=1&y=2" becomes
                // "/p?x%3D1%26y%3D2", so the whole query turns into one escaped segment.
                if(index != -1) {
                    url = url.substring(0, index + 1)+ URLEncoder.encode(url.substring(index+1),strings[0]);
                }
                URI uri = new URI(url);
                return ExitPointFactory.fromUri(uri);
            } catch (Exception e) {
                if (log.isTraceEnabled()) {
                    log.trace(strings[1], e);
                }
                return null;
            }
        } else if (paramValues[0] instanceof URI) {
            URI uri = (URI) paramValues[0];
            return ExitPointFactory.fromUri(uri);
        }
        // Reached only for argument types other than String and URI.
        if (log.isDebugEnabled()) {
            log.debug(String.format(strings[2], paramValues[0]));
        }
        return null;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Makes a mutable char array for decode. A one-character array is first XORed with 76.
     */
    private static char[] encode(String string) {
        char[] buffer = string.toCharArray();
        if (buffer.length == 1) {
            buffer[0] ^= 76;
        }
        return buffer;
    }

    /**
     * XORs each char in place with one of five keys picked by index modulo 5 (index 3 uses 85),
     * then interns the result.
     */
    private static String decode(char[] decoded) {
        for (int offset = 0, len = decoded.length; offset < len; offset++) {
            switch (offset % 5) {
                case 0:
                    decoded[offset] ^= 21;
                    break;
                case 1:
                    decoded[offset] ^= 11;
                    break;
                case 2:
                    decoded[offset] ^= 8;
                    break;
                case 3:
                    decoded[offset] ^= 85;
                    break;
                default:
                    decoded[offset] ^= 76;
            }
        }
        return new String(decoded).intern();
    }
}
