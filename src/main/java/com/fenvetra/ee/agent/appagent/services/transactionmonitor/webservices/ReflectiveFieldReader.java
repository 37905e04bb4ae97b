/*
 * Reads call details from a target object by following chains of named fields with ReflectionUtil,
 * as a ReflectiveNameSource. The operation and endpoint getters both walk target, then the first
 * field, then the value field, and turn the result into a string; the endpoint getter also appends
 * a suffix. The SOAP action getter walks a three-field chain and casts the last value to String.
 * Each getter catches ReflectionException2, logs it at warn level unless the exception reports
 * itself suppressed, and returns an empty string. The remaining interface methods throw
 * UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * An implementation of {@link ReflectiveNameSource} that resolves names by
 * reflectively reading target fields.
 */

public class ReflectiveFieldReader implements ReflectiveNameSource {


    public static final String firstFieldName = decodeString(decodeChars(""));
    public static final String secondFieldName = decodeString(decodeChars(""));
    
    public static final String valueFieldName = decodeString(decodeChars(""));

    public static final String label = decodeString(decodeChars(""));

    public static final String thirdFieldName = decodeString(decodeChars(""));
    
    /** Suffix appended to the resolved name. */
    public static final String valueSuffix = decodeString(decodeChars(""));

    /**
     * Log message prefixes by getter: index 0 for the endpoint URL, 1 for the operation and 2 for
     * the SOAP action.
     */
    private static final String[] strings = new String[] {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
    };

    /**
     * Object every field chain starts from; it is set only by the constructor and is not checked
     * for null here.
     */
    private Object target;

    private static final Logger logger = 
        Logger.getLogger(decodeString(decodeChars("")));
  
    public ReflectiveFieldReader(Object target) {
        this.target = target;
    }

    public String getOperation() {
        try {
            Object firstFieldValue = ReflectionUtil.getFieldValue(target, firstFieldName);
            // The value field is read from the first field's value, so a failure at either hop
            // lands in the same catch block.
            Object value = ReflectionUtil.getFieldValue(firstFieldValue, valueFieldName);
            return StringUtils.toStringValue(value);
        } catch (ReflectionException2 ex) {
            // suppress expected exceptions
            if (!ex.isSuppressed()) {
                logger.warn(strings[1] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    /**
     * Returns the resolved name of the value read through the first field,
     * followed by the suffix.
     *
     * @return the name with its suffix, or an empty string on failure.
     */
    public String getEndpointUrl() {
        try {
            Object firstFieldValue = ReflectionUtil.getFieldValue(target, firstFieldName);
            Object value = ReflectionUtil.getFieldValue(firstFieldValue, valueFieldName);
            // The suffix is appended only on success; on failure the caller gets an empty string
            // with no suffix.
            return StringUtils.toStringValue(value) + valueSuffix;
        } catch (ReflectionException2 ex) {
            // suppress expected exceptions
            if (!ex.isSuppressed()) {
                logger.warn(strings[0], ex);
            }
            return "";
        }
    }

    public String getSoapAction() {
        try {
            Object firstFieldValue = ReflectionUtil.getFieldValue(target, secondFieldName);
            Object secondFieldValue = ReflectionUtil.getFieldValue(firstFieldValue, thirdFieldName);
            // A non-String value in the final field throws ClassCastException, which is not a
            // ReflectionException2 and so passes to the caller.
            return (String)ReflectionUtil.getFieldValue(secondFieldValue, valueFieldName);
        } catch (ReflectionException2 ex) {
            // suppress expected exceptions
            if (!ex.isSuppressed()) {
                logger.warn(strings[2] + ex.getMessage(), ex);
            }
            return "";
        }
    }

  
  /**
   * Only the operation, endpoint URL and SOAP action are supported; these three getters always
   * throw.
   */
  @Override
  public String getWsdlLocation() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public String getOperationNamespace() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public String getPayload() {
    throw new UnsupportedOperationException();
  }


    /**
     * Returns the string's characters, and when there is exactly one character it is first XORed
     * with 0xb before decodeString applies the cycling key.
     */
    private static char[] decodeChars(String data) {
        char[] temp = data.toCharArray();
        if (temp.length == 1) {
            temp[0] = (char) (temp[0] ^ 0xb);
        }
        return temp;
    }

    /**
     * XORs each char in place with keyAt(i % 5), so the key repeats every five positions; for
     * example, index 7 uses keyAt(2) = 69. The result is interned so that equal constants share
     * one instance.
     */
    private static String decodeString(char[] data) {
        for (int i = 0, l = data.length; i < l; i ++) {
            data[i] = (char) (data[i] ^ keyAt(i % 5));
        }
        return new String(data).intern();
    }

    /**
     * Keys for positions 0 to 3; every other value, which from decodeString can only be 4, gets
     * 11.
     */
    private static int keyAt(int position) {
        switch (position) {
            case 0:
                return 102;
            case 1:
                return 35;
            case 2:
                return 69;
            case 3:
                return 102;
            default:
                return 11;
        }
    }
}
