/*
 * Writes a transaction correlation header into an outgoing Thrift call by reflection at entry.
 * captureEntryState proceeds only if this instance has had no earlier reflection failure, a node
 * property does not turn writing off, the record is a Thrift exit or has a given exit point name,
 * and checkAndMark on the shared static guard returns false. writeCorrelation builds and encodes
 * the header, makes two setup calls with fixed byte and short arguments, then passes the bytes as
 * a ByteBuffer or a byte array. Which form is used depends on the public method the target class
 * has, cached per class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ThriftBinaryProtocolCorrelationWriter extends AbstractExitPointInterceptor {
    private static final String name = decode(encode("")).intern();

    public static final String description = decode(encode("")).intern();

    /**
     * One guard shared by every instance. writeCorrelation resets it on every return path, and the
     * static reset() method exposes the same reset.
     */
    private static final ReentrancyGuard helper = new ReentrancyGuard(null);

    private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftBinaryProtocolCorrelationWriterInterceptor.ordinal();

    private static final Logger logger9 = Logger.getLogger(decode(encode("")));

    /**
     * Argument for the first setup call in writeCorrelation: a Byte parsed once at class load,
     * paired with byteParamTypes.
     */
    private static final Object[] methodArgs = new Object[] { Byte.valueOf(decode(encode(""))) };

    private static final Class[] byteParamTypes = new Class[] {byte.class};
    private static final Class[] shortParamTypes = new Class[] {short.class};
    /**
     * Argument for the short-typed setup call, assigned in the static block below from
     * BinaryRemotingInstrumentor.SHORT_MIN.
     */
    private static final Object[] defaultArgs;

    private static final Class[] byteBufferParamTypes = new Class[] {ByteBuffer.class};
    private static final Class[] byteArrayParamTypes = new Class[] {byte[].class};

    /**
     * Interned markers stored in classMethodCache. writeCorrelation compares them by reference,
     * which works because isJdbcObject only returns one of these two references or null.
     */
    public static final String byteBufferMarker = decode(encode("")).intern();
    public static final String byteArrayMarker = decode(encode("")).intern();

    /**
     * Once set by an encoding, reflection or runtime failure, every later captureEntryState on
     * this instance returns at once. Other Throwables are logged without setting it.
     */
    private boolean reflectionFailed = false;
    /**
     * Maps a target class to the marker of the payload method it exposes. Classes with neither
     * method are never stored, so they are probed again on every call.
     */
    private final BoundedCache<Class, String> classMethodCache = new BoundedCache<Class, String>();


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

    @Override
    protected boolean shouldTrackExitCall() {
        // No exit call is tracked, no state or handler is created and exit is not captured; this
        // interceptor acts only at entry.
        return false;
    }

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 prevCtx,
                                                    AbstractExitPointInterceptor interceptor, Object object, String className, String methodName, Object[] arguments, int classfileVersion) {
        return null;
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord oldTransactionState) {
        return false;
    }

    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object object, String className, String methodName,
            Object[] arguments, Throwable exception, Object returnVal, ExitCallFrame exitCall, TransactionRecord exitCallData) {
        return null;
    }

    @Override
    protected boolean shouldCaptureEntry(int classfileVersion) {
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int classfileVersion) {
        return false;
    }

    @Override
    protected void captureEntryState(Object object, String className, String methodName, Object[] arguments,
                                     Throwable exception, Object returnVal, TransactionContext5 tCtxImpl, int classFileVersion) {
        // Skips the whole method, debug logging included, after an earlier failure or when the
        // node property parses as true. A missing property counts as false.
        if (reflectionFailed || StringUtils.parseBoolean(TransactionMonitorService3.getTransactionMonitor().getConfigManager().getNodeProperty(strings[13]), false)) {
            return;
        }

        if (tCtxImpl != null) {
            final TransactionRecord exitCall = tCtxImpl.getRecord();
            if (exitCall != null) {
                // A record qualifies by its THRIFT exit type or by a matching exit point name, so
                // a record of another type can still receive a correlation.
                if (exitCall.getExitPointType() == TransactionExitPointType.THRIFT ||
                        StringUtils.areEqual(exitCall.getExitPointName(), strings[12])) {
                    // Writes only when checkAndMark returns false. writeCorrelation always resets
                    // the guard, so the mark does not outlast one write attempt.
                    if (!helper.checkAndMark()) {
                        writeCorrelation(object, tCtxImpl);
                    }
                }
            }
        }

        // Diagnostics run after the write attempt and explain why nothing was written when the
        // context or record is missing. A non-THRIFT type is logged even when a name match caused
        // a write.
        if (logger9.isDebugEnabled()) {
            if (tCtxImpl == null) {
                logger9.debug(strings[11]);
                return;
            }
            if (tCtxImpl.getRecord() == null) {
                logger9.debug(strings[15]);
                return;
            }
            if (tCtxImpl.getRecord().getExitPointType() != TransactionExitPointType.THRIFT) {
                logger9.debug(strings[14] + tCtxImpl.getRecord().getExitPointType());
            }
        }
    }

    @Override
    protected void captureExitCallState(TransactionRecord exitCall, Object object, String className, String methodName,
                                        Object[] arguments, Throwable exception, Object returnVal, SnapshotExitCall snapshotExitCall) {

    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.THRIFT;
    }

    /**
     * Clears the shared guard for every instance, not just one.
     */
    public static void reset() {
        helper.reset();
    }

    private void writeCorrelation(Object arg, TransactionContext5 tCtxImpl) {
        // Each early return releases the guard itself, because the finally block below only covers
        // the try.
        if (arg == null) {
            helper.reset();
            return;
        }

        // Null means the class has neither payload method, so there is nothing to write into.
        String methodToUse = isJdbcObject(arg);
        if (methodToUse == null) {
            helper.reset();
            return;
        }

        try {
            String correlation;
            if (tCtxImpl != null) {
                correlation = TransactionDefinitionSet.buildHeader(tCtxImpl, tCtxImpl.getRecord());
            } else {
                correlation = TransactionDefinitionSet.getNoCorrelationHeader();
            }

            // Encoded with the charset named in strings[3]; an unknown charset name ends in the
            // UnsupportedEncodingException handler and stops further writes.
            byte[] correlationBytes = correlation.getBytes(strings[3]);

            // The two setup calls run in this order before the payload call, and a failure in
            // either one skips the payload.
            ReflectionUtil.invokeMethod(arg, strings[1], byteParamTypes, methodArgs);
            ReflectionUtil.invokeMethod(arg, strings[7], shortParamTypes, defaultArgs);

            // Reference comparison against the interned markers selects the ByteBuffer or byte[]
            // overload that the class was found to have.
            if (methodToUse == byteBufferMarker) {
                ReflectionUtil.invokeMethod(arg, strings[0], byteBufferParamTypes,
                        new Object[]{ByteBuffer.wrap(correlationBytes)});
            } else if (methodToUse == byteArrayMarker) {
                ReflectionUtil.invokeMethod(arg, strings[0], byteArrayParamTypes,
                        new Object[]{correlationBytes});
            }

            // Logs the header text, its byte length and the marker that was used.
            if (logger9.isDebugEnabled()) {
                logger9.debug(strings[8] + correlation + strings[6] + correlationBytes.length + strings[9] +
                        methodToUse);
            }

        } catch (UnsupportedEncodingException e) {
            logger9.error(strings[10], e);
            reflectionFailed = true;
        } catch(ReflectionException2 e) {
            // Suppressed reflection errors skip the log line but still stop this instance from
            // writing again.
            if (!e.isSuppressed())
                logger9.error(strings[4], e);
            reflectionFailed = true;
        } catch (RuntimeException e) {
            logger9.error(strings[5], e);
            reflectionFailed = true;
        } catch (Throwable t) {
            // Any other Throwable is only logged and leaves reflectionFailed unchanged, so later
            // entries try again.
            logger9.error(strings[2], t);
        } finally {
            // Releases the guard whatever the outcome of the try.
            helper.reset();
        }
    }

    /**
     * Probes public methods only, through getMethod, and prefers the ByteBuffer overload of
     * strings[0] over the byte[] one. A class with both overloads is cached as byteBufferMarker.
     */
    private String isJdbcObject(Object arg) {
        Class argClass = arg.getClass();
        String methodToUse = classMethodCache.get(argClass);
        if (methodToUse == null) {
            try {
                argClass.getMethod(strings[0], ByteBuffer.class);
                methodToUse = byteBufferMarker;
                classMethodCache.put(argClass, methodToUse);
            } catch (NoSuchMethodException e1) {
                try {
                    argClass.getMethod(strings[0], byte[].class);
                    methodToUse = byteArrayMarker;
                    classMethodCache.put(argClass, methodToUse);

                } catch (NoSuchMethodException e2) {
                }
            }
        }
        return methodToUse;
    }

    static {
        // Static initializers run in textual order, so this block runs after the fields above and
        // before strings, which is declared last. strings is read only from instance methods,
        // which run after class initialization completes.
        defaultArgs = new Object[] { BinaryRemotingInstrumentor.SHORT_MIN };
    }

    /**
     * In-place XOR with five keys cycled by index mod 5; for example index 6 gives 6 % 5 = 1, so
     * the key is 116. The result is interned.
     */
    private static String decode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 93;
                    break;
                case 1:
                    c ^= 116;
                    break;
                case 2:
                    c ^= 96;
                    break;
                case 3:
                    c ^= 18;
                    break;
                default:
                    c ^= 9;
                    break;
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }

    /**
     * Only a one-character string changes: it is XORed with 9, the key decode uses where index mod
     * 5 is 4.
     */
    private static char[] encode(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 9;
        return chars;
    }

    /**
     * Names and messages read by index: 0 is the payload method, 1 and 7 the setup methods, 3 the
     * charset, 12 the exit point name and 13 the node property that turns writing off. The other
     * indexes are log text.
     */
    private static final String[] strings = new String[] {
            decode(encode("")), //0
            decode(encode("")), //1
            decode(encode("")), //2
            decode(encode("")), //3
            decode(encode("")), //4
            decode(encode("")), //5
            decode(encode("")), //6
            decode(encode("")), //7
            decode(encode("")), //8
            decode(encode("")), //9
            decode(encode("")), //10
            decode(encode("")), //11
            decode(encode("")), //12
            decode(encode("")), //13
            decode(encode("")), //14
            decode(encode(""))  //15
    };
}
