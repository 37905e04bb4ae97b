/*
 * Loads a class by name through the class loader repository that the JMX factory keeps for a given
 * MBean server. It returns the class or null, logs a trace line when a class is found and a debug
 * line when the server has no repository, and takes its log text from strings built at class
 * initialisation by a positional XOR.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import org.apache.log4j.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.loading.ClassLoaderRepository;

public class MBeanClassLoaders {
	public static final String decodedConstant= xorDecode(xorChars(""));

	

	/**
	 * Returns null instead of throwing when the server has no repository. A name the repository
	 * cannot resolve surfaces as the ClassNotFoundException declared here.
	 */
	public static Class loadClass( MBeanServer server, String className, Logger log )	
	throws ClassNotFoundException {
		Class result = null;
		ClassLoaderRepository clr = MBeanServerFactory.getClassLoaderRepository( server );
		
		if( null != clr ) {
			result = clr.loadClass( className );
			if( null != result && log.isTraceEnabled() ) {
				log.trace(messages[2] + className + messages[0] + clr + "" );
			}
		}
		else if( log.isDebugEnabled() ) {
			log.debug(messages[1] + server + "" );
		}
		
		return result;
	}
	/**
	 * Static initialisation completes before any call to loadClass, so these strings are ready
	 * even though they are declared after the method.
	 */
	private final static String[] messages= new String[] {
		xorDecode(xorChars("")),
		xorDecode(xorChars("")),
		xorDecode(xorChars(""))
	};

	private static char[] xorChars( String value ) {
		return value.toCharArray();
	}

	// Reverses the rolling five-byte XOR applied to the string constants
	private static String xorDecode( char[] chars ) {
		for( int i = 0; i < chars.length; i++ ) {
			int key;
			// The key cycles with the index modulo five: index 7 gives remainder 2 and key 102. A
			// second pass over the same array restores the input.
			switch( i % 5 ) {
				case 0:
					key = 119;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 43;
					break;
				default:
					key = 124;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String( chars ).intern();
	}
		
}
