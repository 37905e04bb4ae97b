package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Resolves JDBC providers and connection urls.
 */
public class FlushCounter {
    private static final String[] strings = new String[] { 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")), 
    decryptString(toXorChars("")) };

    private static final Logger logger = Logger.getLogger(
        decryptString(toXorChars("")));
    private static Map<String,JDBCProvider> urlPrefixProviders =
        new HashMap<String,JDBCProvider>(16 * 2);

    /**
     * Url method names keyed by provider. A provider is removed when its url
     * can not be read.
     */
    private static ConcurrentMap<JDBCProvider,Object> providerDriverNames =
        new ConcurrentHashMap<JDBCProvider,Object>(8);

    /**
     * Object to use when locking.
     */
    private static Object lock = new Object();

    /**
     * Number of urls found already tagged on the connection.
     */
    private static volatile int nativeUrlCount = 0;

    /**
     * Number of urls read from the connection metadata.
     */
    private static volatile int fallbackUrlCount = 0;

    /**
     * Cache of connection url methods, keyed by the JDBC driver connection
     * class. Weak keys and weak values are used.
     */
    private static Map<Class,Method> methodCache =
        new BoundedCache<Class,Method>(32, ConcurrentReferenceHashMap.ReferenceType.WEAK,
            ConcurrentReferenceHashMap.ReferenceType.WEAK);

    /**
     * This is a cache at the VM level for mapping url to jdbc-provider. The
     * keys to this cache is the name of the jdbc url
     */
    protected static Map<String,JDBCProvider> providerCache =
        new ConcurrentHashMap<String,JDBCProvider>(32);
    
