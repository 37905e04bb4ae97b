/*
 * Identifies a custom exit call by a value that ExitCallResolver extracts from the method's
 * execution environment. buildExitCall2 resolves that value, keeps the resolution in an instance
 * field and hands the value to the inherited buildExitCallInfo. The identifying properties hold
 * the value under RESULT_KEY, and the display name is a fixed prefix followed by it. The exit
 * point type is always CUSTOM.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link AbstractExitCall} implementation that uses the resolved value as its identifying property.
 *
 */
public class CustomExitCall2 extends AbstractExitCall {
    private static final Logger logger;

    public static final String RESULT_KEY;

    /**
     * Set only by buildExitCall2 and read by buildIdentifyingProperties, so it stays null until a
     * resolve returns non-null.
     */
    private ExitCallResolution resolution;

    private static final String[] STRINGS;

    static {
        String[] strings = new String[3];
        RESULT_KEY = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        STRINGS = strings;
        logger = Logger.getLogger(decode(toChars("")));
    }

    public CustomExitCall2(MethodExecutionEnvironment environment) {
        super(environment);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public ExitCallIdentity buildExitCall2() {
        ExitCallIdentity result = null;

        try {
            // A null resolution leaves the result null. Any exception from resolving or building
            // is logged as a warning and also yields null, so it never reaches the caller.
            ExitCallResolution resolved = ExitCallResolver.resolve(environment);

            if (resolved != null) {
                // Stored before buildExitCallInfo runs, so the property hook reached during
                // processing reads the value from this call.
                resolution = resolved;
                result = buildExitCallInfo(resolved.getValue());
            }
        } catch (Exception e) {
            logger.warn(STRINGS[2], e);
        }

        return result;
    }


    @Override
    public String getRuntimeValue(ExitCallProperty exitCallProperty, TransactionRecord record, Object invokedObject) {
        if (logger.isTraceEnabled()) {
            logger.trace(STRINGS[1]);
        }

        return null;
    }

    @Override
    protected Map<String, String> buildIdentifyingProperties(TransactionRecord record) throws Exception {
        Map<String, String> identifyingProperties = new HashMap<String, String>();
        // With no stored resolution this throws a NullPointerException, which the throws clause
        // lets propagate.
        identifyingProperties.put(RESULT_KEY, resolution.getValue());

        return identifyingProperties;
    }

    @Override
    protected String buildDisplayName(Map<String, String> identifyingProperties,
                                      Map<String, String> nonIdentifyingProperties) {
        // For a resolved value v the name is STRINGS[0] followed by v. A missing RESULT_KEY entry
        // appends the text null through string concatenation.
        return STRINGS[0] + identifyingProperties.get(RESULT_KEY);
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x70;
        }
        return chars;
    }

    // Decodes an encoded string constant.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
