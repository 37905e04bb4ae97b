/*
 * Reports a custom exit call whose boundaries are marked by explicit calls rather than by an
 * intercepted method's own entry and exit. The constructor fixes the detail, the property map and
 * whether the call is synchronous. getResolvedDetail opens the call through beforeExecute, during
 * which injectCorrelation stores the correlation header it returns. fail closes the call through
 * afterExecute, marking it as failed or not. Failure reaches the base class through the failed
 * flag and errorMessage, not through the environment's real exception, so the two calls are meant
 * to be made in that order on one instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ExitCallFailedException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.Map;

/**
 * Each instance covers one exit call and keeps its mutable state (failed, errorMessage,
 * resolvedDetail) in plain fields.
 */
public class CustomExitCallHandler extends AbstractExitCallMonitor {
    private static final String name;
    private static final String description;
    /**
     * Used as the exit point name, as the snapshot detail string and inside toString; it is not
     * the correlation header.
     */
    private final String detail;
    /**
     * Set by fail and returned by getErrorDetails as the error text.
     */
    private String errorMessage;
    /**
     * Read by hasThrownException in place of the environment's thrown exception.
     */
    private boolean failed;
    /**
     * Captured at construction and passed to both beforeExecute and afterExecute, so both halves
     * of the call see the same environment.
     */
    private final MethodExecutionEnvironment environment;
    /**
     * Stays null until injectCorrelation assigns it; it holds either the built header or the
     * no-correlation header.
     */
    private String resolvedDetail = null;
    /**
     * CUSTOM when the constructor's synch flag is true, CUSTOM_ASYNC otherwise; it also decides
     * the async argument of the header.
     */
    private final TransactionExitPointType exitPointType;
    /**
     * Handed unchanged to each PropertyMapExitCall that createExitCall builds.
     */
    private final Map<String, String> properties;
    /**
     * Not final, though only the static block assigns it.
     */
    private static Logger LOG3;
    /**
     * Four entries: index 0 prefixes the debug message in getResolvedDetail, indices 1, 3 and 2
     * build toString.
     */
    private static final String[] strings;

