/*
 * Holds the remote target object for one RMI call as a transaction record. It reads the target's
 * name and detail through CorrelationFields only when asked, and caches both along with a combined
 * key. The static initializer builds the key prefix and label constants once, when the class
 * loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import org.apache.log4j.Logger;

public class RmiCallContext extends TransactionRecord {
    /**
     * The object that CorrelationFields reads the name and detail from.
     */
    private final Object target;
    private static final String labelText;
    private String objectName;
    private String objectDetail;
    private String cacheKey;
    private static final String keyPrefix;

    public RmiCallContext(AbstractExitPointInterceptor interceptor, Object target) {
        super(interceptor);
        this.target = target;
    }

    /**
     * The key is built once as prefix, name and detail; a null name or detail is joined as the
     * text "null" and then cached.
     */
    public String buildKey(Logger logger) {
        if (this.cacheKey == null) {
            this.cacheKey = keyPrefix + this.resolveName(logger) + "" + this.resolveDetail(logger);
        }
        return this.cacheKey;
    }

    public String resolveName(Logger logger) {
        // The cache test is on null, so if CorrelationFields returns null, the next call reads the
        // target again.
        if (this.objectName != null) return this.objectName;
        this.objectName = CorrelationFields.readStringField(this.target, logger);
        return this.objectName;
    }

    public String resolveDetail(Logger logger) {
        if (this.objectDetail != null) return this.objectDetail;
        // Cached the same way as the name, so only non-null details are kept.
        this.objectDetail = CorrelationFields.readIntField(this.target, logger);
        return this.objectDetail;
    }

    // Decodes the obfuscated string constants.
    static {
        char[] chars;
        int limit;
        String decoded;
        int index;
        // Each constant's characters are XORed in place with a key that cycles by index modulo 5,
        // then the result is interned.
        char[] prefixSource = "".toCharArray();
        int prefixLength = prefixSource.length;
        chars = prefixSource;
        index = 0;
        limit = prefixLength;
        while (limit > index) {
            char[] buffer = chars;
            int position = index;
            char current = buffer[position];
            int mod = index % 5;
            // Selects the key for the current remainder, 0 to 4.
            int key = mod != 0 ? (mod != 1 ? (mod != 2 ? (mod != 3 ? 9 : 2) : 1) : 101) : 83;
            buffer[position] = (char)(current ^ (char)key);
            ++index;
        }
        decoded = new String(chars).intern();
        limit = prefixLength;
        // This value begins every key that buildKey returns.
        keyPrefix = decoded;
        char[] labelSource = "".toCharArray();
        int labelLength = labelSource.length;
        chars = labelSource;
        index = 0;
        limit = labelLength;
        while (limit > index) {
            char[] buffer = chars;
            int position = index;
            char current = buffer[position];
            int mod = index % 5;
            int key = mod != 0 ? (mod != 1 ? (mod != 2 ? (mod != 3 ? 9 : 2) : 1) : 101) : 83;
            buffer[position] = (char)(current ^ (char)key);
            ++index;
        }
        decoded = new String(chars).intern();
        limit = labelLength;
        labelText = decoded;
    }
}
