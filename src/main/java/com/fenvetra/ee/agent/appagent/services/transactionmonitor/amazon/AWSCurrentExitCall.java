/*
 * Describes one outgoing call made through a client object. It finds the call's endpoint and
 * service by reading fields of that client by reflection, and it reports a fixed vendor string.
 * setClient must run before getEndpoint or getService is first used, because both read the client.
 * Each lookup result is cached in a field, while a failed lookup leaves the field null so the next
 * call tries again. The endpoint and service together form the cache key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class AWSCurrentExitCall extends AGenericTypeCurrentExitCall {
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private static final String SERVICE_NAME = decodeString(decodeChars(""));
    private static final String ENDPOINT = decodeString(decodeChars(""));
    private static final String AMAZON = decodeString(decodeChars(""));
    private static final String[] debugMessages = new String[]{decodeString(decodeChars("")), decodeString(decodeChars(""))};
    private Object client;
    private String serviceName;
    private String endpoint;

    public AWSCurrentExitCall(AbstractExitPointInterceptor interceptor) {
        super(interceptor);
    }

    @Override
    public String getOldFashionedCacheKey(Object object) {
        // A value that is still null after a failed lookup shows up as the text "null" in the key,
        // because Java string concatenation renders null that way.
        return this.getEndpoint() + "" + this.getService();
    }

    public void setClient(Object client) {
        this.client = client;
    }

    public String getEndpoint() {
        if (this.endpoint == null) {
            try {
                // The field is resolved against the client's runtime class. On
                // ReflectionException2 the failure is logged only at debug level, and the method
                // returns null.
                this.endpoint = ReflectionUtil.getFieldValue(this.client.getClass(), this.client, ENDPOINT).toString();
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(debugMessages[1], e);
                }
            }
        }

        return this.endpoint;
    }

    public String getService() {
        if (this.serviceName == null) {
            try {
                // Unlike getEndpoint, this lookup passes only the client object and no explicit
                // class.
                this.serviceName = ReflectionUtil.getFieldValue(this.client, SERVICE_NAME).toString();
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(debugMessages[0], e);
                }
            }
        }

        return this.serviceName;
    }

    public String getVendor() {
        return AMAZON;
    }

    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input is first XORed with 13, and decodeString then XORs index 0 with
        // 64, so that character ends up XORed with 77 overall.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 13);
        }

        return chars;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] result = chars;

        // Each character is XORed with a key chosen by its index modulo 5; index 7 gives 7 % 5 = 2
        // and so key 1. The array is changed in place, which is harmless because decodeChars hands
        // over a fresh array from toCharArray.
        for (int i = 0; length > i; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 64;
                    break;
                }
                case 1: {
                    key = 83;
                    break;
                }
                case 2: {
                    key = 1;
                    break;
                }
                case 3: {
                    key = 31;
                    break;
                }
                default: {
                    key = 13;
                }
            }

            result[i] = (char) (result[i] ^ key);
        }

        return (new String(result)).intern();
    }
}
