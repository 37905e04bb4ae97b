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


    private static final String[] strings;
    protected Connection rawConnection;

    protected Connection wrappedConnection;

    //Rules On How To rewrite URL Strings
    protected NameMatchRule urlRewriter;

    private JDBCProvider provider;

    protected boolean reuseConnection;

    private String url = null;
    private String databaseId = null;
    private String cacheKey;

    private DatabaseMetaData metaData;

    JDBCURLParser cachedInfo = null;

    String vendorVersion = null;
    String vendorName = null;
    String catalogName = null;
    String vendor = null;
    String productVersion = null;
    private String connectionId;

    private static volatile BoundedCacheMap<String, JDBCURLParser> urlParserCache;

    public void clearCachedInfo()
    {
        cachedInfo = null;
    }

    public RequestContext(AbstractExitPointInterceptor exitPointInterceptor0){
        super(exitPointInterceptor0);
    }

    public void setUrl(String s0)
    {
        this.url = s0;
    }

    public String getDatabaseId()
    {
        if (this.databaseId != null)
            return databaseId;
        if (getProvider() != JDBCProvider.DB2) {
            databaseId = resolveUrl();
            return databaseId ;
        }



        try {
            databaseId  = FlushCounter.resolveUrl(this.wrappedConnection, getProvider(), this);
        } catch (Exception e){
            LOG.warn(strings[16], e);
            return null;
        }
        return databaseId;


    }

    public String resolveUrl()
    {

        int i;
        i=  AgentFlags.mode;
        if (url != null) {
            return url;
        }
        try {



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


                url = FlushCounter.readConnectionUrl(this);

                if (url == null) {

                    url = FlushCounter.resolveUrl(this.wrappedConnection, getProvider(), this);

                    if(i != 0) {
                        useContextUrl = true;
                    }
                }
            }
                    if (useContextUrl) {

                        TransactionContext5 localTransactionContext1 = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
                        if ((localTransactionContext1 != null) && (!localTransactionContext1.isDisabled())) {
                            url = getMetaData().getURL();
                            if (url == null)
                                url = getProvider().name();
                        }
                    }


            if (LOG.isTraceEnabled()) {
                LOG.trace(strings[18] + getProvider() + strings[17] + url);
            }

            this.urlRewriter = MatchRuleLoader.findJdbcRule(url);
            if (this.urlRewriter != null){
                url = urlRewriter.getPattern();
            }


            Connection localConnection = wrappedConnection == null ? rawConnection : wrappedConnection;
            if (JdbcTransactionContext.hasConnectionLabel(localConnection)) {
                connectionId = JdbcTransactionContext.getConnectionLabel(localConnection);
                if (i != 0){
                    connectionId = fetchConnectionId(localConnection);
                    JdbcTransactionContext.setConnectionLabel(localConnection, connectionId);
                }

            } else {
                connectionId = fetchConnectionId(localConnection);
                JdbcTransactionContext.setConnectionLabel(localConnection, connectionId);
            }



        }
        catch (Exception e)
        {
            LOG.warn(strings[16], e);
            return null;
        }
        return url;
    }

    private String fetchConnectionId(Connection localConnection)
    {
        if (ConfigProperties.getProperty(strings[4]) != null){
            return UUID.randomUUID().toString();
        }

        if ((localConnection != null) && (localConnection.getClass().getName().startsWith(strings[3])))
            try {
                DatabaseMetaData localDatabaseMetaData = localConnection.getMetaData();
                if ((localDatabaseMetaData.getDatabaseProductName().indexOf(strings[8]) != 0) ||
                        (localDatabaseMetaData.getDatabaseProductVersion().indexOf(strings[6]) != 0)) {
                    return null;
                }


                Statement localStatement = localConnection.createStatement();
                Object localObject = null;
                String str;
                try {
                    ResultSet localResultSet = localStatement.executeQuery(strings[5]);
                    try {
                        localResultSet.next();
                        str = localResultSet.getString(1);

                    }
                    finally
                    {
                        localResultSet.close();
                    }
                }
                finally
                {
                    localStatement.close();
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug(strings[9] + localConnection + strings[11] + str);
                }
                return str;
            }
        catch (SQLException localSQLException) {
            LOG.error(strings[7], localSQLException);
         int i1 = AgentFlags.mode;
         if(i1 == 0) {
          return null;
            }
            }

        LOG.debug(strings[10]);
        return null;
    }

    public String initStartTime()
    {

        if (cachedInfo == null) {
            loadCachedInfo();
        }

        return vendorVersion;
    }

    public String getVendorName()
    {
        if (cachedInfo == null) {
            loadCachedInfo();
        }
        return vendorName;
    }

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
            catch (Exception localException) {
                LOG.warn(strings[0] + localException);
            }
        }

        return this.vendor;
    }

    public void setMetaData(DatabaseMetaData paramDatabaseMetaData)
    {
        this.metaData = paramDatabaseMetaData;
    }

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

    public JDBCProvider getProvider()
    {
        if (this.provider == null) {
            return detectProvider();
        }
        return this.provider;
    }

    public void setProvider(JDBCProvider paramJDBCProvider)
    {
        this.provider = paramJDBCProvider;
    }

    private JDBCProvider detectProvider()
    {
        Connection localConnection = this.wrappedConnection != null ? this.wrappedConnection : this.rawConnection;
        String str = localConnection.getClass().getName();
        Object localObject = null;
        try {
            JDBCProvider localJDBCProvider = FlushCounter.providerFor(str);
            return localJDBCProvider;
        }
        catch (Throwable localThrowable) {
            LOG.error(strings[2] + localConnection.getClass(), localThrowable);

        }
        FlushCounter.providerCache.put(str, JDBCProvider.OTHER);
        return JDBCProvider.OTHER;
    }

    public String getCatalogName()
    {
        if (cachedInfo == null) {
            loadCachedInfo();
        }
        return catalogName;
    }

    private void loadCachedInfo()
    {
        fillCachedInfo();

        ConnectionInfoProvider localConnectionInfoProvider1 = null;
        Connection localConnection = this.wrappedConnection != null ? this.wrappedConnection : this.rawConnection;
        if (getProvider().equals(JDBCProvider.SYBASE)) {
            String str = localConnection.getClass().getName();
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[15] + str);
            }

            if (str.startsWith(strings[14]))
                localConnectionInfoProvider1 = ConnectionInfoResolver.getInstance();
            else if (str.startsWith(strings[13])) {
                localConnectionInfoProvider1 = ConnectionUrlReader.getInstance();
            }
        }

        if (localConnectionInfoProvider1 != null) {
            if (StringUtils.isEmpty(this.catalogName)) {
                this.catalogName = localConnectionInfoProvider1.getUrl(localConnection);
            }
            if ((StringUtils.isEmpty(this.vendorName)) || (StringUtils.isEmpty(this.vendorVersion))) {
                String[] arrayOfString = localConnectionInfoProvider1.getUrlParts(localConnection);
                if (StringUtils.isEmpty(this.vendorName))
                    this.vendorName = arrayOfString[0];
                if (StringUtils.isEmpty(this.vendorVersion))
                    this.vendorVersion = arrayOfString[1];
            }
        }
    }

    private void fillCachedInfo()
    {
        try {
            Object localObject = null;
            if (this.cacheKey != null) {
                localObject = this.cacheKey;
            } else {
                localObject = resolveUrl();
            }
            if (localObject != null) {
                this.cachedInfo = getCachedInfo((String)localObject);
                if (this.cachedInfo == null) {
                    this.cachedInfo = new JDBCURLParser((String)localObject);
                    this.cachedInfo.parseUrl();
                    putCachedInfo((String)localObject, this.cachedInfo);
                }
                if (this.cachedInfo.getHost() != null) {
                    this.vendorName = this.cachedInfo.getHost();
                    this.vendorVersion = String.valueOf(this.cachedInfo.getPort());
                }
                this.catalogName = this.cachedInfo.getDatabase();
            }
        }
        catch (Exception localException) {
            LOG.warn(strings[12], localException);
        }
    }

    private static JDBCURLParser getCachedInfo(String paramString)
    {
        initCache();
        return urlParserCache.get(paramString);
    }

    private static void putCachedInfo(String paramString, JDBCURLParser paramJDBCURLHandler)
    {
        initCache();
        urlParserCache.put(paramString, paramJDBCURLHandler);
    }

    private static void initCache()
    {
        if (urlParserCache == null)
            synchronized (RequestContext.class) {
                if (urlParserCache == null)
                    urlParserCache = new BoundedCacheMap(TransactionMonitorService3.getMaxErrors(), 20);
            }
    }

    public void setVendorVersion(String paramString)
    {
        this.vendorVersion = paramString;
    }

    public void setVendorName(String paramString)
    {
        this.vendorName = paramString;
    }

    public void setCatalogName(String paramString)
    {
        this.catalogName = paramString;
    }

    public void setVendor(String paramString)
    {
        this.vendor = paramString;
    }

    public String getProductVersion()
    {
        if (this.productVersion == null) {
            try {
                this.productVersion = getMetaData().getDatabaseProductVersion();
            } catch (Exception localException) {
                LOG.warn(strings[1], localException);

                this.productVersion = null;
            }
        }
        return this.productVersion;
    }

    public void setProductVersion(String paramString)
    {
        this.productVersion = paramString;
    }

    public void setCacheKey(String paramString)
    {
        this.cacheKey = paramString;
    }

    public String getConnectionId()
    {
        return this.connectionId;
    }

    private static final Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));

    static
    {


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
