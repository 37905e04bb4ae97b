/*
 * Writes a correlation header onto an intercepted HTTP connection object and turns the
 * connection's URL into exit call information. At class load, a getter method and a declared field
 * of URLConnection are looked up reflectively. Each one stays null if its lookup fails, and the
 * field is made accessible. createExitCall calls the getter on the connection and builds the exit
 * call info from the URL with ExitPointFactory. captureEntryState invokes a two-String header
 * method on the connection. It passes a fixed header name and a value built from the transaction
 * context, or the no-correlation value when there is no context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitPointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

public class Oc4jHttpCorrelationInterceptor extends AbstractHttpInterceptor {
 
    /**
     * Also used as the logger name.
     */
    private static final String name = decodeString(decodeChars(""));
    public static final String description = decodeString(decodeChars(""));
    private static final String headerMethodName = decodeString(decodeChars(""));
    private static final String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
    /**
     * Matches the two String arguments passed to headerMethodName in captureEntryState.
     */
    private static final Class[] headerMethodParamTypes = new Class[]{String.class, String.class};
    /**
     * The registry ordinal for this interceptor, returned by getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Oc4JHTTPCorrelationInterceptor.ordinal();

    /**
     * When null, findCorrelationTarget returns null for every connection.
     */
    private static final Method urlGetterMethod;
    private static final Field urlField;
    /**
     * Declared above the static block, so the logger is already set when that block logs lookup
     * failures. Static fields initialize in textual order, so moving it below the block would
     * leave it null there.
     */
    private static final Logger logger = Logger.getLogger(name);

    // Both lookups stay null when they fail.
    static {
        // Locals hold each lookup result so that every final field is assigned exactly once, even
        // on failure.
        Method getterMethod = null;
        try {
            // getMethod finds only public methods; no parameter types are given, so the
            // no-argument overload is used.
            getterMethod = URLConnection.class.getMethod(decodeString(decodeChars("")));
        }
        catch (NoSuchMethodException e) {
            logger.error(decodeString(decodeChars("")), e);
        }
        urlGetterMethod = getterMethod;

        Field urlF = null;
        try {
            // getDeclaredField searches only URLConnection's own fields, whatever their access.
            // Failures from this call or from setAccessible are both caught by the broad catch
            // below.
            urlF = URLConnection.class.getDeclaredField(decodeString(decodeChars("")));
            urlF.setAccessible(true);
        }
        catch (Exception e) {
            logger.error(decodeString(decodeChars("")), e);
        }
        urlField = urlF;
    }

    @Override
    protected void captureEntryState(Object object, String methodName, String signature, Object[] args, Throwable exception, Object returnValue, TransactionContext5 transactionContext, int count) {
        // Without a context, the no-correlation value is still sent.
        String correlationHeaderValue = transactionContext != null ? TransactionDefinitionSet.buildHeader(transactionContext, transactionContext.getRecord()) : TransactionDefinitionSet.getNoCorrelationHeader();
        try {
            // strings[1] is the header name and the second element is its value.
            ReflectionUtil.invokeMethod(object, headerMethodName, headerMethodParamTypes, new String[]{strings[1], correlationHeaderValue});
            if (logger.isDebugEnabled()) {
                logger.debug(strings[2]);    
            }
        }
        catch (ReflectionException2 e) {
            // Suppressed reflection failures are dropped without logging.
            if (!e.isSuppressed()) {
                logger.error(strings[0] + object, e);                
            }
        }
    }

    @Override
    protected HttpExitCallInfo createExitCall(Object httpConnectionObj, String methodName, String signature, Object[] args) {
        return Oc4jHttpCorrelationInterceptor.this.findCorrelationTarget(httpConnectionObj);
    }

    @Override
    public String getName() {
        return Oc4jHttpCorrelationInterceptor.name;
    }

    @Override
    public String getDescription() {
        return Oc4jHttpCorrelationInterceptor.description;
    }

    /**
     *
     * @param httpUrlConnection the intercepted connection
     * @return A ExitCall listing if correlation is available otherwise null.
     */
    private HttpExitCallInfo findCorrelationTarget(Object httpUrlConnection)
    {
        if (urlGetterMethod == null) return null; // nothing to do
        try {
            // invoke takes no arguments. A wrong return type or a failing invoke lands in the
            // catch below.
            final URL httpURL = (URL) urlGetterMethod.invoke(httpUrlConnection);
            if (logger.isDebugEnabled()) {
                // The URL and message parts are concatenated only when debug logging is on.
                logger.debug(strings[7]  + httpURL + strings[6] + strings[5] + strings[4]);
            }
            // A connection with no URL gives no exit call.
            if (httpURL == null) {
                return null;
            }
            return ExitPointFactory.fromUrl(httpURL);

        }
        catch (Exception e) {
            logger.error(strings[3], e);
        }

        // Reached only after an exception has been logged.
        return null;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }
    
    /**
     * XORs each char in place with a key picked by its index modulo 5, then returns the interned
     * string.
     */
    private static String decodeString(char[] buf){int len=buf.length;for(int i=0;len>i;i++){buf[i]=(char)(buf[i]^(i%5==0?'P':i%5==1?'s':i%5==2?'S':i%5==3?'i':'K'));}return new String(buf).intern();}
    
    private static char[] decodeChars(String str){char[] chars=str.toCharArray();if(chars.length == 1){chars[0]=(char)(chars[0]^'K');}return chars;}
}
