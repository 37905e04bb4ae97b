/*
 * Intercepts Struts action invocations as transaction entry points. createTransaction takes the
 * action class from the first argument and the action object from the second, fills the
 * StrutsActionContext held by the root context, and hands its request parameters to the
 * transaction monitor. bindEntryPoint then registers the action class with the snapshot manager
 * under the Struts call type. The label is a fixed prefix followed by the action name, or the
 * intercepted method name when no action name was found.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

/**
 * Entry point interceptor for Struts actions; the action details are resolved through StrutsActionContext.
 */
public class StrutsActionInterceptor2 extends AbstractEntryPointInterceptor
{
    /**
     * Taken from the registry enum's ordinal, so it depends on the position of that constant in
     * the enum.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.ActionInvocationInterceptor.ordinal();

    private static Logger logger = Logger.getLogger(decodeString(xorChars("")));

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.STRUTS_ACTION;
    }

    private static final String ACTION_PREFIX = decodeString(xorChars(""));

    @Override
    protected TransactionContext2 createTransaction(TransactionContext3 rootContext, Object node, String className, String methodName,
                                                Object[] args, int aPos)
    {
        final boolean servletOverride = AgentFlags.branchSwitch;

        // The arguments must hold at least two entries, and a null first argument throws here; the
        // action class is the runtime class of the first argument.
        Class actionClass = args[0].getClass();
        Object actionObject = args[1];

        StrutsActionContext context = rootContext.getOrCreate(StrutsActionContext.class);
        // resolveWithParent returns the instance it is called on, so this reassignment keeps the
        // object taken from the root context.
        context = context.resolveWithParent(actionClass, actionObject, node);
        // If the helper lookup failed, whatever map the context already held is passed on, which
        // is an empty map for a freshly reset context.
        TransactionMonitorService3.getTransactionMonitor().setParameters(context.getParameters());

        if (servletOverride)
        {
            AgentFlags.toggleSwitch = !AgentFlags.toggleSwitch;
        }

        return context;
    }

    @Override
    protected void bindEntryPoint(TransactionContext3 rootContext, String methodName, TransactionContext2 ctx)
    {
        final boolean servletOverride = AgentFlags.branchSwitch;

        StrutsActionContext context = (StrutsActionContext) ctx;
        // With the action name "orders/list", the label is the prefix followed by "orders/list";
        // with a null name, the method name is used instead.
        if(context.getActionName() != null)
        {
            TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(
                    context.getActionClassName(),
                    CallType.STRUTS_ACTION,
                    ACTION_PREFIX + context.getActionName());

            if (servletOverride)
            {
                TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(
                        context.getActionClassName(),
                        CallType.STRUTS_ACTION,
                        methodName);
            }
        }
        else
        {
            TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(
                    context.getActionClassName(),
                    CallType.STRUTS_ACTION,
                    methodName);
        }

        if (AgentFlags.toggleSwitch)
        {
            AgentFlags.branchSwitch = !servletOverride;
        }
    }

    private static final String name = decodeString(xorChars(""));

    public String getName()
    {
        return name;
    }

    private static final String description = decodeString(xorChars(""));

    public String getDescription()
    {
        return description;
    }
    /**
     * A one-character input is XOR-ed with the key that decodeString uses at index 0, so it comes
     * out of both steps unchanged; longer inputs are returned untouched.
     */
    static private char[] xorChars(String maskStr)
    {
        char[] result = maskStr.toCharArray();
        if(result.length == 1)
        {
            result[0] = (char) (result[0] ^ 0x76);
            return result;
        }
        return result;
    }

    /**
     * Overwrites the given array in place, XOR-ing each character with one of five keys picked by
     * index modulo 5, and returns the interned string.
     */
    static private String decodeString(char[] masked)
    {
        for(int i = 0, maskedLength = masked.length; i < maskedLength; i++)
        {
            char c = masked[i];
            int extra = -1;
            switch(i % 5)
            {
                case 0:
                    extra = 0x47;
                    break;
                case 1:
                    extra = 0x7C;
                    break;
                case 2:
                    extra = 0x53;
                    break;
                case 3:
                    extra = 0x0B;
                    break;
                default:
                    extra = 0x76;
                    break;
            }
            masked[i] = (char) (c ^ extra);
        }
        return new String(masked).intern();
    }
}
