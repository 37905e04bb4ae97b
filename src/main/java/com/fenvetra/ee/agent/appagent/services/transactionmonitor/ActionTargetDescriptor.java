/*
 * Describes one Struts-style action invocation. configure stores the action name, the method name
 * and the invocation target. The class getters then lazily read through two fields of the target
 * to find the action object's runtime class. Resolution runs once per configure or reset, and a
 * failed attempt keeps resolveAttempted set, so later getters return null without retrying. reset
 * clears every field before delegating to the base reset, which lets one instance be reused across
 * transactions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptorBase;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class ActionTargetDescriptor extends AbstractInterceptorBase implements StrutsTransactionContext
{
    private String actionName;

    private String methodName;

    private Object target;

    private Class<?> targetClass;

	private boolean resolveAttempted;
	
	private static final String strings[] = 
	{
		decodeXorString(toXorCharArray("")),
		decodeXorString(toXorCharArray("")),
		decodeXorString(toXorCharArray("")),
		decodeXorString(toXorCharArray("")),
		decodeXorString(toXorCharArray("")),
		decodeXorString(toXorCharArray("")),
		decodeXorString(toXorCharArray("")),
		decodeXorString(toXorCharArray("")),
		decodeXorString(toXorCharArray("")),
		decodeXorString(toXorCharArray("")),
		decodeXorString(toXorCharArray("")),
	};

    private static Logger logger = Logger.getLogger(decodeXorString(toXorCharArray("")));

    @Override
    public void reset()
    {
        actionName = null;
        methodName = null;
        targetClass = null;
        target = null;
        resolveAttempted = false;
        super.reset();
    }

    /**
     * Returns this so a caller can configure and return the descriptor in one expression. Clearing
     * targetClass and resolveAttempted makes the next class getter resolve against the new target.
     */
    public ActionTargetDescriptor configure(String actionName, String methodName, Object target)
    {
        this.actionName = actionName;
        this.methodName = methodName;
        this.target = target;
        this.targetClass = null;
        this.resolveAttempted = false;
        return this;
    }

    public String getActionName()
    {
        return actionName;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public String getActionClassName()
    {
        resolveTargetClass();
        return targetClass != null ? targetClass.getName() : null;
    }

    /**
     * This call could result in a call to {@link #resolveTargetClass()},
     * and may affect changes in this object's state.
     *
     * @return The simple class name of the target for the action being
     * invoked, or null if unknown because the class per {@link #getActionClassName()}
     * is not ascertainable.
     */
    public String getTargetSimpleClassName()
    {
        resolveTargetClass();
        return targetClass != null ? targetClass.getSimpleName() : null;
    }

    /**
     * Resolves the target class through reflection. After a failed attempt
     * {@link #resolveAttempted} stays true, so no further attempts are made.
     *
     * @return The resolved target class, or null if it is unresolved.
     */
    private Class<?> resolveTargetClass()
    {
        int counter = AgentFlags.stateCounter;
        // Only the first call after configure or reset does any work. Once targetClass is set this
        // condition stays false, so clearing resolveAttempted on success does not change later
        // calls.
        if (targetClass == null && !resolveAttempted)
        {
            try
            {
                // The flag is set before the reflective reads, so a ReflectionException2 leaves it
                // true and blocks retries.
                resolveAttempted = true;

                // The first hop reads a named field from the target. A null value ends resolution
                // with a warning and no class.
                Object actionProxy = ReflectionUtil.getFieldValue(target, strings[3]);

                if (actionProxy != null)
                {
                    // The second hop takes the runtime class of the held object, so a subclass
                    // reports its own name rather than the declared type.
                    Object actionObject = ReflectionUtil.getFieldValue(actionProxy, strings[6]);

                    if (actionObject != null)
                    {
                        this.targetClass = actionObject.getClass();
                        resolveAttempted = false;

                        if (counter != 0)
                        {
                            logger.warn(strings[2]);
                        }
                    }
                    else
                    {
                        logger.warn(strings[2]);
                    }

                    if (counter != 0)
                    {
                        logger.warn(strings[1]);
                    }
                }
                else
                {
                    logger.warn(strings[1]);
                }
            }
            catch (ReflectionException2 ex)
            {
                // A null target is reported with a fixed placeholder instead of its toString.
                logger.error(strings[0] +
                        (target != null ? target.toString() : strings[5]) +
                		strings[4] + ex.toString(), ex);
            }
        }

        return targetClass;
    }

    @Override
    public String toString()
    {
    	int counter = AgentFlags.stateCounter;
        StringBuilder sb = new StringBuilder();

        sb.append(strings[8]);
        sb.append(strings[10]).append(actionName).append('\'');
        sb.append(strings[9]).append(methodName).append('\'');
        sb.append(strings[7]).append(target).append('\'');
        sb.append('}');
        
        String retval = sb.toString();

        // When stateFlag is set, toString also increments the shared AgentFlags.stateCounter,
        // which changes which warnings resolveTargetClass logs.
        if (AgentFlags.stateFlag)
        {
        	counter++;
        	AgentFlags.stateCounter = counter;
        }
        
        return retval;
    }
	
	/**
	 * Only a one-character string has its char XORed here before the cyclic pass; longer or empty
	 * strings pass through unchanged.
	 */
	private static char[] toXorCharArray(String s)
	{
		char[] ca = s.toCharArray();
		
		if (ca.length == 1)
		{
			ca[0] = (char) (ca[0] ^ 0x5c);
		}
		
		return ca;
	}
	
	// Decodes an XOR-obfuscated string constant.
	private static String decodeXorString(char[] ca)
	{
		int length = ca.length;
		
		for (int i = 0; i < length; i++)
		{
			// The key repeats every five characters and is chosen by i % 5, so index 7 takes the
			// same key as index 2.
			ca[i] = (char) (ca[i] ^ (
			(i % 5 == 0) ? 56 :
			(i % 5 == 1) ? 59 :
			(i % 5 == 2) ? 37 :
			(i % 5 == 3) ? 13 : 92));
		}
		
		return new String(ca).intern();
	}
}
