package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

public class MongoDBCommandStartInterceptor extends ExitPointInterceptor implements MongoMonitorComponent {

    private static Logger log;
    private static final int interceptorId;
    private static final String name;
    private static final String description;

    private final MongoDBExitPointDelegate exitPointDelegate;
    private static final String[] messages;

    static {
        description = xorChars(decodeChars(""));
        name = xorChars(decodeChars(""));
        messages = new String[]{
                xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
                , xorChars(decodeChars(""))
                , xorChars(decodeChars(""))};
        log = Logger.getLogger(xorChars(decodeChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.MongoDBCommandStartListenerInterceptor.ordinal();
    }

    public MongoDBCommandStartInterceptor() {
        this.exitPointDelegate = (MongoDBExitPointDelegate) TransactionMonitorService3.namedHandlers.get(messages[11]);
    }

    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 txc, AbstractExitPointInterceptor exitPoint,
                                                    Object thisObj, String node, String operation, Object[] methodArguments, int decision) {
        // The exit call is created here from the started event and held until the command completes.
        if (methodArguments == null || methodArguments.length < 1) {
            log.debug(messages[0]);
            return (null);
        }

        Object startedEvent = methodArguments[0];
        if (startedEvent == null) {
            log.debug(messages[3]);
            return (null);
        }

        TransactionMonitor agentContext = TransactionMonitorService3.getTransactionMonitor();
        TransactionContext5 txc2 = agentContext.getCurrentTransaction();
        if (txc2 == null) {
            log.debug(messages[1]);
            return (null);
        }

        String commandName = null;
        try {
            commandName = (String) ReflectionUtil.invokeMethod(startedEvent, messages[8]);
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed())
                log.error(messages[2], ex);
        }

        if (commandName == null) {
            log.debug(messages[7]);
            return (null);
        }

        MongoConfigListener configuration = exitPointDelegate.getConfiguration();

        // The command text is skipped for one command name unless the configuration enables it;
        // long text is truncated to 200 characters.
        String commandText = null;
        if (!commandName.equals(messages[6]) || configuration.isEnabled()) {
            Object command = null;
            try {
                command = ReflectionUtil.invokeMethod(startedEvent, messages[5]);
            } catch (ReflectionException2 ex) {
                if (!ex.isSuppressed())
                    log.error(messages[10], ex);
            }
            if (command != null) {
                commandText = command.toString();
                if (commandText.length() > 200) {
                    commandText = commandText.substring(0, 200) + messages[4];
                }
            } else {
                log.debug(messages[9]);
            }
        }

        MongoDBExitCall exitCall = MongoDBExitCallFactory.createExitCall(log, this, startedEvent, commandText);
        ExitCallFrame exitCallFrame = txc2.getExitCallFrame();

        // Completion is handled by the succeeded/failed interceptors.
        exitCallFrame.setHeldExitCall(exitCall);
        return (exitCall);
    }

    @Override
    public int getInterceptorId() {
        return (interceptorId);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return (description);
    }

    @Override
    protected boolean shouldTrackExitCall() {
        return (false);
    }

    @Override
    protected boolean requiresExitCallTracking(TransactionRecord txr) {
        return (false);
    }

    @Override
    protected void captureExitCallState(TransactionRecord txr, Object thisObj, String node,
                                        String operation, Object[] methodArguments, Throwable throwable, Object returnObject, SnapshotExitCall snapshotCall) {
        // Details were captured when the exit call was created.
    }

    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1)
            chars[0] ^= '\u0004';
        return chars;
    }

    private static String xorChars(char[] chars) {
        for (int i = 0, l = chars.length; i < l; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 4;
                    break;
            }
            c ^= key;
            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
