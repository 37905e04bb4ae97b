/*
 * Before an intercepted web-service call runs, it follows the invoked object through a reflected
 * field and a looked-up property to reach transport objects, and writes the current business
 * transaction's correlation header onto them. beforeExecute runs the superclass step first. It
 * then stops early when no business transaction is active, the invoked object is null, or the
 * field or property is null. createExitCallState skips creating an exit call when SOAP header
 * correlation is on and the invoked object already carries correlation data. getCallDetails and
 * createExitCallFor supply the call context and exit call objects for the base class's hooks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>Places the correlation header on the objects reachable from the invoked object.</p>
 */
public class CorrelationInjectionInterceptor extends WebServiceExitPoint
{
    /**
     * Returned by getName; descriptionValue below is returned by getDescription.
     */
    private static final String nameValue = decodeString(decodeChars(""));
    private static final String descriptionValue = decodeString(decodeChars(""));
    /**
     * Log messages and member names, read by index from beforeExecute.
     */
    private static final String[] strings = new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
    };
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private static final String[] lookupMethodNames = new String[] {
            decodeString(decodeChars("")),
    };
    /**
     * Reuses strings[9], so the name read as a field at the transport step is also the argument
     * passed to the method invoked there.
     */
    private static final String[] injectMethodNames = new String[] {
            strings[9],
    };

    /**
     * Used only for the correlation flag in createExitCallState; beforeExecute fetches the current
     * transaction from the service again.
     */
    private final TransactionMonitor transactionProvider = TransactionMonitorService3.getTransactionMonitor();
    private final DefaultNameResolver exitCallHelper = new DefaultNameResolver();

    /**
     * <p>Places the correlation ID on the remote object.</p>
     *
     * @param environment the intercepted method execution
     */
    @Override
    public void beforeExecute(MethodExecutionEnvironment environment)
    {
        // The superclass step runs even when the checks below end the method early.
        super.beforeExecute(environment);
        Object remoteObject = environment.getInvokedObject();
        TransactionContext5 context = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        // Both a context and its business transaction are required; their absence is logged only
        // at debug level.
        if ((context == null) || (context.getBusinessTransaction() == null))
        {
            logger.debug(strings[4]);
            return;
        }

        if (remoteObject == null)
        {
            logger.warn(strings[8]);
            return;
        }

        try
        {
            Object call = ReflectionUtil.getFieldValue(remoteObject, strings[10]);
            if (call == null)
            {
                logger.warn(strings[7]);
                return;
            }

            // Invokes a one-String-argument method on the call object, passing
            // lookupMethodNames[0] as that argument.
            Object property = ReflectionUtil.invokeMethod(call, strings[3], ReflectionConstants.STRING_PARAM_TYPES, lookupMethodNames);
            if (property == null)
            {
                logger.warn(strings[2]);
                return;
            }

            // A missing transport object is not fatal: the header is still written to the property
            // below.
            Object beaTransport = WebServiceReflectionAccessor.readField(property, injectMethodNames[0]);

            if (beaTransport == null)
            {
                logger.debug(strings[6]);
            }


            // A null or empty header skips both writes, but the method invocation below still runs
            // when the transport object exists.
            String correlationHeader = exitCallHelper.resolveName(context);
            if (StringUtils.isNotEmpty(correlationHeader))
            {
                // The header is written to both objects when the second one exists.
                WebServiceReflectionAccessor.writeField(property, strings[0], correlationHeader);
                if (beaTransport != null)
                {
                    WebServiceReflectionAccessor.writeField(beaTransport, strings[0], correlationHeader);
                }
            }

            if (beaTransport != null)
            {
                // Runs whenever the transport object exists, whether or not a header was written.
                ReflectionUtil.invokeMethod(property, strings[1],
                        ReflectionConstants.STRING_PARAM_TYPES, injectMethodNames);
            }
        }
        catch (ReflectionException2 e)
        {
            // Suppressed reflection failures end the method without logging.
            if (!e.isSuppressed())
            {
                logger.warn(strings[5], e);
            }
        }
    }

    @Override
    protected CallContext getCallDetails(MethodExecutionEnvironment environment)
    {
        Object remoteObj = environment.getInvokedObject();
        // With no invoked object there is no call context to resolve names from.
        return remoteObj == null ? null : new ServiceNameResolver(remoteObj);
    }

    @Override
    protected ExitCall createExitCallFor(MethodExecutionEnvironment environment, CallContext ctx)
    {
        return new WlsJaxRpcServiceEnvironment(environment, ctx);
    }

    @Override
    protected TransactionRecord createExitCallState(MethodExecutionEnvironment environment)
    {
        // When the flag is off, the decision always falls to the superclass.
        if ( transactionProvider.isEnableSoapHeaderCorrelation() ) {

            Object remoteObj = environment.getInvokedObject();

            if (remoteObj != null)
            {
                String inCorrelationId = ReflectionHelper.getStringProperty(remoteObj);

                Object inCntxInfo = ReflectionHelper.getProperty(remoteObj);

                // No exit call when the object already carries correlation data.
                if (StringUtils.isNotEmpty(inCorrelationId) || (inCntxInfo != null)) {
                    return null;
                }
            }
        }
        return super.createExitCallState(environment);
    }

    @Override
    public String getName()
    {
        return nameValue;
    }

    public String getDescription()
    {
        return descriptionValue;
    }
    
    /**
     * XORs each char in place with a key picked by its index modulo 5, then returns the interned
     * string.
     */
    private static String decodeString(char[] buf){int len=buf.length;for(int i=0;len>i;i++){buf[i]=(char)(buf[i]^(i%5==0?'n':i%5==1?'y':i%5==2?':':i%5==3?'\u001c':'('));}return new String(buf).intern();}
    
    private static char[] decodeChars(String str){char[] chars=str.toCharArray();if(chars.length == 1){chars[0]=(char)(chars[0]^'(');}return chars;}
}
