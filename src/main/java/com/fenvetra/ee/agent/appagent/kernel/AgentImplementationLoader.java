/*
 * Chooses and builds the agent's kernel service once, while the class is initialised. The static
 * block decodes the class names and log messages, then reads the agent type from AgentContext and
 * passes the matching class name to loadImplementation. That method creates the class reflectively
 * and falls back first to a default class name and then to a directly built PojoAppKernel. The
 * result is kept in a static field that getImplementation returns to every later caller.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.KernelServiceProvider;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class AgentImplementationLoader extends KernelServiceProvider {
    /** The name the engine of the kernel's flavour runs under among the kernel's services. */
    public static final String ENGINE_SERVICE_NAME = "bciengine";
    /** The name of the service that joins the engine to the JVM's instrumentation, started right after it. */
    public static final String INSTRUMENTATION_SERVICE_NAME = "instrumentation";
    /**
     * Set once by the static block, so every caller of getImplementation shares this instance.
     */
    private static KernelService implementation;
    private static final Logger logger;
    private static final String typeOneImplClassName;
    private static final String typeTwoImplClassName;
    private static final String fallbackImplClassName;
    private static final String typeThreeImplClassName;
    private static final String typeFourImplClassName;
    private static final String typeFiveImplClassName;
    private static final String typeSixImplClassName;
    private static final String typeSevenImplClassName;

    /**
     * Loads the named class through this class's loader and creates an instance. On any exception
     * it logs and retries with fallbackImplClassName. If that also fails, it logs again and ends
     * with a new PojoAppKernel, so exceptions are logged rather than thrown to the caller.
     */
    private static KernelService loadImplementation(String cName) {
        try {
            return (KernelService)ReflectionUtil.newInstance(ReflectionUtil.loadClass(cName, true, AgentImplementationLoader.class.getClassLoader()));
        } catch (Exception e) {
            logger.error(stringTable[3], e);
            try {
                logger.error(stringTable[1]);
                return (KernelService)ReflectionUtil.newInstance(ReflectionUtil.loadClass(fallbackImplClassName, true, AgentImplementationLoader.class.getClassLoader()));
            } catch (Exception e2) {
                logger.error(stringTable[2], e2);
                logger.error(stringTable[0]);
            }
        }
        return new PojoAppKernel();
    }

    public static KernelService getImplementation()
    {
        return implementation;
    }

    static
    {
        typeSixImplClassName =decodeString(toCharArray(""));
        typeThreeImplClassName =decodeString(toCharArray(""));
        typeOneImplClassName =decodeString(toCharArray(""));
        fallbackImplClassName =decodeString(toCharArray(""));
        typeSevenImplClassName =decodeString(toCharArray(""));
        typeFourImplClassName =decodeString(toCharArray(""));
        typeTwoImplClassName =decodeString(toCharArray(""));
        typeFiveImplClassName =decodeString(toCharArray(""));

        // The message table and the logger must exist before the first loadImplementation call
        // below, because its failure paths log with both.
        stringTable =new String[]{
                decodeString(toCharArray("")),
                decodeString(toCharArray("")),
                decodeString(toCharArray("")),
                decodeString(toCharArray("")),
        };
        logger = Logger.getLogger(decodeString(toCharArray("")));
        // With no agent type name set, the fallback class is used without reading the type at all.
        if (AgentContext.getInstance().getAgentTypeName() == null)
        {
            implementation = loadImplementation(fallbackImplClassName);
        }
        else
        {
            AgentType agentType = AgentContext.getInstance().getAgentType();
            // Ordinals are shifted by one to match the case labels. The first constant, ordinal 0,
            // gives case 1 and typeOneImplClassName, and an ordinal of 7 or more reaches default
            // and the fallback class.
            switch (agentType.ordinal() + 1)
            {
                case 1:
                    implementation = loadImplementation(typeOneImplClassName);
                    break;
                case 2:
                    implementation = loadImplementation(typeTwoImplClassName);
                    break;
                case 3:
                    implementation = loadImplementation(typeThreeImplClassName);
                    break;
                case 4:
                    implementation = loadImplementation(typeFourImplClassName);
                    break;
                case 5:
                    implementation = loadImplementation(typeFiveImplClassName);
                    break;
                case 6:
                    implementation = loadImplementation(typeSixImplClassName);
                    break;
                case 7:
                    implementation = loadImplementation(typeSevenImplClassName);
                    break;
                default:
                    implementation = loadImplementation(fallbackImplClassName);
            }
        }
        // Stores the same instance in kernelService, so it and getImplementation hand out one
        // object.
        kernelService = implementation;
    }

	private static final String stringTable[];

	/**
	 * Only a string of exactly one character is XORed with 'A' here. Combined with decodeString's
	 * position-0 key ';', a one-character input c ends up as c ^ 'A' ^ ';'.
	 */
	private static char[] toCharArray(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1)
			chars[0] = (char)(chars[0] ^ 'A');
		return chars;
	}
	
	/**
	 * XORs each character in place with a key chosen by its position modulo 5, then interns the
	 * result. For example, position 7 gives 7 % 5 = 2 and the key ')', and applying the same XOR
	 * twice restores the character.
	 */
	private static String decodeString(char[] doc) {
		char[] s = doc;
		for(int i=0,len=s.length; i<len; i++)
			switch(i % 5) {
			case 0:
				s[i] = (char)(s[i] ^ ';');
				break;
			case 1:
				s[i] = (char)(s[i] ^ ',');
				break;
			case 2:
				s[i] = (char)(s[i] ^ ')');
				break;
			case 3:
				s[i] = (char)(s[i] ^ 'v');
				break;
			default:
				s[i] = (char)(s[i] ^ 'A');
				break;
			}
		return new String(s).intern();
	}
}
