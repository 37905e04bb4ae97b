package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.agent.util.ResultWrapper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class SoapIncomingInterceptor extends PojoEntryPoint
{

    private static final int interceptorId;

    static {
        interceptorId = FastInterceptorClassRegistry.Id.SOAPIncomingInterceptor.ordinal();
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    private static final String stringTable[] = {
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars("")) };

    public String getName() {
        return name;
    }

    private static final String name = decode(xorChars(""));

    public String getDescription()
    {
        return description;
    }

    private static final String description = decode(xorChars(""));

    // First step of decoding an obfuscated string constant.
    private static char[] xorChars(final String value) {
        final char[] chars = value.toCharArray();
        if (chars.length == 1) chars[0] ^= 40L;
        return chars;
    }

    // Applies the repeating five-key XOR and interns the result.
    private static String decode(final char[] result) {
        final int n = result.length;
        for (int i = 0; i < n; ++i) {
            final char[] array = result;
            final int n2 = i;
            final char c = array[n2];
            final int n3 = i % 5;
            char c2 = '\0';
            switch (n3) {
                case 0: {
                    c2 = '\u007f';
                    break;
                }
                case 1: {
                    c2 = '\u0007';
                    break;
                }
                case 2: {
                    c2 = '\u001e';
                    break;
                }
                case 3: {
                    c2 = '=';
                    break;
                }
                default: {
                    c2 = '(';
                    break;
                }
            }
            final char c3 = c2;
            array[n2] = (char)(c ^ c3);
        }
        return new String(result).intern();
    }

    @Override
    public Object onMethodBeginTracked(final Object invokedObject, final String callerClassName, final String invokedMethodName, final Object[] invokedMethodArguments, final int interceptorExecutionData)  {

        final MethodInvocationDataGathererConfig mIDGC = ConfigResolver.resolve(interceptorExecutionData);
        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[0]);
            logger.debug(stringTable[5] + mIDGC);
        }
        if (mIDGC == null) return null;
        final Object o = TransactionDataExtractor.extractValue(invokedObject, callerClassName, invokedMethodName, invokedMethodArguments, null, mIDGC);
        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[6] + o);
        }
        if (o == null) return null;
        try {
            final String fr = SoapHeaderHelper.getHeaderValue(o, stringTable[4]);
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[3] + fr + "");
            }
            if (StringUtils.isEmpty(fr)) return null;
            final boolean fR = TransactionDefinitionSet.processIncomingHeader(fr);
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[1]);
            }
            return ResultWrapper.wrap(super.onMethodBeginTracked(invokedObject, callerClassName, invokedMethodName, invokedMethodArguments, interceptorExecutionData), fR);
        } catch (Throwable t) {
            logger.warn(stringTable[2], t);
            return null;
        }

    }

    private static final Logger logger = Logger.getLogger(decode(xorChars("")));

}
