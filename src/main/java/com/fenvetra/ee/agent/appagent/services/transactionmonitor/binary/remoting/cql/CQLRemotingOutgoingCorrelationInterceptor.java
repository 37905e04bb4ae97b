/*
 * Writes a correlation header into an outgoing request object so a later tier can link its work to
 * the current business transaction. The header comes from the thread's transaction context and
 * record. The intercepted call's result object is the target, and the exact class name of that
 * target picks one of two reflective paths. The first is a setter taking (bytes, offset, length).
 * The second copies an array field with one extra entry and passes the copy to a list setter. Each
 * thread reuses one header buffer and its own argument arrays, and exit-call tracking is switched
 * off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class CQLRemotingOutgoingCorrelationInterceptor extends AbstractExitPointInterceptor {

    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final Logger logger6;
    private static final String firstClassName;
    private static final String secondClassName;
    private static final Class<?>[] paramTypes;
    private static final String holderClassName;
    private static final String elementClassName;
    private static final Class<?>[] listParamTypes;
    /**
     * Codes returned by isJdbcObject; the switch in captureEntryState tests the same values as
     * literals.
     */
    private static final int STATE_MATCHED_FIRST = 0;
    private static final int STATE_MATCHED_SECOND = 1;
    private static final int STATE_UNMATCHED = 2;
    /**
     * Each thread keeps one header buffer, which encodeHeader refills and replaces when too short,
     * so a PayloadBuffer it returns is only good until the same thread encodes its next header.
     */
    private static final ThreadLocal<PayloadBuffer> bufferHolder;
    /**
     * One-slot argument array for the reflective list setter; appendHeaderToArray nulls the slot
     * after each use.
     */
    private static ThreadLocal<Object[]> listArgs;
    /**
     * Three slots matching paramTypes (bytes, offset, length), shared by invokeSetHeader and
     * invokeReflectively.
     */
    private static ThreadLocal<Object[]> reflectArgs;
    /**
     * Log messages and reflective member names, looked up by position throughout the class, so
     * reordering them breaks every lookup.
     */
    private static final String[] strings;

    static {
        interceptorName = decode(encode(""));
        interceptorDescription = decode(encode(""));
        elementClassName = decode(encode(""));
        firstClassName = decode(encode(""));
        secondClassName = decode(encode(""));
        holderClassName = decode(encode(""));

        strings = new String[]{decode(encode("")), decode(encode("")), decode(encode("")),
                decode(encode("")), decode(encode("")), decode(encode("")),
                decode(encode("")), decode(encode("")), decode(encode("")),
                decode(encode("")), decode(encode("")), decode(encode("")),
                decode(encode("")), decode(encode("")), decode(encode("")),
                decode(encode("")), decode(encode("")), decode(encode("")),
                decode(encode("")), decode(encode("")), decode(encode("")),
                decode(encode("")), decode(encode("")), decode(encode(""))};

        interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingOutgoingCorrelationInterceptor.ordinal();
        logger6 = Logger.getLogger(decode(encode("")));
        // Signature of both reflective header calls: a byte array, an int offset and an int
        // length.
        paramTypes = new Class<?>[]{byte[].class, int.class, int.class};
        listParamTypes = new Class<?>[]{List.class};
        bufferHolder = new BufferThreadLocal();
        listArgs = new ArgsThreadLocal();
        reflectArgs = new ReflectArgsThreadLocal();
    }

    @Override
    protected void captureEntryState(Object arg, String className, String methodName, Object[] args, Throwable thrown, Object objectResult, TransactionContext5 ctx5, int i) {
        // branchFlag is read once so every branch of this call sees the same value; when it is
        // false, each switch case ends the method after its own handling.
        boolean sideFx = AgentFlags.branchFlag;
        // Null means no active transaction could supply a header, and then only the debug message
        // at the end is logged.
        String correlationHeader = buildCorrelationHeader(ctx5, arg);
        if (correlationHeader != null) {
            Object target = objectResult;
            handled:
            {
                unmatched:
                {
                    // With branchFlag false, code 0 calls the direct setter, code 1 appends to the
                    // array field, and anything else reaches the trace log, which names the
                    // unrecognized class.
                    switch (isJdbcObject(target)) {
                        case 0:
                            invokeSetHeader(target, correlationHeader);
                            if (sideFx) {
                                break;
                            }
                            break handled;
                        case 1:
                            break;
                        default:
                            break unmatched;
                    }
                    appendHeaderToArray(target, objectResult, correlationHeader);
                    if (!sideFx) {
                        break handled;
                    }
                }
                if (logger6.isTraceEnabled()) {
                    logger6.trace(strings[8] + target.getClass().getName());
                }
            }
            if (!sideFx) {
                return;
            }
        }
        // Reached when no header was built or, with branchFlag set, after the paths above have
        // run.
        logger6.debug(strings[9]);
    }

    /**
     * Checks the context, its business transaction, that transaction's activity, the record and
     * the record's name, in that order. With branchFlag false, the first check that fails returns
     * null, after a debug message if debug logging is on. Only when all checks pass does
     * TransactionDefinitionSet.buildHeader produce the header.
     */
    private String buildCorrelationHeader(TransactionContext5 ctx, Object obj) {
        boolean sideFx = AgentFlags.branchFlag;
        String correlationHeader = null;
        // Read once so every guard below uses the same answer.
        boolean isLogEnabled = logger6.isDebugEnabled();
        if (ctx == null) {
            if (!isLogEnabled) {
                return correlationHeader;
            }
            logger6.debug(strings[23]);
            if (!sideFx) {
                return correlationHeader;
            }
        }
        BusinessTransaction2 bt = ctx.getBusinessTransaction();
        if (bt == null) {
            if (!isLogEnabled) {
                return correlationHeader;
            }
            logger6.debug(strings[22]);
            if (!sideFx) {
                return correlationHeader;
            }
        }
        if (!bt.isActive()) {
            if (!isLogEnabled) {
                return correlationHeader;
            }
            logger6.debug(strings[21] + bt.getName() + strings[20] + bt.getId());
            if (!sideFx) {
                return correlationHeader;
            }
        }
        TransactionRecord txRecord = ctx.getRecord();
        if (txRecord == null) {
            if (!isLogEnabled) {
                return correlationHeader;
            }
            logger6.debug(strings[17] + ctx);
            if (!sideFx) {
                return correlationHeader;
            }
        }
        String name2 = txRecord.getName2();
        if (name2 == null) {
            if (!isLogEnabled) {
                return correlationHeader;
            }
            logger6.debug(strings[16] + ctx);
            if (!sideFx) {
                return correlationHeader;
            }
        }
        if (isLogEnabled) {
            logger6.debug(strings[15] + txRecord + strings[19] + name2);
        }
        correlationHeader = TransactionDefinitionSet.buildHeader(ctx, txRecord);
        // When the registrar reports the argument as its special type, a fixed suffix from
        // strings[18] is appended to the built header.
        if (AbstractMatchPointRegistrar.isSpecialType(obj)) {
            correlationHeader = correlationHeader + strings[18];
        }
        return correlationHeader;
    }

    @Override
    protected void captureExitCallState(TransactionRecord state, Object object, String className, String methodName, Object[] parameters, Throwable exception, Object returnValue, SnapshotExitCall exitCall) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        return strings[5];
    }

    /**
     * Compares the exact runtime class name, so subclasses do not match: firstClassName gives 0,
     * secondClassName gives 1 and any other class 2. With branchFlag set, a first-name match still
     * goes on to the second comparison.
     */
    private int isJdbcObject(Object target) {
        String clsName;
        int result = 2;
        if ((clsName = target.getClass().getName()).equals(firstClassName)) {
            result = 0;
            if (!AgentFlags.branchFlag) return result;
        }
        if (clsName.equals(secondClassName)) {
            result = 1;
        }
        return result;
    }

    /**
     * Serializes the header and calls the method named strings[7] on the target with (bytes, 0,
     * used length). Encoding and reflection failures are logged here rather than thrown, and a
     * suppressed ReflectionException2 logs nothing.
     */
    private void invokeSetHeader(Object target, String correlationHeader) {
        try {
            Object[] args;
            PayloadBuffer holder = encodeHeader(correlationHeader);
            (args = reflectArgs.get())[0] = holder.data;
            args[2] = holder.length;
            ReflectionUtil.invokeMethod(target, strings[7], paramTypes, args);
        } catch (UnsupportedEncodingException e) {
            logger6.debug(strings[6], e);
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                logger6.error(strings[3] + e);
                logger6.debug(strings[0], e);
            }
        }
    }

    /**
     * Builds a header object through a static method on the holder class, then replaces the
     * target's array field with a copy one element longer, passed through the list setter.
     */
    private void appendHeaderToArray(Object target, Object arg2, String correlationHeader) {
        try {
            Object[] headers;
            // Both classes are resolved through the target's own class loader with initialization
            // off, so no static initializer runs here.
            ClassLoader cl = target.getClass().getClassLoader();
            Class holderClass = Class.forName(holderClassName, false, cl);
            Class elementClass = Class.forName(elementClassName, false, cl);
            PayloadBuffer header = encodeHeader(correlationHeader);
            Object jdbcHeader = invokeReflectively(holderClass, header);
            // Null means the factory call failed and was already logged; the target's field is
            // left as it was.
            if (jdbcHeader == null) return;
            // If the array field named strings[12] is null, no setter is called and only the
            // message from strings[14] is logged.
            if ((headers = (Object[]) ReflectionUtil.getFieldValue(target, strings[12])) != null) {
                int len = headers.length;
                // copy the existing entries and append the new one at the end
                Object[] newArr = (Object[]) Array.newInstance(elementClass, len + 1);
                System.arraycopy(headers, 0, newArr, 0, len);
                // Example: with two existing entries newArr has length 3; indexes 0 and 1 hold the
                // copies and index 2 the new header, and the array is typed by elementClass rather
                // than Object.
                newArr[len] = jdbcHeader;
                // Arrays.asList gives a fixed-size list backed by newArr, passed as the setter's
                // single List argument.
                List<Object> list = Arrays.asList(newArr);
                Object[] listSetterArgs;
                (listSetterArgs = listArgs.get())[0] = list;
                ReflectionUtil.invokeMethod(target.getClass(), target, strings[13], listParamTypes, listSetterArgs);
                // Clears the thread-local slot so the thread does not keep the list alive after
                // the call.
                listSetterArgs[0] = null;
                logger6.debug(strings[11]);
                // With branchFlag false the method ends here; with it set, the message from
                // strings[14] is logged as well.
                if (!AgentFlags.branchFlag) return;
            }
            logger6.debug(strings[14]);
        } catch (ClassNotFoundException e) {
            logger6.debug(strings[10], e);
        } catch (UnsupportedEncodingException e) {
            logger6.debug(strings[6], e);
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                logger6.error(strings[3] + e);
                logger6.debug(strings[0], e);
            }
        }
    }

    // Layout: header bytes, header length, marker int, trailing zero short.
    private PayloadBuffer encodeHeader(String correlationHeader) throws UnsupportedEncodingException {
        PayloadBuffer holder;
        // The charset name comes from strings[4]; an unknown name throws
        // UnsupportedEncodingException, which both callers log.
        byte[] chb = correlationHeader.getBytes(strings[4]);
        // Eight bytes hold the two ints and two the trailing short, so a 30-byte header gives len
        // 40.
        int len = chb.length + 8 + 2;
        // The test compares against the last used length, not data.length. When it is too small, a
        // buffer with 20 spare bytes replaces it, so len 40 gives capacity 60. The first call on a
        // thread always allocates, because the initial buffer has length 0.
        if ((holder = bufferHolder.get()).length < len) {
            holder = new PayloadBuffer(len + 20);
            bufferHolder.set(holder);
        }
        // Zeroes the whole array so bytes left past len by a longer earlier header do not remain.
        Arrays.fill(holder.data, (byte) 0);
        holder.length = len;
        // The wrapped buffer starts at index 0 and writes ints and shorts big-endian, the
        // ByteBuffer default.
        ByteBuffer bb = ByteBuffer.wrap(holder.data);
        bb.put(chb);
        bb.putInt(chb.length);
        bb.putInt(-1091568946);
        bb.putShort((short) 0);
        return holder;
    }

    /**
     * Calls the static method strings[1] on cls, which is also passed as the receiver, with
     * (bytes, 0, length) and returns its result; any exception is logged and gives null.
     */
    private Object invokeReflectively(Class<?> cls, PayloadBuffer header) {
        Object result;
        try {
            Object[] args;
            (args = reflectArgs.get())[0] = header.data;
            args[2] = header.length;
            result = ReflectionUtil.invokeMethod(cls, cls, strings[1], paramTypes, args);
        } catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                logger6.error(strings[3] + e);
                logger6.debug(strings[0], e);
            }
            return null;
        } catch (Exception e) {
            logger6.error(strings[2], e);
            return null;
        }
        return result;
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

    /**
     * Parameters and the return value are both requested; captureEntryState uses the return value
     * as the object to modify.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 ctx, AbstractExitPointInterceptor interceptor, Object obj, String className, String methodName, Object[] parameters, int i) {
        TransactionRecord ret = null;
        return ret;
    }

    /**
     * No exit-call state, backend info or tracking is produced here, so injecting the header is
     * this interceptor's only effect.
     */
    @Override
    protected boolean shouldTrackExitCall() {
        return false;
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord state) {
        return false;
    }

    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object obj, String className, String methodName, Object[] parameters, Throwable throwable, Object results, ExitCallFrame frame, TransactionRecord state) {
        ExitCallBackendInfo ret = null;
        return ret;
    }

    @Override
    protected boolean isTrackingEnabled() {
        return false;
    }

    @Override
    protected boolean shouldCaptureEntry(int i) {
        return false;
    }

    /**
     * Capture runs on the exit side only.
     */
    @Override
    protected boolean shouldCaptureExit(int i) {
        return true;
    }

    /**
     * Returns the characters as a new array for decode to change in place; a one-character value
     * is XORed once more beforehand.
     */
    private static char[] encode(String value) {
        char[] ret = value.toCharArray();
        if (ret.length == 1) ret[0] ^= 120;
        return ret;
    }

    // Strings are stored XOR-obfuscated with a five-character key.
    private static String decode(char[] value) {
        for (int i = 0, l = value.length; i < l; i++) {
            // XORs each character with a key that repeats every five positions, then interns the
            // result so equal strings share one instance.
            value[i] ^= (i % 5 == 0 ? 32 : i % 5 == 1 ? 10 : i % 5 == 2 ? 3 : i % 5 == 3 ? 85 : 120);
        }
        return new String(value).intern();
    }

    /** The encoded correlation header: its bytes and how many of them are used. */
    private static final class PayloadBuffer {
        final byte[] data;
        int length;

        /**
         * Capacity and used length start equal; encodeHeader later sets length to the bytes it
         * actually wrote.
         */
        PayloadBuffer(int capacity) {
            data = new byte[capacity];
            length = capacity;
        }
    }

    /** The thread's header buffer; the first header makes one of its size. */
    private static final class BufferThreadLocal extends ThreadLocal<PayloadBuffer> {
        @Override
        protected PayloadBuffer initialValue() {
            // Length 0 makes encodeHeader allocate on the thread's first header.
            return new PayloadBuffer(0);
        }
    }

    /** The argument of the thread's reflective list setter. */
    private static final class ArgsThreadLocal extends ThreadLocal<Object[]> {
        @Override
        protected Object[] initialValue() {
            return new Object[1];
        }
    }

    /** The thread's (bytes, offset 0, length) arguments of the reflective header calls. */
    private static final class ReflectArgsThreadLocal extends ThreadLocal<Object[]> {
        @Override
        protected Object[] initialValue() {
            // The offset slot starts at 0 and is never written; slots 0 and 2 are set before each
            // use.
            return new Object[]{null, 0, null};
        }
    }
}
