/*
 * Holds the details of one Struts action invocation: the action class, the action name, the
 * request parameters and a transaction name. It fills them by reflection on the action object, on
 * a helper class loaded beside the action, or on a parent context. Instances are reusable: reset
 * clears the per-invocation fields, and resolveName or resolveWithParent refill them and return
 * the same object. Method lookups are kept in small static per-class caches shared by all
 * instances. Three static flags turn a lookup path off for the whole class after its first
 * failure, after which only the action's simple class name is used.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptorBase;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.BoundedCache;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StrutsActionContext extends AbstractInterceptorBase implements StrutsTransactionContext
{
    /**
     * Message texts, read by index in the log calls below; each entry is decoded once when the
     * class loads.
     */
    private static final String[] STRINGS = new String[] {
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
    };

    private static final Logger logger = Logger.getLogger(decodeString(xorChars("")));

    public static final String UNKNOWN_NAME;

    public static final String ACTION_PATH_METHOD;

    public static final String GET_PATH_METHOD;

    public static final String PARENT_CONTEXT_METHOD;
    public static final String PARENT_NAME_METHOD;

    public static final String ACTION_HELPER_CLASS;

    public static final String ACTION_NAME_METHOD;

    /**
     * Each constant decodes its own input, so the order of these assignments has no effect on
     * their values.
     */
    static
    {
        ACTION_NAME_METHOD = decodeString(xorChars(""));
        UNKNOWN_NAME = decodeString(xorChars(""));
        PARENT_NAME_METHOD = decodeString(xorChars(""));
        ACTION_PATH_METHOD = decodeString(xorChars(""));
        ACTION_HELPER_CLASS = decodeString(xorChars(""));
        GET_PATH_METHOD = decodeString(xorChars(""));
        PARENT_CONTEXT_METHOD = decodeString(xorChars(""));
    }

    /**
     * Flush out the context for reuse.
     */
    @Override public void reset()
    {
        // Parameters get a new map rather than having the old one cleared, because
        // resolveWithParent can store the helper's own map here and clearing it would change that
        // object.
        actionClass = null;
        resolvedName = null;
        actionName = null;
        parameters = CollectionUtils2.newMap();
        parentContext = null;
    }

    /**
     * Empties the five method caches but leaves the failure flags set, so a lookup path that was
     * turned off stays off.
     */
    public static void clearCaches()
    {
        methodByClassCache.clear();
        servletMethodCache.clear();
        helperMethodCache.clear();
        helperNameMethodCache.clear();
        helperParamsMethodCache.clear();
    }
    /**
     * Each cache is bounded to a size of 4 and keyed by the runtime class whose method was looked
     * up.
     */
    private static BoundedCache<Class, Method> methodByClassCache =
            new BoundedCache<Class, Method>(4);

    private static BoundedCache<Class, Method> servletMethodCache =
            new BoundedCache<Class, Method>(4);

    private static BoundedCache<Class, Method> helperMethodCache =
            new BoundedCache<Class, Method>(4);

    private static BoundedCache<Class, Method> helperNameMethodCache =
            new BoundedCache<Class, Method>(4);

    private static BoundedCache<Class, Method> helperParamsMethodCache =
            new BoundedCache<Class, Method>(4);

    /**
     * Once set, resolveWithParent skips all reflection and falls back to the simple class name; a
     * failure while resolving the transaction name also sets it.
     */
    private static AtomicBoolean helperLookupFailed = new AtomicBoolean(false);

    /**
     * Once set, resolveName returns the simple class name without any reflection.
     */
    private static AtomicBoolean servletLookupFailed = new AtomicBoolean(false);

    /**
     * Plays the same role for the three-argument constructor.
     */
    private static AtomicBoolean constructorLookupFailed = new AtomicBoolean(false);
    private Class actionClass;
    private String resolvedName;
    private String actionName;
    /**
     * Starts as an empty map, so getParameters returns it until a helper call stores another one.
     */
    private Map<String, String[]> parameters = CollectionUtils2.newMap();
    private Object parentContext;

    public StrutsActionContext()
    {
    }

    public StrutsActionContext(Class actionClass, Object actionObject, boolean isServlet)
    {
        //Always save the action class.
        this.actionClass = actionClass;

        //Optimization -- if we know that sections of the logic in this
        //constructor has failed, then don't even do it again.
        if(constructorLookupFailed.get())
        {
            resolvedName = UNKNOWN_NAME;
            actionName = actionClass.getSimpleName();
            return;
        }

        try
        {
            // Keyed by the action object's runtime class, not by actionClass; a null actionObject
            // throws here, and the generic catch turns that into the class-name fallback and sets
            // the flag.
            Method getPathMethod = servletMethodCache.get(actionObject.getClass());
            if(getPathMethod == null)
            {
                getPathMethod = actionObject.getClass().getMethod(GET_PATH_METHOD, ReflectionConstants.NO_PARAM_TYPES);
                getPathMethod.setAccessible(true);
                servletMethodCache.put(actionObject.getClass(), getPathMethod);
            }

            // A null or empty path makes the charAt check below throw, which the generic catch
            // handles the same way.
            String extractedPath = (String) getPathMethod.invoke(actionObject, ReflectionConstants.NO_ARGS);
            if(logger.isDebugEnabled())
                logger.debug(STRINGS[1] + extractedPath);

            // A leading slash is dropped, so "/orders/list" becomes "orders/list"; a path without
            // one is kept as it is.
            if (extractedPath.charAt(0) == '/') {
                actionName = extractedPath.substring(1);
                if (AgentFlags.flowSelector != 0) {
                    actionName = extractedPath;
                }
            } else {
                actionName = extractedPath;
            }
        }
        catch (NoSuchMethodException e)
        {
            constructorLookupFailed.set(true);
            logger.warn(STRINGS[2] + e);
            actionName = actionClass.getSimpleName();
        }
        catch(Exception e)
        {
            constructorLookupFailed.set(true);
            logger.warn(STRINGS[0], e);
            actionName = actionClass.getSimpleName();
        }

        // Whatever path was taken, the transaction name is left unknown; only resolveWithParent
        // can set a real one.
        resolvedName = UNKNOWN_NAME;
    }

    /**
     * Finds the action name through the path method of the action object.
     *
     * @param actionClass  The action class.
     * @param actionObject The action object.
     * @return An instance of 'this' having filled in all context information.
     */
    public StrutsActionContext resolveName(Class actionClass, Object actionObject)
    {
        boolean dbg = logger.isDebugEnabled();

        //Always save the action class.
        this.actionClass = actionClass;

        //Optimization -- if we know that sections of the logic in this
        //constructor has failed, then don't even do it again.
        if(servletLookupFailed.get())
        {
            resolvedName = UNKNOWN_NAME;
            actionName = actionClass.getSimpleName();
            return this;
        }

        try
        {
            if(dbg)
            {
                logger.debug(STRINGS[11] + actionClass);
                logger.debug(STRINGS[9] + actionObject);
            }

            // Uses its own cache, separate from the constructor's, so the two paths look the
            // method up independently.
            Method getPathMethod = methodByClassCache.get(actionObject.getClass());
            if(getPathMethod == null)
            {
                getPathMethod = actionObject.getClass().getMethod(GET_PATH_METHOD, ReflectionConstants.NO_PARAM_TYPES);
                getPathMethod.setAccessible(true);
                methodByClassCache.put(actionObject.getClass(), getPathMethod);
            }

            String extractedPath = (String) getPathMethod.invoke(actionObject, ReflectionConstants.NO_ARGS);

            if(dbg)
            {
                logger.debug(STRINGS[10] + extractedPath);
                logger.debug(STRINGS[7] +  actionClass.getSimpleName());

            }


            // Same slash handling as the constructor: "/cart" gives the action name "cart".
            if (extractedPath.charAt(0) == '/') {
                actionName = extractedPath.substring(1);
                if(dbg)
                {
                    logger.debug(STRINGS[12] + actionName);
                }
                if (AgentFlags.flowSelector != 0) {
                    actionName = extractedPath;
                }
            } else {
                actionName = extractedPath;
            }
        }
        catch (NoSuchMethodException e)
        {
            logger.warn(STRINGS[13] + e);
            actionName = actionClass.getSimpleName();
            if(logger.isDebugEnabled())
            {
                logger.debug(STRINGS[8] + actionName);
            }

            // From now on every instance skips this lookup and uses the simple class name.
            servletLookupFailed.set(true);
        }
        catch(Exception e)
        {
            logger.warn(STRINGS[14], e);
            actionName = actionClass.getSimpleName();
            if(logger.isDebugEnabled())
            {
                logger.debug(STRINGS[8] + actionName);
            }

            servletLookupFailed.set(true);
        }

        resolvedName = UNKNOWN_NAME;
        return this;
    }

    /**
     * Finds the action name and parameters through a helper class loaded by the action's class loader, and the
     * transaction name through the action object or the parent context.
     *
     * @param actionClass The action class.
     * @param actionObject The action object.
     * @param parentContext The parent context.
     * @return An instance of 'this' having filled in all context information.
     */
    public StrutsActionContext resolveWithParent(Class actionClass, Object actionObject, Object parentContext)
    {
        final int flowSelector = AgentFlags.flowSelector;

        this.actionClass = actionClass;
        this.parentContext = parentContext;

        //Optimization -- if we know that sections of the logic in this
        //constructor has failed, then don't even do it again.
        if(helperLookupFailed.get())
        {
            resolvedName = UNKNOWN_NAME;
            actionName = actionClass.getSimpleName();
            return this;
        }

        //----------- Extract the action name and parameterMap.

        try
        {
            // The helper is loaded through the action class's own loader. A class with a null
            // loader throws here, and the generic catch treats that like any other failure.
            Class actionInvocationHelperClass = actionClass.getClassLoader().loadClass(ACTION_HELPER_CLASS);
            Method getUtilMethod = helperMethodCache.get(actionInvocationHelperClass);
            if(getUtilMethod == null)
            {
                // All three helper methods are public and take no arguments; each is looked up by
                // name once per helper class and then served from its cache.
                getUtilMethod = actionInvocationHelperClass.getMethod(STRINGS[17]);
                helperMethodCache.put(actionInvocationHelperClass, getUtilMethod);
            }

            Method getActionNameMethod = helperNameMethodCache.get(actionInvocationHelperClass);
            if(getActionNameMethod == null)
            {
                getActionNameMethod = actionInvocationHelperClass.getMethod(STRINGS[21]);
                helperNameMethodCache.put(actionInvocationHelperClass, getActionNameMethod);
            }

            Method getParametersMethod = helperParamsMethodCache.get(actionInvocationHelperClass);
            if(getParametersMethod == null)
            {
                getParametersMethod = actionInvocationHelperClass.getMethod(STRINGS[20]);
                helperParamsMethodCache.put(actionInvocationHelperClass, getParametersMethod);
            }

            // The first method is called with a null target, so it must be static; it returns the
            // object that the name and parameter methods are then called on.
            Object util = getUtilMethod.invoke(null);

            String name = (String) getActionNameMethod.invoke(util, ReflectionConstants.NO_ARGS);
            Map parameters = (Map) getParametersMethod.invoke(util, ReflectionConstants.NO_ARGS);

            this.actionName = name;
            // The returned map is stored as is, without checking that its values are string
            // arrays.
            this.parameters = parameters;
        }
        catch(NoSuchMethodException e)
        {
            logger.warn(STRINGS[16] + e);
            // On any failure here the parameters keep their previous value, which after reset is
            // an empty map.
            actionName = actionClass.getSimpleName();
            helperLookupFailed.set(true);
        }
        catch(ClassNotFoundException e)
        {
            logger.warn(STRINGS[15] + e);
            actionName = actionClass.getSimpleName();
            helperLookupFailed.set(true);
        }
        catch(Exception e)
        {
            logger.warn(STRINGS[22], e);
            actionName = actionClass.getSimpleName();
            helperLookupFailed.set(true);
        }

        //----------- Resolve the transaction name from the action object, else from the parent context.

        if(actionObject == null)
        {
            // Without an action object the transaction name is marked unknown.
            resolvedName = UNKNOWN_NAME;
            if (flowSelector == 0) return this;
        }

        try
        {
            // Asks the action object first. Only when that gives null does it ask the parent
            // context for an object and read the name from that object.
            resolvedName = (String) ReflectionUtil.invokeMethod(actionObject, ACTION_NAME_METHOD);

            if (resolvedName == null) {
                Object securityInterceptor = ReflectionUtil.invokeMethod(parentContext, PARENT_CONTEXT_METHOD);
                if (securityInterceptor != null) {
                    String s = (String) ReflectionUtil.invokeMethod(securityInterceptor, PARENT_NAME_METHOD);
                    resolvedName = s;
                    if (flowSelector == 0) return this;
                }

                // Reached when the parent context yields no object, so the name falls back to
                // unknown.
                resolvedName = UNKNOWN_NAME;
            }
        }
        catch(ReflectionException2 re)
        {
            //---- Log information about the failure (if any).
            if(!re.isSuppressed())
            {
                logger.warn(STRINGS[19] + re);
            }

            //---

            resolvedName = UNKNOWN_NAME;
            // A failure in name resolution also turns off the helper path for all later calls, not
            // just this lookup.
            helperLookupFailed.set(true);
        }
        catch(Exception e)
        {
            logger.warn(STRINGS[18], e);
            resolvedName = UNKNOWN_NAME;
            helperLookupFailed.set(true);
        }

        return this;
    }

    //~ --------------------------------------- STANDARD ACCESSOR METHODS

    public String getActionClassName()
    {
        // Throws if no action class has been set, for example right after reset.
        return actionClass.getName();
    }

    /** A Struts 1 action runs its one execute method: there is no method name for a rule to match. */
    public String getMethodName()
    {
        return null;
    }

    public String getSimpleClassName()
    {
        return actionClass.getSimpleName();
    }

    public String getTransactionName()
    {
        // A null name, as after reset or when the parent gives null, is reported as unknown.
        if(resolvedName == null)
            return UNKNOWN_NAME;

        return resolvedName;
    }

    public String getActionName()
    {
        return actionName;
    }

    public Map<String, String[]> getParameters()
    {
        return parameters;
    }

    @Override
    public String toString()
    {
        // Writes labels from the message table followed by each value, with the transaction and
        // action names quoted and the whole closed by ']'.
        StringBuilder b = new StringBuilder();
        b.append(STRINGS[5]);
        b.append(STRINGS[6]).append(getSimpleClassName());
        b.append(STRINGS[4]).append(getTransactionName()).append('\'');
        b.append(STRINGS[3]).append(getActionName()).append('\'');
        b.append(']');

        return b.toString();
    }

    /**
     * A one-character input gets that character XOR-ed with the key that decodeString uses at
     * index 0, so the pair cancels out for it; longer inputs pass through unchanged.
     */
    private static char[] xorChars(String maskStr)
    {
        char[] result = maskStr.toCharArray();
        if(result.length == 1)
        {
            result[0] = (char) (result[0] ^ 0x78);
            return result;
        }
        return result;
    }

    /**
     * Overwrites the given array in place, XOR-ing each character with one of five keys cycled by
     * index, and returns the interned result.
     */
    private static String decodeString(char[] masked)
    {
        for(int i = 0, maskedLength = masked.length; i < maskedLength; i++)
        {
            char c = masked[i];
            int extra = -1;
            switch(i % 5)
            {
                case 0:
                    extra = 0x78;
                    break;
                case 1:
                    extra = 0x0D;
                    break;
                case 2:
                    extra = 0x54;
                    break;
                case 3:
                    extra = 0x2C;
                    break;
                default:
                    extra = 0x78;
                    break;
            }
            masked[i] = (char) (c ^ extra);
        }
        return new String(masked).intern();
    }
}