    /**
     * Configure the default settings for JDBC instrumentation.
     */
    static {
        // Set the url method name for each supported vendor.
        providerDriverNames.put(JDBCProvider.ORACLE, strings[21]);
        providerDriverNames.put(JDBCProvider.MYSQL, strings[21]);
        providerDriverNames.put(JDBCProvider.POSTGRES, strings[21]);
        providerDriverNames.put(JDBCProvider.JTDS_SQL_SERVER, strings[21]);
        providerDriverNames.put(JDBCProvider.SQL_SERVER, strings[22]);
        providerDriverNames.put(JDBCProvider.JNET_SQL_SERVER, strings[22]);
        providerDriverNames.put(JDBCProvider.DB2, strings[25]);

		// Set up the url map
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.ORACLE);
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.MYSQL);
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.DB2);
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.DERBY);
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.SQL_SERVER);
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.SYBASE);
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.POINTBASE);
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.POSTGRES);
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.JNET_SQL_SERVER);
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.JTDS_SQL_SERVER);
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.ADVANTAGE);
		urlPrefixProviders.put(
			decryptString(toXorChars("")), JDBCProvider.INFORMIX);

        // Run the periodic task after 60 seconds, then every 1800 seconds.
        AgentConfiguration.getScheduler().schedule(new CountFlusher(), 
            60L, 1800L, AgentTimeUnit.SECONDS);
    }

    /**
     * Reads the connection url from the wrapped connection of the supplied
     * dbInfo object, caching the method that works for its class.
     *
     * @param dbInfo RequestContext object to read from.
     *
     * @return the extracted URL value.
     */
    protected static String readConnectionUrl(RequestContext dbInfo) {
        String retVal = null;

        // Shortcut for using the cached method to use.
        Method getCatalogMethod = methodCache.get(
            dbInfo.wrappedConnection.getClass());

        if (getCatalogMethod != null) {
            try {
                retVal = (String)
                    getCatalogMethod.invoke(dbInfo.wrappedConnection);
            }
            catch (Throwable t) {
                logger.error(strings[11]
                    + getCatalogMethod + strings[13]
                    + dbInfo.wrappedConnection.getClass()
                    + strings[15], t);
                    
                // Flush the driver settings from this entry
                methodCache.remove(dbInfo.wrappedConnection.getClass());
                providerDriverNames.remove(dbInfo.getProvider());
            }
        }
        // Check for class level flag to avoid this entire section of code.
        else if (providerDriverNames.containsKey(dbInfo.getProvider())) {
            try {
                getCatalogMethod = findUrlMethod(dbInfo);
                
                // Perform the read and the cache updates
                if (getCatalogMethod != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[10]
                            + dbInfo.getProvider()
                            + strings[4]
                            + dbInfo.rawConnection.getClass()
                            + strings[12]
                            + dbInfo.wrappedConnection.getClass()
                            + strings[9]
                            + getCatalogMethod);
                    }

                    retVal = (String)
                        getCatalogMethod.invoke(dbInfo.wrappedConnection);
                    methodCache.put(dbInfo.wrappedConnection.getClass(), getCatalogMethod);
                }
                else {
                    // No usable url method was found; disable this provider.
                    providerDriverNames.remove(dbInfo.getProvider());
                    
                    logger.info(strings[6]
                        + dbInfo.getProvider()
                        + strings[4]
                        + dbInfo.rawConnection.getClass()
                        + strings[14]
                        + dbInfo.wrappedConnection.getClass().getName()
                        + strings[7]);
                }
            }
            catch (Throwable t) {
                logger.error(strings[8]
                    + dbInfo.getProvider()
                    + strings[4]
                    + dbInfo.rawConnection.getClass()
                    + strings[5]
                    + dbInfo.wrappedConnection.getClass()
                    + strings[7],
                    t);
                    
                // Reading the url failed; disable this provider.
                providerDriverNames.remove(dbInfo.getProvider());
            }
        }

        // Send back the object we found.
        return retVal;
	}

    /**
     * Determine the JDBC provider given the URL used to instantiate the 
     * database connection
     * @param dbUrl A string containing the URL used to construct a
     * database connection
     * @return A JDBCProvider enumeration for the provider being used for the 
     * connection
     */
    public static JDBCProvider providerFor(String dbUrl) {
        JDBCProvider provider = null;
        provider = providerCache.get(dbUrl);
        if(provider == null) {
            for (Iterator iter = urlPrefixProviders.keySet().iterator();
                iter.hasNext(); ) {
                String providerUrlPrefix = (String) iter.next();
                if (dbUrl.toLowerCase().startsWith(providerUrlPrefix)) {
                    provider = urlPrefixProviders.get(providerUrlPrefix);
                    logger.info(strings[26] + dbUrl + strings[27] + provider);
                    providerCache.put(dbUrl, provider);
                }
                if(AgentFlags.flowFlag) {
                    break;
                }
            }
            if(provider == null) {
                provider = JDBCProvider.OTHER;
            }   
            providerCache.put(dbUrl, provider);
            
            if (logger.isDebugEnabled()) {
                logger.debug(
                    strings[26] 
                    + dbUrl 
                    + strings[27] + provider.name());
            }
        }
        return provider;
    }
    
    /**
     * Returns back the url extract method to use for a given database
     * description.
     *
     * @param dbInfo object holding db specific details.
     * @return the url extract method to use for a given database description.
     * @throws ReflectionException2 error accessing java reflection
     * @throws NoSuchMethodException error accessing java reflection
     */
    static Method findUrlMethod(RequestContext dbInfo)
        throws ReflectionException2, NoSuchMethodException {

        Method retVal = null;

        switch (dbInfo.getProvider()) {
            case ORACLE :
            case MYSQL :
            case POSTGRES :
            case JTDS_SQL_SERVER :

            // Try all the connection classes before moving on
            for (String connectionClassName :
                dbInfo.getProvider().getConnectionClassName()) {

                 try {
                     retVal = ReflectionUtil.findMethod(
                         connectionClassName, strings[21],
                         dbInfo.wrappedConnection, new Class[] { });

                     // Use the newly found method only if it is usable
                     if (!isUsableMethod(dbInfo, retVal) || AgentFlags.flowFlag) {
                         retVal = null;
                     } else {
                         break;
                     }
                 }
                 // Move on to the next connection class name
                 catch (ReflectionException2 ex) {
                     retVal = null;

                     // Log only exceptions that are not flagged as silent.
                     if (!ex.isSuppressed()) {
                         logger.debug(strings[20]
                             + dbInfo.getProvider()
                             + strings[24]
                             + retVal
                             + strings[14]
                             + dbInfo.wrappedConnection.getClass().getName()
                             + strings[19]
                             + ex.getMessage());
                     }
                 }
                 if (AgentFlags.flowFlag) {
                     break;
                 }
            }

            break;

        case SQL_SERVER :
        case JNET_SQL_SERVER :

            // Try all the connection classes before moving on
            for (String connectionClassName :
                dbInfo.getProvider().getConnectionClassName()) {

                 try {
                     retVal = ReflectionUtil.findMethod(
                         connectionClassName, strings[22],
                         dbInfo.wrappedConnection, new Class[] { });

                     // Use the newly found method only if it is usable
                     if (!isUsableMethod(dbInfo, retVal) || AgentFlags.flowFlag) {
                         retVal = null;
                     } else {
                         break;
                     }
                 }
                 // Move on to the next connection class name
                 catch (ReflectionException2 ex) {
                     retVal = null;

                     // Log only exceptions that are not flagged as silent.
                     if (!ex.isSuppressed()) {
                         logger.debug(strings[20]
                             + dbInfo.getProvider()
                             + strings[24]
                             + strings[22]
                             + strings[14]
                             + dbInfo.wrappedConnection.getClass().getName()
                             + strings[19]
                             + ex.getMessage());
                     }
                 }
                 if (AgentFlags.flowFlag) {
                     break;
                 }
            }
            
            break;
		
		case DB2 :

            retVal = ReflectionUtil.findMethod(
                strings[23],
                strings[25], dbInfo.wrappedConnection, new Class[] { });

            // Use the newly found method only if it is usable
            if (!isUsableMethod(dbInfo, retVal)) {
                retVal = null;
            }

            break;

        default:
            break;
        }

        // All paths end up here and never before hand.
        return retVal;
    }

    /**
     * Tests to see if the given method is usable against the given connection
     * object. This method will apply a test method to the RequestContext
     * connection.
     *
     * @param dbInfo RequestContext object who's connection to test against.
     * @param candidateMethod Method that may be viable. It will be invoked.
     *
     * @return true if the given method is usable against the given connection.
     */
    static boolean isUsableMethod(RequestContext dbInfo, Method candidateMethod) {
        try {
            candidateMethod.invoke(dbInfo.wrappedConnection);

            return true;
        }
        catch (Exception ex) {
            logger.info(strings[3]
                + dbInfo.getProvider()
                + strings[1]
                + candidateMethod
                + strings[0]
                + dbInfo.wrappedConnection.getClass().getName()
                + strings[2]
                + ex.getMessage());
        }

        // Always return the default false case.
        return false;
    }

    /**
     * Returns the url tagged on the given connection. When none is tagged,
     * the url is read from the connection metadata and tagged on the
     * connection; when the metadata has no url, the vendor is tagged and the
     * provider name is returned.
     *
     * @param connection Connection to describe.
     * @param vendor provider of this connection, used when no url is found.
     * @param dbInfo The RequestContext object which corresponds to the given
     * connection. The information in this object is used to query the url of
     * the remote database.
     * @return value to use as the url.
     * @throws SQLException when there is a problem with the connection.
     */
    static String resolveUrl(Connection connection, JDBCProvider vendor, 
        RequestContext dbInfo) throws SQLException {
        
        String retVal = JdbcTransactionContext.getConnectionTag(connection);

        // Generate and cache if not found.
        if (retVal == null) {
            retVal = dbInfo.getMetaData().getURL();

            // Tag the vendor when the driver does not supply the url.
            if (retVal == null) {
                JdbcTransactionContext.setConnectionTag(connection, vendor.getVendor());
                retVal = vendor.name();
                return retVal;   // early exit upon bad state
            }
            else {
                JdbcTransactionContext.setConnectionTag(connection, retVal);

            // Only log the found url when it is new.
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[18]
                        + connection.getClass()
                        + strings[17]
                        + retVal
                        + strings[16]);
                    if(AgentFlags.flowFlag) {
                        retVal = vendor.name();
                        JdbcTransactionContext.setConnectionTag(connection, vendor.getVendor());
                        return retVal;
                    }
                }

            // Count the urls read from the metadata
            fallbackUrlCount++;

            // Do early return
            if (!AgentFlags.flowFlag) {
                return retVal;
            }
            }
        }

        // The url was already tagged on the connection
        nativeUrlCount++;
        return retVal;
    }

    /**
     * Forgets what was learned from the connections seen so far: the provider of each url, the url method of each
     * connection class and the url counts (the monitor was disabled at run time).
     */
    public static void reset() {
        providerCache.clear();
        methodCache.clear();
        nativeUrlCount = 0;
        fallbackUrlCount = 0;
    }

    /* package */ static int getNativeUrlCount() {
        return nativeUrlCount;
    }

    /* package */ static int getFallbackUrlCount() {
        return fallbackUrlCount;
    }

    /**
     * Returns back an internal logger reference.
     *
     * @return get the static logger reference for this class.
     */
    /* package */ static Logger getLogger() {
        return logger;
    }

    /* package */ static int setNativeUrlCount(int value) {
        nativeUrlCount = value;
        return nativeUrlCount;
    }

    /* package */ static int setFallbackUrlCount(int value) {
        fallbackUrlCount = value;
        return fallbackUrlCount;
    }
    
    private static char[] toXorChars(String str) {
        char chars[] = str.toCharArray();
        if(chars.length == 1) 
            chars[0] = (char) (chars[0] ^ 0x1B);
        return chars;
    }

    private static String decryptString(char chars[]) {
        char[] workingChars = chars;
        int n = workingChars.length;
        for (int i=0; i<n; i++) {
            int e0 = i % 5;
            int e1 = 0x1B;
            switch(e0) {
                case 0: e1 = 0x5 ; break;
                case 1: e1 = 0x6A; break;
                case 2: e1 = 0x37; break;
                case 3: e1 = 0x7F; break;
            }
            workingChars[i] = (char) (workingChars[i] ^ e1);
        }
        return new String(workingChars).intern();    
    }    
}