    static {
        char[] charArray = "".toCharArray();
        // A one-character value is XORed with ';' here and then again by the loop with 'S' at
        // position 0, so it gets both keys.
        if (charArray.length == 1) {
            charArray[0] ^= ';';
        }
        int i = 0;
        int length = charArray.length;
        // Keys cycle S, ^, 1, 1, ; by position modulo 5; position 4 takes the default branch and
        // uses ';'.
        while (length > i) {
            char c = charArray[i];
            char temp;
            switch (i % 5) {
                case 0:
                    temp = 'S';
                    break;
                case 1:
                    temp = '^';
                    break;
                case 2:
                    temp = '1';
                    break;
                case 3:
                    temp = '1';
                    break;
                default:
                    temp = ';';
                    break;
            }
            charArray[i] = (char) (c ^ temp);
            i += 1;
        }
        // Static finals must be assigned exactly once on every path through this block, which is
        // why each value is written exactly once.
        name = new String(charArray).intern();
        char[] charArray2 = "".toCharArray();
        if (charArray2.length == 1) {
            charArray2[0] ^= ';';
        }
        int i2 = 0;
        int length2 = charArray2.length;
        while (length2 > i2) {
            char c2 = charArray2[i2];
            char temp2;
            switch (i2 % 5) {
                case 0:
                    temp2 = 'S';
                    break;
                case 1:
                    temp2 = '^';
                    break;
                case 2:
                    temp2 = '1';
                    break;
                case 3:
                    temp2 = '1';
                    break;
                default:
                    temp2 = ';';
                    break;
            }
            charArray2[i2] = (char) (c2 ^ temp2);
            i2 += 1;
        }
        description = new String(charArray2).intern();
        // Fills the four message fragments in order, each with the same pre-step for one-character
        // values and the same key cycle.
        String[] values = new String[4];
        char[] charArray3 = "".toCharArray();
        if (charArray3.length == 1) {
            charArray3[0] ^= ';';
        }
        int i3 = 0;
        int length3 = charArray3.length;
        while (length3 > i3) {
            char c3 = charArray3[i3];
            char response;
            switch (i3 % 5) {
                case 0:
                    response = 'S';
                    break;
                case 1:
                    response = '^';
                    break;
                case 2:
                    response = '1';
                    break;
                case 3:
                    response = '1';
                    break;
                default:
                    response = ';';
                    break;
            }
            charArray3[i3] = (char) (c3 ^ response);
            i3 += 1;
        }
        values[0] = new String(charArray3).intern();
        char[] charArray4 = "".toCharArray();
        if (charArray4.length == 1) {
            charArray4[0] ^= ';';
        }
        int i4 = 0;
        int length4 = charArray4.length;
        while (length4 > i4) {
            char c4 = charArray4[i4];
            char response2;
            switch (i4 % 5) {
                case 0:
                    response2 = 'S';
                    break;
                case 1:
                    response2 = '^';
                    break;
                case 2:
                    response2 = '1';
                    break;
                case 3:
                    response2 = '1';
                    break;
                default:
                    response2 = ';';
                    break;
            }
            charArray4[i4] = (char) (c4 ^ response2);
            i4 += 1;
        }
        values[1] = new String(charArray4).intern();
        char[] charArray5 = "".toCharArray();
        if (charArray5.length == 1) {
            charArray5[0] ^= ';';
        }
        int i5 = 0;
        int length5 = charArray5.length;
        while (length5 > i5) {
            char c5 = charArray5[i5];
            char response3;
            switch (i5 % 5) {
                case 0:
                    response3 = 'S';
                    break;
                case 1:
                    response3 = '^';
                    break;
                case 2:
                    response3 = '1';
                    break;
                case 3:
                    response3 = '1';
                    break;
                default:
                    response3 = ';';
                    break;
            }
            charArray5[i5] = (char) (c5 ^ response3);
            i5 += 1;
        }
        values[2] = new String(charArray5).intern();
        char[] charArray6 = "".toCharArray();
        if (charArray6.length == 1) {
            charArray6[0] ^= ';';
        }
        int i6 = 0;
        int length6 = charArray6.length;
        while (length6 > i6) {
            char c6 = charArray6[i6];
            char response4;
            switch (i6 % 5) {
                case 0:
                    response4 = 'S';
                    break;
                case 1:
                    response4 = '^';
                    break;
                case 2:
                    response4 = '1';
                    break;
                case 3:
                    response4 = '1';
                    break;
                default:
                    response4 = ';';
                    break;
            }
            charArray6[i6] = (char) (c6 ^ response4);
            i6 += 1;
        }
        values[3] = new String(charArray6).intern();
        // strings is published only after all four slots are filled.
        strings = values;
        char[] charArray7 = "".toCharArray();
        if (charArray7.length == 1) {
            charArray7[0] ^= ';';
        }
        int i7 = 0;
        int length7 = charArray7.length;
        while (length7 > i7) {
            char c7 = charArray7[i7];
            char response5;
            switch (i7 % 5) {
                case 0:
                    response5 = 'S';
                    break;
                case 1:
                    response5 = '^';
                    break;
                case 2:
                    response5 = '1';
                    break;
                case 3:
                    response5 = '1';
                    break;
                default:
                    response5 = ';';
                    break;
            }
            charArray7[i7] = (char) (c7 ^ response5);
            i7 += 1;
        }
        // The logger name is derived with the same key cycle as the other values.
        LOG3 = Logger.getLogger(new String(charArray7).intern());
    }

    /**
     * No base-class work runs here, so nothing is reported until getResolvedDetail is called.
     */
    public CustomExitCallHandler(MethodExecutionEnvironment env, Map<String, String> properties, String detail, boolean synch) {
        this.properties = properties;
        this.detail = detail;
        this.environment = env;
        // Example: synch false gives CUSTOM_ASYNC, and injectCorrelation then passes true as the
        // async argument.
        this.exitPointType = synch ? TransactionExitPointType.CUSTOM : TransactionExitPointType.CUSTOM_ASYNC;
    }


