/*
 * Wraps the app-tier node lookup in a class that forwards each call to AppTierNodeDeterminerImpl
 * only when class setup succeeded. The static block decodes its strings, then calls
 * ensureAgentJarOnClassPath. That method appends a jar found beside this class's own jar to the
 * class loader when no URL already on the loader ends with that name. The constructor creates the
 * delegate only if that step returned true. Otherwise it prints a message and leaves the delegate
 * null, and every method then answers with null, false or an UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAppTierNodeDeterminer;
import com.fenvetra.ee.agent.appagent.ModifiedClassDefinition;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;

public class AppTierNodeDeterminer implements IAppTierNodeDeterminer{

    public static final String agentJarName;
    public static final String auxiliaryName;
    private static final boolean jarPresent;
    private final IAppTierNodeDeterminer delegate;
    private static final String[] strings;

    static {
        auxiliaryName = decode("");
        agentJarName = decode("");
        // The strings array must be filled before ensureAgentJarOnClassPath runs, because that
        // method reads entries 0 and 1.
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
        };
        jarPresent = AppTierNodeDeterminer.ensureAgentJarOnClassPath();
    }
    public AppTierNodeDeterminer() {
        if(jarPresent) {
            this.delegate = new AppTierNodeDeterminerImpl();
        } else {
            System.out.println(strings[2]);
            this.delegate = null;
        }
    }
    @Override
    public void setControllerConfigFile(String controllerConfigFile){
    	// With a null delegate the setting is dropped without any notice.
    	if(delegate!=null)
    		delegate.setControllerConfigFile(controllerConfigFile);
    }
    @Override
    public String[] getAppTierNode(){
    	if(delegate!=null)
    		return delegate.getAppTierNode();
    	return null;
    }
    public boolean isCompatibleWithJavaAgent(String platform){
    	if(delegate!=null)
    		return delegate.isCompatibleWithJavaAgent(platform);
    	return false;
    }

    @Override
    public Object executeGenericFunction(String fname, Object... fparams) throws UnsupportedOperationException {
        if(delegate!=null)
            return delegate.executeGenericFunction(fname, fparams);
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsBootstrapClassPath(){
        if(delegate!=null)
            return delegate.supportsBootstrapClassPath();
        return false;
    }

	@Override
	public Collection<ModifiedClassDefinition> getModifiedClassDefinitions() {
		if(delegate!=null)
			return delegate.getModifiedClassDefinitions();
		return null;
	}

    /**
     * Adds the jar lying next to this class's jar to the class loader when it is not
     * already on its path.
     */
    private static boolean ensureAgentJarOnClassPath() {
        try {
            ClassLoader cl = AppTierNodeDeterminer.class.getClassLoader();
            // Only a URLClassLoader exposes its URL list, so any other loader makes the whole
            // check return false.
            if(!(cl instanceof URLClassLoader)) {
                return false;
            }
            URLClassLoader ucl = (URLClassLoader) cl;
            URL[] urls = ucl.getURLs();
            if(urls == null) {
                return false;
            }
            boolean found = false;
            for(URL u: urls) {
                String url = u.getFile();
                // The match is by file-path suffix, so a jar of that name in any directory counts
                // as already present.
                if(url != null && url.endsWith(strings[0])) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                // The sibling jar is looked for in the directory that holds this class's own code
                // source. A null code source throws here, and the catch below turns that into
                // false.
                String clUrl = AppTierNodeDeterminer.class.getProtectionDomain().getCodeSource().getLocation().getFile();
                File f = new File(clUrl);
                f = new File(f.getParent(), strings[0]);
                if(f.exists()) {
                    addUrlToClassLoader(ucl, f);
                }
            }
            // True is returned even when the sibling file is absent. Only a non-URL loader, a null
            // URL list or a thrown error gives false.
            return true;
        } catch(Throwable t) {
            t.printStackTrace(System.err);
        }
        return false;
    }

    /**
     * getDeclaredMethod searches only the loader's exact runtime class, so a subclass that does
     * not itself declare the method throws here and the caller returns false. The accessible flag
     * is restored in finally whether or not the invocation succeeds.
     */
    private static void addUrlToClassLoader(URLClassLoader ucl, File jar) throws Exception {
        Method m = ucl.getClass().getDeclaredMethod(strings[1], URL.class);
        boolean wasAccessible = m.isAccessible();
        m.setAccessible(true);
        try {
            m.invoke(ucl, jar.toURI().toURL());
        } finally {
            m.setAccessible(wasAccessible);
        }
    }

    @Override
    public boolean supportsDottedJavaAgentVersion() {
        if(delegate!=null)
            return delegate.supportsDottedJavaAgentVersion();
        return false;
    }

    // XOR-decodes an embedded string with a repeating five-character key.
    private static String decode(String encoded) {
        char[] s = encoded.toCharArray();
        // Example: position 6 gives 6 % 5 = 1 and key 68. Because XOR with the same key twice
        // restores the character, one routine serves both directions.
        for(int i=0,len=s.length; i<len; i++)
            switch(i % 5) {
            case 0:
                s[i] = (char)(s[i] ^ 74);
                break;
            case 1:
                s[i] = (char)(s[i] ^ 68);
                break;
            case 2:
                s[i] = (char)(s[i] ^ 119);
                break;
            case 3:
                s[i] = (char)(s[i] ^ 66);
                break;
            default:
                s[i] = (char)(s[i] ^ 68);
                break;
            }
        return new String(s).intern();
    }
}
