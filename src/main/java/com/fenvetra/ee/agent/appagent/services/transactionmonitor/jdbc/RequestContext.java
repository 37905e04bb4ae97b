/*
 * Holds the per-call state of a monitored JDBC exit point. That state is the application's raw
 * connection, an optional wrapped connection, and lazily computed facts about the database: its
 * URL, provider, vendor, host, port, catalog and a connection id. Most getters compute their value
 * on first use and keep it in a field. resolveUrl is the hub: it wraps the connection, derives and
 * rewrites the URL, and labels the connection with an id. Parsed URL results are shared across
 * instances through a static bounded cache keyed by the URL string, and several methods take
 * different paths depending on whether AgentFlags.mode is zero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchRuleLoader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.sql.JDBCURLParser;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

public class RequestContext extends TransactionRecord
{


    /**
     * Filled by the static block below; each use site picks its entry by index, so the order of
     * entries there must not change.
     */
    private static final String[] strings;
    /**
     * Used wherever wrappedConnection is null, and by getMetaData in a nonzero mode.
     */
    protected Connection rawConnection;

    /**
     * Assigned in resolveUrl; until that runs it is null and the lookups fall back to
     * rawConnection.
     */
    protected Connection wrappedConnection;

    //Rules On How To rewrite URL Strings
    protected NameMatchRule urlRewriter;

    private JDBCProvider provider;

    /**
     * When true in mode zero, resolveUrl uses the raw connection as is instead of wrapping it.
     */
    protected boolean reuseConnection;

    /**
     * A non-null value makes resolveUrl return at once, so setUrl can preset it and skip wrapping
     * and labeling.
     */
    private String url = null;
    private String databaseId = null;
    /**
     * When set, fillCachedInfo uses this value as both the URL and the parser-cache key instead of
     * calling resolveUrl.
     */
    private String cacheKey;

    private DatabaseMetaData metaData;

    /**
     * Null means not loaded. The three lazy getters reload while it stays null, and
     * clearCachedInfo resets it to force a reload.
     */
    JDBCURLParser cachedInfo = null;

    String vendorVersion = null;
    String vendorName = null;
    String catalogName = null;
    String vendor = null;
    String productVersion = null;
    private String connectionId;

    /**
     * Shared by all instances and created on first use by initCache. It is volatile so the
     * double-checked creation publishes a fully built map.
     */
    private static volatile BoundedCacheMap<String, JDBCURLParser> urlParserCache;

    public void clearCachedInfo()
    {
        cachedInfo = null;
    }

    public RequestContext(AbstractExitPointInterceptor exitPointInterceptor){
        super(exitPointInterceptor);
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * The first non-null result is kept; a null result is not, so later calls try again. DB2 takes
     * the id from FlushCounter.resolveUrl on the wrapped connection; every other provider uses
     * resolveUrl.
     */
    public String getDatabaseId()
    {
        if (this.databaseId != null)
            return databaseId;
        if (getProvider() != JDBCProvider.DB2) {
            databaseId = resolveUrl();
            return databaseId ;
        }



        // Any exception here is logged and yields null without being stored.
        try {
            databaseId  = FlushCounter.resolveUrl(this.wrappedConnection, getProvider(), this);
        } catch (Exception e){
            LOG.warn(strings[16], e);
            return null;
        }
        return databaseId;


    }

    /**
     * Any exception is logged and yields null. However, url keeps whatever value it was given
     * before the failure, so the next call returns that value early.
     */
    public String resolveUrl()
    {

        int i;
        i=  AgentFlags.mode;
        if (url != null) {
            return url;
        }
        try {



            // With reuse, the raw connection's class is registered in both modes; a nonzero mode
            // then wraps the connection anyway, just like the non-reuse path.
            if (reuseConnection == true){
                this.wrappedConnection = this.rawConnection;
                ConnectionClassRegistry.getInstance().register(wrappedConnection.getClass());
                if(i != 0) {
                    this.wrappedConnection = TransactionSnapshotManager.getInstance().wrap(this.rawConnection);
                }
            } else {
                this.wrappedConnection = TransactionSnapshotManager.getInstance().wrap(this.rawConnection);

            }
            url = null;

            // Without a wrapped connection the URL is taken from the current transaction context
            boolean useContextUrl = this.wrappedConnection == null;
            if (this.wrappedConnection != null) {


                // Prefers a URL read for this context. FlushCounter.resolveUrl is used only when
                // that read gives null, and in a nonzero mode that fallback is then replaced by
                // the metadata URL below.
                url = FlushCounter.readConnectionUrl(this);

                if (url == null) {

                    url = FlushCounter.resolveUrl(this.wrappedConnection, getProvider(), this);

                    if(i != 0) {
                        useContextUrl = true;
                    }
                }
            }
                    // Runs only inside a current transaction that is not disabled; otherwise url
                    // can stay null. A null metadata URL becomes the provider's enum name, for
                    // example DB2.
                    if (useContextUrl) {

                        TransactionContext5 transactionContext = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
                        if ((transactionContext != null) && (!transactionContext.isDisabled())) {
                            url = getMetaData().getURL();
                            if (url == null)
                                url = getProvider().name();
                        }
                    }


            if (LOG.isTraceEnabled()) {
                LOG.trace(strings[18] + getProvider() + strings[17] + url);
            }

            // A matching rule replaces the whole URL with its pattern, so all URLs matched by one
            // rule report the same value.
            this.urlRewriter = MatchRuleLoader.findJdbcRule(url);
            if (this.urlRewriter != null){
                url = urlRewriter.getPattern();
            }


            // In mode zero, a label already stored for this connection is reused; a nonzero mode
            // fetches a fresh id and overwrites the label.
            Connection connection = wrappedConnection == null ? rawConnection : wrappedConnection;
            if (JdbcTransactionContext.hasConnectionLabel(connection)) {
                connectionId = JdbcTransactionContext.getConnectionLabel(connection);
                if (i != 0){
                    connectionId = fetchConnectionId(connection);
                    JdbcTransactionContext.setConnectionLabel(connection, connectionId);
                }

            } else {
                connectionId = fetchConnectionId(connection);
                JdbcTransactionContext.setConnectionLabel(connection, connectionId);
            }



        }
        catch (Exception e)
        {
            LOG.warn(strings[16], e);
            return null;
        }
        return url;
    }

    /**
     * If the configuration property named by strings[4] is present, each call returns a new random
     * UUID and no query runs. Otherwise only connections whose class name starts with a set
     * prefix, and whose product name and version both begin with expected values, are queried.
     * Every other case returns null.
     */
    private String fetchConnectionId(Connection connection)
    {
        if (ConfigProperties.getProperty(strings[4]) != null){
            return UUID.randomUUID().toString();
        }

        if ((connection != null) && (connection.getClass().getName().startsWith(strings[3])))
            try {
                DatabaseMetaData databaseMetaData = connection.getMetaData();
                // indexOf(...) != 0 means the text is absent or not at the start, so a product
                // name that holds the expected value only in the middle is rejected.
                if ((databaseMetaData.getDatabaseProductName().indexOf(strings[8]) != 0) ||
                        (databaseMetaData.getDatabaseProductVersion().indexOf(strings[6]) != 0)) {
                    return null;
                }


                // The id is the first column of the first row. The nested finally blocks close the
                // result set before the statement, even when reading fails.
                Statement statement = connection.createStatement();
                Object localObject = null;
                String id;
                try {
                    ResultSet resultSet = statement.executeQuery(strings[5]);
                    try {
                        resultSet.next();
                        id = resultSet.getString(1);

                    }
                    finally
                    {
                        resultSet.close();
                    }
                }
                finally
                {
                    statement.close();
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[9] + connection + strings[11] + id);
                }
                return id;
            }
        catch (SQLException e) {
            // Both modes end up returning null: mode zero returns here, and other modes fall
            // through to the final return.
            LOG.error(strings[7], e);
         int mode = AgentFlags.mode;
         if(mode == 0) {
          return null;
            }
            }

        LOG.debug(strings[10]);
        return null;
    }

    /**
     * Returns vendorVersion after loading cached info if needed; fillCachedInfo puts the parsed
     * port there, for example "5000" when the parser reports port 5000.
     */
    public String initStartTime()
    {

        if (cachedInfo == null) {
            loadCachedInfo();
        }

        return vendorVersion;
    }

    /**
     * vendorName holds the parsed host whenever the URL parser found one.
     */
    public String getVendorName()
    {
        if (cachedInfo == null) {
            loadCachedInfo();
        }
        return vendorName;
    }

    /**
     * Computed once and kept. In mode zero, a provider other than OTHER supplies the vendor
     * directly. Otherwise, and always in a nonzero mode, the metadata product name replaces it,
     * and an empty name maps to OTHER's vendor. A metadata failure is only logged, so a still-null
     * vendor is retried on the next call. This method also stores the detected provider in its
     * field.
     */
    public String getVendor2()
    {
        if (this.vendor == null) {
            this.provider = getProvider();
            if ((this.provider != null) && (this.provider != JDBCProvider.OTHER)) {
                this.vendor = getProvider().getVendor();
                if(AgentFlags.mode == 0) return this.vendor;
            }


            try {
                this.vendor = getMetaData().getDatabaseProductName();
                if (StringUtils.isEmpty(this.vendor))
                    this.vendor = JDBCProvider.OTHER.getVendor();
            }
            catch (Exception e) {
                LOG.warn(strings[0] + e);
            }
        }

        return this.vendor;
    }

    public void setMetaData(DatabaseMetaData metaData)
    {
        this.metaData = metaData;
    }

    /**
     * Fetched once and kept. With a wrapped connection, a nonzero mode ends with the raw
     * connection's metadata after also querying the wrapped one. SQLException propagates to the
     * caller.
     */
    protected DatabaseMetaData getMetaData() throws SQLException
    {
        if (this.metaData == null) {
            if (this.wrappedConnection != null){
                this.metaData = this.wrappedConnection.getMetaData();
                if(AgentFlags.mode != 0)
                this.metaData = this.rawConnection.getMetaData();
            }
            else{
                this.metaData = this.rawConnection.getMetaData();
            }}
        return this.metaData;
    }

    /**
     * With no stored provider, detection runs again on every call; only setProvider and getVendor2
     * store one.
     */
    public JDBCProvider getProvider()
    {
        if (this.provider == null) {
            return detectProvider();
        }
        return this.provider;
    }

    public void setProvider(JDBCProvider provider)
    {
        this.provider = provider;
    }

    /**
     * Uses the wrapped connection's class when present. Any Throwable from the lookup is logged,
     * and that class name is recorded as OTHER in FlushCounter's provider cache before OTHER is
     * returned.
     */
    private JDBCProvider detectProvider()
    {
        Connection connection = this.wrappedConnection != null ? this.wrappedConnection : this.rawConnection;
        String className = connection.getClass().getName();
        Object localObject = null;
        try {
            JDBCProvider detectedProvider = FlushCounter.providerFor(className);
            return detectedProvider;
        }
        catch (Throwable t) {
            LOG.error(strings[2] + connection.getClass(), t);

        }
        FlushCounter.providerCache.put(className, JDBCProvider.OTHER);
        return JDBCProvider.OTHER;
    }

    public String getCatalogName()
    {
        if (cachedInfo == null) {
            loadCachedInfo();
        }
        return catalogName;
    }

    /**
     * URL-derived values come first. For Sybase, a provider chosen by connection class name then
     * fills only the fields that are still empty, so parsed URL values win.
     */
    private void loadCachedInfo()
    {
        fillCachedInfo();

        ConnectionInfoProvider infoProvider = null;
        Connection connection = this.wrappedConnection != null ? this.wrappedConnection : this.rawConnection;
        if (getProvider().equals(JDBCProvider.SYBASE)) {
            String className = connection.getClass().getName();
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[15] + className);
            }

            if (className.startsWith(strings[14]))
                infoProvider = ConnectionInfoResolver.getInstance();
            else if (className.startsWith(strings[13])) {
                infoProvider = ConnectionUrlReader.getInstance();
            }
        }

        // urlParts[0] fills vendorName and urlParts[1] fills vendorVersion; they are fetched only
        // if at least one of the two is empty.
        if (infoProvider != null) {
            if (StringUtils.isEmpty(this.catalogName)) {
                this.catalogName = infoProvider.getUrl(connection);
            }
            if ((StringUtils.isEmpty(this.vendorName)) || (StringUtils.isEmpty(this.vendorVersion))) {
                String[] urlParts = infoProvider.getUrlParts(connection);
                if (StringUtils.isEmpty(this.vendorName))
                    this.vendorName = urlParts[0];
                if (StringUtils.isEmpty(this.vendorVersion))
                    this.vendorVersion = urlParts[1];
            }
        }
    }

    /**
     * Each distinct URL string is parsed once while it stays in the shared cache. vendorName and
     * vendorVersion are overwritten only when a host was parsed, but catalogName is always
     * replaced with the parsed database, even when that is null. After a logged exception,
     * cachedInfo may stay null, so the next getter retries.
     */
    private void fillCachedInfo()
    {
        try {
            Object connectionUrl = null;
            if (this.cacheKey != null) {
                connectionUrl = this.cacheKey;
            } else {
                connectionUrl = resolveUrl();
            }
            if (connectionUrl != null) {
                this.cachedInfo = getCachedInfo((String)connectionUrl);
                if (this.cachedInfo == null) {
                    this.cachedInfo = new JDBCURLParser((String)connectionUrl);
                    this.cachedInfo.parseUrl();
                    putCachedInfo((String)connectionUrl, this.cachedInfo);
                }
                if (this.cachedInfo.getHost() != null) {
                    this.vendorName = this.cachedInfo.getHost();
                    this.vendorVersion = String.valueOf(this.cachedInfo.getPort());
                }
                this.catalogName = this.cachedInfo.getDatabase();
            }
        }
        catch (Exception e) {
            LOG.warn(strings[12], e);
        }
    }

    private static JDBCURLParser getCachedInfo(String connectionUrl)
    {
        initCache();
        return urlParserCache.get(connectionUrl);
    }

    private static void putCachedInfo(String connectionUrl, JDBCURLParser info)
    {
        initCache();
        urlParserCache.put(connectionUrl, info);
    }

    /**
     * The unsynchronized check avoids locking once the map exists, and the check inside the lock
     * stops two threads from each creating one. The map is built from getMaxErrors and a fixed 20.
     */
    private static void initCache()
    {
        if (urlParserCache == null)
            synchronized (RequestContext.class) {
                if (urlParserCache == null)
                    urlParserCache = new BoundedCacheMap(TransactionMonitorService3.getMaxErrors(), 20);
            }
    }

    public void setVendorVersion(String vendorVersion)
    {
        this.vendorVersion = vendorVersion;
    }

    public void setVendorName(String vendorName)
    {
        this.vendorName = vendorName;
    }

    public void setCatalogName(String catalogName)
    {
        this.catalogName = catalogName;
    }

    public void setVendor(String vendor)
    {
        this.vendor = vendor;
    }

    /**
     * A failure leaves the field null, so the metadata query is retried on the next call.
     */
    public String getProductVersion()
    {
        if (this.productVersion == null) {
            try {
                this.productVersion = getMetaData().getDatabaseProductVersion();
            } catch (Exception e) {
                LOG.warn(strings[1], e);

                this.productVersion = null;
            }
        }
        return this.productVersion;
    }

    public void setProductVersion(String productVersion)
    {
        this.productVersion = productVersion;
    }

    public void setCacheKey(String cacheKey)
    {
        this.cacheKey = cacheKey;
    }

    /**
     * Null until resolveUrl has run and reached the labeling step.
     */
    public String getConnectionId()
    {
        return this.connectionId;
    }

    /**
     * Initialized before the static block below, since static initializers run in source order.
     */
    private static final Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));

    static
    {


        // Builds 19 entries, indexes 0 to 18, each decoded once; callers use them as log messages,
        // a property name, class-name prefixes, a query and product checks.
        String[] arrayOfString = new String[19];
        int j = 0;
        String str;
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));
        arrayOfString[(j++)] = (str = xorDecode(toXorChars("")));

        strings = arrayOfString;

    }

    private static char[] toXorChars(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();

        // Only single-character strings get this extra step before xorDecode; longer strings pass
        // through unchanged.
        if (arrayOfChar.length == 1)
        {
            arrayOfChar[0] = (char)(arrayOfChar[0] ^ 'k');
        }
        return arrayOfChar;
    }

    private static String xorDecode(char[] paramArrayOfChar)
    {
        char[] arrayOfChar = paramArrayOfChar;
        int i = arrayOfChar.length;
        for (int j = 0; i > j; j++)
        {
            // Every branch of the switch assigns k, so the key depends only on the position modulo
            // 5, and the array is overwritten in place.
            int k = 107;
            switch (j % 5)
            {
                case 0:
                    k = 65;
                    break;
                case 1:
                    k = 60;
                    break;
                case 2:
                    k = 39;
                    break;
                case 3:
                    k = 101;
                    break;
                default:
                    k = 107;
                    break;
            }
            arrayOfChar[j] = ((char) (arrayOfChar[j] ^ k));
        }

        return new String(arrayOfChar).intern();
    }

}
