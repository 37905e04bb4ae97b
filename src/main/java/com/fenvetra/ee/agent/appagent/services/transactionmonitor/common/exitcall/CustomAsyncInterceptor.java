/*
 * Marks a custom asynchronous call as an entry point and tags the call's carrier object with a
 * correlation header before the intercepted method runs, when a transaction monitor is active.
 * ExitCallResolver picks which parameter holds that object, TransactionDefinitionSet supplies the
 * header text and ObjectNameResolver attaches it. The base EntryInterceptor handling then runs or
 * is skipped depending on AgentFlags.exitFlowGuard. The static initializer sets the logger, name,
 * description and messages before any instance can read them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public class CustomAsyncInterceptor extends EntryInterceptor {

    private static Logger LOG;

    /**
     * Both level flags are read once, when an instance is created, so this instance does not see
     * later logger level changes; this relies on LOG already being assigned by the static
     * initializer.
     */
    private boolean traceEnabled = LOG.isTraceEnabled();

    private boolean debugEnabled = LOG.isDebugEnabled();

    private static final String NAME;

    private static final String DESCRIPTION;

    private static final String[] MESSAGES;

    @Override
    protected boolean isEntryPoint() {
        return true;
    }

    @Override
    public void beforeExecute(MethodExecutionEnvironment env) {

        // isEntryPoint always returns true here, so only the active monitor decides the path. With
        // a monitor, correlation is injected with a null context and super.beforeExecute runs only
        // when AgentFlags.exitFlowGuard is set; without one, control goes straight to
        // super.beforeExecute.
        if (isEntryPoint()) {
            if (TransactionMonitorService3.getActiveMonitor() != null) {
                injectCorrelation(env, 
                    null);
                if (!AgentFlags.exitFlowGuard) {
                   return;
                }
            }
        }

        super.beforeExecute(env);

    }

    @Override
    protected void injectCorrelation(MethodExecutionEnvironment env, TransactionContext5 transactionContext) {
        try {
            ExitCallResolution exitCallResolution = ExitCallResolver.resolve(env);
            if (debugEnabled) {
                LOG.debug(MESSAGES[0] + exitCallResolution);
            }
            if (exitCallResolution != null) {
                if (debugEnabled) {
                    LOG.debug(MESSAGES[1] + env + "");
                }
                // The resolved index arrives as a string: "2" selects the third parameter, and
                // nothing is attached when there are two or fewer parameters. A non-numeric value
                // throws NumberFormatException, which the catch below logs as a warning so that
                // the intercepted method still proceeds.
                int objIdx = Integer.parseInt(exitCallResolution.getParamIndex());
                if (env.getParamValues().length > objIdx) {
                    Object obj = env.getParamValues()[objIdx];

                    // A null context, which is what beforeExecute passes, selects the
                    // no-correlation header instead of appending an exit point.
                    String tmpAppendage = (transactionContext != null) ? 
                       TransactionDefinitionSet.appendExitPoint(transactionContext, 
                          (ExitCallContext2) null) 
                       : TransactionDefinitionSet.getNoCorrelationHeader();
                    ObjectNameResolver.attach(obj, 
                       tmpAppendage);

                    if (debugEnabled) {
                        LOG.debug(MESSAGES[2] + obj + "" + tmpAppendage);
                    }
                }
            }

        } catch (Throwable t) {
            LOG.warn(MESSAGES[3], t);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Only a one-character input is altered, by XOR with 5; inputs of any other length come back
     * unchanged.
     */
    private static char[] decodeChars (String decodeCharsParamInput) {
      char[] decodeCharsCharArray = decodeCharsParamInput.toCharArray();
      if (decodeCharsCharArray.length == 1) {
         decodeCharsCharArray[0] = (char)(5 ^ decodeCharsCharArray[0]);
      }
      return decodeCharsCharArray;
    }

    /**
     * XORs each character in place with a key picked by index modulo 5 from 17, 30, 61, 11 and 5,
     * so index 7 gives 7 % 5 = 2 and key 61; the passed array is modified and the resulting string
     * is interned.
     */
    private static String decodeString (char[] decodeStringCharArray) {
      int i = 0;
      for (int n = decodeStringCharArray.length; i < n; i++) {
         int switchExpression = i % 5;
         int xorValue;
         switch (switchExpression) {
            case 0 :
               xorValue = 17;
               break;
            case 1 :
               xorValue = 30;
               break;
            case 2 :
               xorValue = 61;
               break;
            case 3 :
               xorValue = 11;
               break;
            default :
               xorValue = 5;
         }
         decodeStringCharArray[i] = (char)(decodeStringCharArray[i] ^ xorValue);
      }
      return new String(decodeStringCharArray).intern();
    }

    static {
        NAME = decodeString(decodeChars(""));
        DESCRIPTION = decodeString(decodeChars(""));
        String[] messages = new String[4];
        messages[0] = decodeString(decodeChars(""));
        messages[1] = decodeString(decodeChars(""));
        messages[2] = decodeString(decodeChars(""));
        messages[3] = decodeString(decodeChars(""));
        MESSAGES = messages;
        LOG = Logger.getLogger(decodeString(decodeChars("")));
    }

}
