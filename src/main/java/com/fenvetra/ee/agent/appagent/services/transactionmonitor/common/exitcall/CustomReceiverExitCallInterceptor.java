/*
 * Acts as a POJO entry point that first checks whether the intercepted method matches a configured
 * exit call rule. For a matching rule it takes the method argument at the rule's parameter index,
 * resolves a name for that object and asks the transaction monitor to correlate on it. Only then
 * does it return the base class's own proceed decision. Any failure after the rule is found is
 * logged as a warning and turns into false. The static block builds the name, description, five
 * log messages and the logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import org.apache.log4j.Logger;

/**
 * Bound to its rules elsewhere, but every decision made here goes through shouldProceed.
 */
public class CustomReceiverExitCallInterceptor extends PojoEntryPoint {
    /**
     * Computed once at class initialization from the ordinal of CustomReceiverInterceptor in the
     * registry's Id enum.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CustomReceiverInterceptor.ordinal();
    private static final String name;
    private static final String description;
    private static final Logger LOG;
    /**
     * Five log fragments: 0 for the invocation, 1 for the warning, 2 for the bean, 3 for the rule,
     * 4 for the resolved name.
     */
    private static final String[] strings;

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Returns false for no rule, an out-of-range index, a null argument, a null name or any thrown
     * error; otherwise it correlates and returns whatever the base class decides.
     */
    @Override
    protected boolean shouldProceed(TransactionContext2 data, int id, boolean isPojoByPojoEntryRule) {
        // Log levels are read once, so one call logs consistently even if the level changes
        // partway through.
        boolean debug = LOG.isDebugEnabled();
        boolean trace = LOG.isTraceEnabled();
        // The cast is outside the try, so context data of another type throws ClassCastException
        // to the caller instead of being logged.
        EjbInvocationContext expCtx = (EjbInvocationContext) data;
        MethodExecutionEnvironment invocationData = expCtx.getExecutionEnvironment();
        if (trace) {
            LOG.trace(strings[0] + invocationData);
        }
        // The matcher returns the first rule that matches the invoked object's class and method
        // name, or the class name when there is no invoked object.
        ExitCallRule rule = ExitCallMatcher.findRule(invocationData);
        // No matching rule means this invocation is not a custom receiver, so the base class is
        // not consulted.
        if (rule == null) {
            return false;
        }
        if (debug) {
            LOG.debug(strings[3] + rule);
        }
        try {
            // A non-numeric index throws NumberFormatException, which the catch below turns into a
            // warning and false.
            int paramIndex = Integer.parseInt(rule.getParamIndex());
            // Example: with 2 argument values, index 2 returns false and index 1 selects the
            // second argument; a negative index passes this check but the array access throws and
            // ends in the catch.
            if (invocationData.getParamValues().length <= paramIndex) {
                return false;
            }
            Object calledBean = invocationData.getParamValues()[paramIndex];
            if (trace) {
                LOG.trace(strings[2] + calledBean);
            }
            // A null argument gives nothing to name, so the call does not proceed.
            if (calledBean == null)  {
                return false;
            }
            String resolvedName = ObjectNameResolver.resolveName(calledBean);
            if (trace) {
                LOG.trace(strings[4] + resolvedName);
            }
            // Without a name there is nothing to correlate on, so the call does not proceed.
            if (resolvedName == null) {
                return false;
            }
            // Correlation is requested before the base class decides, so it happens even if
            // super.shouldProceed then returns false.
            TransactionMonitorService3.getTransactionMonitor().correlate(resolvedName);
            // The base check runs inside the try, so a Throwable from it is also logged and
            // reported as false.
            return super.shouldProceed(data, id, isPojoByPojoEntryRule);

        } catch (Throwable t) {
            LOG.warn(strings[1], t);
            return false;
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    static {
        // Five slots for the message fragments, filled in the same order as the indices used in
        // shouldProceed.
        String[] values = new String[5];
        char[] charArray = "".toCharArray();
        // A one-character value is XORed with 'x' here and then with 'd' by the loop, taking both
        // keys.
        if (charArray.length == 1) {
            charArray[0] ^= 'x';
        }
        int i = 0;
        int length = charArray.length;
        // Keys cycle d, ], |, DEL (0x7F), x by position modulo 5; position 3 uses 0x7F.
        while (length > i) {
            char c = charArray[i];
            char temp;
            switch (i % 5) {
                case 0:
                    temp = 'd';
                    break;
                case 1:
                    temp = ']';
                    break;
                case 2:
                    temp = '|';
                    break;
                case 3:
                    temp = '\u007f';
                    break;
                default:
                    temp = 'x';
                    break;
            }
            charArray[i] = (char) (c ^ temp);
            i += 1;
        }
        // Name and description are assigned first, then the five fragments, then the logger name.
        name = new String(charArray).intern();
        char[] charArray2 = "".toCharArray();
        if (charArray2.length == 1) {
            charArray2[0] ^= 'x';
        }
        int i2 = 0;
        int length2 = charArray2.length;
        while (length2 > i2) {
            char c2 = charArray2[i2];
            char temp2;
            switch (i2 % 5) {
                case 0:
                    temp2 = 'd';
                    break;
                case 1:
                    temp2 = ']';
                    break;
                case 2:
                    temp2 = '|';
                    break;
                case 3:
                    temp2 = '\u007f';
                    break;
                default:
                    temp2 = 'x';
                    break;
            }
            charArray2[i2] = (char) (c2 ^ temp2);
            i2 += 1;
        }
        description = new String(charArray2).intern();
        char[] charArray3 = "".toCharArray();
        if (charArray3.length == 1) {
            charArray3[0] ^= 'x';
        }
        int i3 = 0;
        int length3 = charArray3.length;
        while (length3 > i3) {
            char c3 = charArray3[i3];
            char temp3;
            switch (i3 % 5) {
                case 0:
                    temp3 = 'd';
                    break;
                case 1:
                    temp3 = ']';
                    break;
                case 2:
                    temp3 = '|';
                    break;
                case 3:
                    temp3 = '\u007f';
                    break;
                default:
                    temp3 = 'x';
                    break;
            }
            charArray3[i3] = (char) (c3 ^ temp3);
            i3 += 1;
        }
        values[0] = new String(charArray3).intern();
        char[] charArray4 = "".toCharArray();
        if (charArray4.length == 1) {
            charArray4[0] ^= 'x';
        }
        int i4 = 0;
        int length4 = charArray4.length;
        while (length4 > i4) {
            char c4 = charArray4[i4];
            char temp4;
            switch (i4 % 5) {
                case 0:
                    temp4 = 'd';
                    break;
                case 1:
                    temp4 = ']';
                    break;
                case 2:
                    temp4 = '|';
                    break;
                case 3:
                    temp4 = '\u007f';
                    break;
                default:
                    temp4 = 'x';
                    break;
            }
            charArray4[i4] = (char) (c4 ^ temp4);
            i4 += 1;
        }
        values[1] = new String(charArray4).intern();
        char[] charArray5 = "".toCharArray();
        if (charArray5.length == 1) {
            charArray5[0] ^= 'x';
        }
        int i5 = 0;
        int length5 = charArray5.length;
        while (length5 > i5) {
            char c5 = charArray5[i5];
            char temp5;
            switch (i5 % 5) {
                case 0:
                    temp5 = 'd';
                    break;
                case 1:
                    temp5 = ']';
                    break;
                case 2:
                    temp5 = '|';
                    break;
                case 3:
                    temp5 = '\u007f';
                    break;
                default:
                    temp5 = 'x';
                    break;
            }
            charArray5[i5] = (char) (c5 ^ temp5);
            i5 += 1;
        }
        values[2] = new String(charArray5).intern();
        char[] charArray6 = "".toCharArray();
        if (charArray6.length == 1) {
            charArray6[0] ^= 'x';
        }
        int i6 = 0;
        int length6 = charArray6.length;
        while (length6 > i6) {
            char c6 = charArray6[i6];
            char temp6;
            switch (i6 % 5) {
                case 0:
                    temp6 = 'd';
                    break;
                case 1:
                    temp6 = ']';
                    break;
                case 2:
                    temp6 = '|';
                    break;
                case 3:
                    temp6 = '\u007f';
                    break;
                default:
                    temp6 = 'x';
                    break;
            }
            charArray6[i6] = (char) (c6 ^ temp6);
            i6 += 1;
        }
        values[3] = new String(charArray6).intern();
        char[] charArray7 = "".toCharArray();
        if (charArray7.length == 1) {
            charArray7[0] ^= 'x';
        }
        int i7 = 0;
        int length7 = charArray7.length;
        while (length7 > i7) {
            char c7 = charArray7[i7];
            char temp7;
            switch (i7 % 5) {
                case 0:
                    temp7 = 'd';
                    break;
                case 1:
                    temp7 = ']';
                    break;
                case 2:
                    temp7 = '|';
                    break;
                case 3:
                    temp7 = '\u007f';
                    break;
                default:
                    temp7 = 'x';
                    break;
            }
            charArray7[i7] = (char) (c7 ^ temp7);
            i7 += 1;
        }
        values[4] = new String(charArray7).intern();
        // strings is published only after all five slots are set.
        strings = values;
        char[] charArray8 = "".toCharArray();
        if (charArray8.length == 1) {
            charArray8[0] ^= 'x';
        }
        int i8 = 0;
        int length8 = charArray8.length;
        while (length8 > i8) {
            char c8 = charArray8[i8];
            char temp8;
            switch (i8 % 5) {
                case 0:
                    temp8 = 'd';
                    break;
                case 1:
                    temp8 = ']';
                    break;
                case 2:
                    temp8 = '|';
                    break;
                case 3:
                    temp8 = '\u007f';
                    break;
                default:
                    temp8 = 'x';
                    break;
            }
            charArray8[i8] = (char) (c8 ^ temp8);
            i8 += 1;
        }
        // Assigned last, so LOG is set before any instance method can log.
        LOG = Logger.getLogger(new String(charArray8).intern());
    }
}
