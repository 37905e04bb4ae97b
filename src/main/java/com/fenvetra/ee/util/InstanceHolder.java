/*
 * Lazily builds one shared name resolver bound to IAxisOperation and returns a name for any
 * object. Objects accepted by isInstance yield their QName directly, other objects go through the
 * inherited invokeMethod with defaultValue, and a ReflectionException2 falls through to an empty
 * string.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IAxisOperation;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import org.apache.log4j.Logger;

import javax.xml.namespace.QName;

public class InstanceHolder extends ClassBoundProvider<IAxisOperation> {
	public final static String defaultValue =
			"";
	private static final String [] messages =  new String [] {
		"",
		""
	};
	
	private static InstanceHolder instance;
	
    private static Logger log = Logger.getLogger("");

    /**
     * The unlocked null check skips synchronization once built, and createInstance checks again
     * under the class lock so concurrent first calls create only one instance.
     */
    public static InstanceHolder getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * Create the singleton instance
     */
    private static synchronized InstanceHolder createInstance() {
        if (instance == null) {
            instance = new InstanceHolder();
        }
        return instance;
    }

	private InstanceHolder() {
		super(IAxisOperation.class);
	}


	@Override
	public Object resolveName(Object obj) {
		try {
			if (isInstance(obj)) {
				QName name = ((IAxisOperation)obj).getName();
				if (log.isDebugEnabled()) {
					log.debug(String.format(messages[1], obj, name));
				}
				return name;
			}
			return invokeMethod(obj, defaultValue);
		} catch (ReflectionException2 e) {
			// Suppressed exceptions skip the warning, but both paths return the empty string
			// below.
			if (! e.isSuppressed()) {
				log.warn(messages[0] + e.getMessage(), e);
			}
		}
		return "";
	}
  
}