    /**
     * Returns the header stored during beforeExecute; because resolvedDetail is assigned only in
     * injectCorrelation, the result stays null if beforeExecute does not reach that hook.
     */
    public String getResolvedDetail() {
        // Calls the superclass method explicitly, which opens the exit call for this handler's
        // environment.
        super.beforeExecute(environment);
        if (LOG3.isDebugEnabled()) {
            LOG3.debug(strings[0] + resolvedDetail + "");
        }
        return resolvedDetail;
    }

    /**
     * hasFailed controls whether an exception is placed on the environment before afterExecute
     * runs; errorMessage is stored either way.
     */
    public void fail(boolean hasFailed, String errorMessage) {
        this.failed = hasFailed;
        this.errorMessage = errorMessage;
        // Saved so that the environment holds its original exception again once afterExecute
        // returns.
        Throwable thrownException = environment.getThrownException();
        if (failed) {
            // The substitute exception carries errorMessage, so code in afterExecute that reads
            // the environment sees a failure with this text.
            environment.setThrownException(new ExitCallFailedException(errorMessage));
        }
        // Must run after failed and errorMessage are set, because hasThrownException and
        // getErrorDetails read them during this call.
        afterExecute(environment);
        // Restored even when failed is false, which leaves the environment as it was.
        environment.setThrownException(thrownException);
    }

    /**
     * Ignores env and reports the flag from fail, so a real exception on the environment does not
     * count as a failed exit call.
     */
    @Override
    protected boolean hasThrownException(MethodExecutionEnvironment env) {
        return failed;
    }

    /**
     * Ignores the record and returns the message given to fail; it is null if fail was not called.
     */
    @Override
    protected String getErrorDetails(ErrorRecord errorReport) {
        return errorMessage;
    }

    /**
     * Always on, with no configuration check, as is isDetailedEnabled below.
     */
    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailedEnabled() {
        return true;
    }

    /**
     * exitCallFrame is not used; the exit call is built only from the stored properties, detail
     * and exit point type.
     */
    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment env, ExitCallFrame exitCallFrame) {
        return new PropertyMapExitCall(env, properties, detail, exitPointType);
    }


    /**
     * Fixed to true for every instance.
     */
    @Override
    protected boolean isEntryPoint() {
        return true;
    }

    /**
     * env is not used; the header depends only on the parent context and on the exit point type.
     */
    @Override
    protected void injectCorrelation(MethodExecutionEnvironment env, TransactionContext5 parentContext) {
        // With a parent context the header takes its GUID, current exit call count and correlation
        // settings, plus the async flag; with null it falls back to the no-correlation header.
        resolvedDetail = parentContext != null ?
                TransactionDefinitionSet.buildHeader(parentContext, getExitPointType(),
                        parentContext.getGuid(),
                        parentContext.getExitCallCount(),
                        exitPointType == TransactionExitPointType.CUSTOM_ASYNC,
                        parentContext.getCorrelationSettings()) :
                TransactionDefinitionSet.getNoCorrelationHeader();
    }


    /**
     * Records the raw detail, not the resolved header.
     */
    @Override
    protected void handleSnapshot(MethodExecutionEnvironment env, SnapshotExitCall snapshotExitCall) {
        snapshotExitCall.setDetailString(detail);
    }


    /**
     * Returns the type chosen in the constructor, so getExitPointType() in injectCorrelation also
     * gives CUSTOM or CUSTOM_ASYNC.
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    /**
     * The exit point is named by the detail string given to the constructor.
     */
    @Override
    protected String getExitPointName() {
        return detail;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The handler counts as the custom exit point interceptor it stands for. */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getId();
    }

    /**
     * Output is strings[1], then strings[3] and the detail in single quotes, then strings[2] and
     * the exit point type in single quotes, then a closing bracket.
     */
    @Override
    public String toString() {
        boolean handled = AgentFlags.toggleFlag;
        StringBuilder s = new StringBuilder();
        s.append(strings[1]);
        s.append(strings[3]).append(detail).append('\'');
        s.append(strings[2]).append(exitPointType).append('\'');
        s.append(']');
        String ret = s.toString();
        if (handled) {
            AgentFlags.toggled = !AgentFlags.toggled;
        }
        return ret;
    }
}
