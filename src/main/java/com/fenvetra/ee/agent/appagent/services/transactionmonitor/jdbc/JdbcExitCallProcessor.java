/*
 * Singleton JDBC exit-call processor that turns a RequestContext, the JDBC form of
 * TransactionRecord, into backend identity. That identity covers the identifying properties, the
 * display name, the cache key and single property values. The base class drives these calls. The
 * override of collectProperties first resets the record's cache key to the connection's metadata
 * URL and clears its cached info, then lets the base collection run. For naming, a URL rewriter on
 * the record wins, then a discovery rule with non-default naming, and otherwise schema, vendor,
 * host and major version are joined.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class JdbcExitCallProcessor extends AbstractExitCallProcessor {
    /**
     * Messages and property names decoded at class load; code below reads them by index, so
     * reordering this array changes which text each call uses.
     */
    private static final String[] strings = {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};

    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Placeholder for an identifying key that has no value; through DISPLAY_NAME_NOT_ALLOWED it is
     * also the separator between display-name parts.
     */
    private static final String NOT_PROVIDED = "";

    private static final String DISPLAY_NAME_NOT_ALLOWED = NOT_PROVIDED;
    /**
     * Keys passed with keyValues to buildDisplayName; each key's position matches the same slot in
     * keyValues.
     */
    private static final String[] identifyingKeys = new String[]{
            decodeString(decodeChars("")),
            JDBCExitCallConstants.SCHEMA.name(),
            JDBCExitCallConstants.VENDOR.name(),
            JDBCExitCallConstants.HOST.name(),
            JDBCExitCallConstants.PORT.name(),
            JDBCExitCallConstants.MAJOR_VERSION.name(),
            JDBCExitCallConstants.URL.name()
    };
    /**
     * Parallel to identifyingKeys and of the same length; slots not set in the static block stay
     * null.
     */
    private static final String[] keyValues = new String[identifyingKeys.length];

    static {
        // Slot 4 lines up with JDBCExitCallConstants.PORT in identifyingKeys.
        keyValues[4] = NOT_PROVIDED;
    }

    /**
     * Single instance built eagerly; the private constructor takes its configuration from
     * ExitCallDefinitions.getJdbcConfig.
     */
    private static final JdbcExitCallProcessor INSTANCE = new JdbcExitCallProcessor();

    private JdbcExitCallProcessor() {
        super(ExitCallDefinitions.getJdbcConfig());
    }

    public static JdbcExitCallProcessor getInstance() {
        return INSTANCE;
    }


    @Override
    public String getOldFashionedCacheKey(TransactionRecord transactionRecord, Object object) {
        try {
            RequestContext jdbcTransactionRecord = (RequestContext) transactionRecord;
            return jdbcTransactionRecord.resolveUrl();
        } catch (Exception e) {
            log.warn(strings[14], e);
            return null;
        }
    }

    @Override
    public String resolveValue(ExitCallProperty exitCallProperty, TransactionRecord transactionRecord, Object object) {
        RequestContext jdbcTransactionRecord = (RequestContext) transactionRecord;
        // For this one property name the identifying value is the database id, while
        // getRuntimeValue returns the resolved URL; every other name goes to resolveKeyByType.
        if (exitCallProperty.getName().equals(strings[13])) {
            return jdbcTransactionRecord.getDatabaseId();
        }
        return resolveKeyByType(exitCallProperty, jdbcTransactionRecord, object);
    }

    @Override
    public String getRuntimeValue(ExitCallProperty exitCallProperty, TransactionRecord transactionRecord, Object object) {
        RequestContext jdbcTransactionRecord = (RequestContext) transactionRecord;
        // Runtime counterpart of resolveValue: for the same property name it returns the resolved
        // URL instead of the database id.
        if (exitCallProperty.getName().equals(strings[13])) {
            return jdbcTransactionRecord.resolveUrl();
        }
        return resolveKeyByType(exitCallProperty, jdbcTransactionRecord, object);
    }

    /**
     * Maps the other supported property names to record getters through a fixed chain of equals
     * checks. An unknown name is logged at debug and then rejected with IllegalStateException, so
     * callers must pass only names this chain handles.
     */
    private String resolveKeyByType(ExitCallProperty exitCallProperty, RequestContext jdbcTransactionRecord, Object object) {
        if (exitCallProperty.getName().equals(strings[10])) {
            return jdbcTransactionRecord.getCatalogName();
        } else if (exitCallProperty.getName().equals(strings[3])) {
            return jdbcTransactionRecord.getVendorName();
        } else if (exitCallProperty.getName().equals(strings[8])) {
            return jdbcTransactionRecord.initStartTime();
        } else if (exitCallProperty.getName().equals(strings[5])) {
            return jdbcTransactionRecord.getVendor2();
        } else if (exitCallProperty.getName().equals(strings[7])) {
            return jdbcTransactionRecord.getProductVersion();
        }
        log.debug(strings[6] + exitCallProperty.getName());
        throw new IllegalStateException(strings[9] + exitCallProperty.getName() + strings[4]);
    }

    @Override
    public boolean isEnabled() {
        // Enabled state comes only from the JDBC exit-call config held by the base class.
        return config.isEnabled();
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object object, String backendName, String metricPrefix, Object[] params,
                                                    Throwable throwable, Object returnVal, TransactionRecord transactionRecord) throws Exception {
        RequestContext jdbcTransactionRecord = (RequestContext) transactionRecord;
        // Builds the map through the collectProperties override below, which returns null when the
        // connection metadata cannot be read.
        Map<String, String> properties = collectProperties(newValueArray(),
                transactionRecord.getBinding(), transactionRecord, object);
        // A URL rewriter adds its pattern to the identifying properties, the same pattern that
        // generateDisplayName returns as the name.
        if (jdbcTransactionRecord.urlRewriter != null) {
            properties.put(strings[12], jdbcTransactionRecord.urlRewriter.getPattern());
        }
        if (log.isDebugEnabled()) {
            log.debug(strings[11] + properties + strings[0] + strings[2]
                    + jdbcTransactionRecord.getProvider().name() + "");
        }
        return properties;
    }

    @Override
    public Map<String, String> collectProperties(String[] identifyingKeys, BackendDiscoveryRule backendDiscoveryRule, TransactionRecord transactionRecord, Object object) {
        RequestContext jdbcTransactionRecord = (RequestContext) transactionRecord;
        try {
            // Before the base collection runs, the record's cache key is set to the live
            // connection URL and its cached info is cleared.
            String connectionUrl = jdbcTransactionRecord.getMetaData().getURL();
            jdbcTransactionRecord.setCacheKey(connectionUrl);
            jdbcTransactionRecord.clearCachedInfo();
        } catch (SQLException e) {
            // A SQLException from the metadata is logged at info with the record formatted into
            // the message, and null is returned so callers get no properties.
            log.info(String.format(strings[17], jdbcTransactionRecord), e);
            return null;
        }
        return super.collectProperties(identifyingKeys, backendDiscoveryRule, transactionRecord, object);
    }

    @Override
    protected String generateDisplayName(Object object, String backendName, String metricPrefix, Object[] params,
                                         Throwable throwable, Object returnVal, TransactionRecord transactionRecord,
                                         Map<String, String> properties, Map<String, String> propMatchCriteriaMap) {
        RequestContext jdbcTransactionRecord = (RequestContext) transactionRecord;
        String backendDisplayName = null;
        try {
            // Naming order: a rewriter pattern wins outright, then null properties give a null
            // name, then a discovery rule with non-default naming uses buildDisplayName, and only
            // then the joined default name is built.
            if (jdbcTransactionRecord.urlRewriter != null) {
                backendDisplayName = jdbcTransactionRecord.urlRewriter.getPattern();
                return backendDisplayName;
            }
            if (properties == null) {
                return null;
            }
            BackendDiscoveryRule backendDiscoveryRule = jdbcTransactionRecord.getBinding();
            if (backendDiscoveryRule != null && !config.useDefaultNaming()) {
                return buildDisplayName(identifyingKeys, keyValues, properties, backendDiscoveryRule);
            }
            String providerDisplayName;
            // A known provider supplies its own vendor name; when the provider is null or OTHER,
            // the VENDOR property from the collected map is used instead.
            if (jdbcTransactionRecord.getProvider() != null && jdbcTransactionRecord.getProvider() != JDBCProvider.OTHER) {
                providerDisplayName = jdbcTransactionRecord.getProvider().getVendor();
            } else {
                providerDisplayName = properties.get(JDBCExitCallConstants.VENDOR.name());
            }
            String schemaName = properties.get(JDBCExitCallConstants.SCHEMA.name());
            String host = properties.get(JDBCExitCallConstants.HOST.name());
            String majorVersion = properties.get(JDBCExitCallConstants.MAJOR_VERSION.name());

            // Null or empty parts are skipped; for example schema "orders", no vendor, host "db1"
            // and major version "12" give orders, db1 and 12 joined by the separator.
            backendDisplayName = joinNonEmpty(schemaName, providerDisplayName, host, majorVersion);
            return backendDisplayName;
        } finally {
            // Runs on every return path, including the early ones, so the debug line reports
            // whichever name was chosen, null included; the wrapped connection is preferred over
            // the raw one for the logged class name.
            if (log.isDebugEnabled()) {
                Connection connection = null;
                if (jdbcTransactionRecord.wrappedConnection != null) {
                    connection = jdbcTransactionRecord.wrappedConnection;
                } else {
                    connection = jdbcTransactionRecord.rawConnection;
                }
                if (connection != null) {
                    log.debug(strings[1] + backendDisplayName + ""
                            + strings[0] + connection.getClass().getName() + strings[2]
                            + jdbcTransactionRecord.getProvider().name() + "");
                }
            }
        }
    }

    @Override
    protected String getSeparator() {
        // Separator between display-name parts; joinNonEmpty uses the same constant.
        return DISPLAY_NAME_NOT_ALLOWED;
    }

    /**
     * Appends each non-empty value in argument order and writes the separator only after a value
     * has already been written, so there is no leading or trailing separator. When
     * AgentFlags.loopFlag is non-zero, the loop stops after the first argument.
     */
    private String joinNonEmpty(final String... keyValues) {
        int flowState = AgentFlags.loopFlag;
        final StringBuilder sb = new StringBuilder();
        String[] values = keyValues;
        int length = values.length;
        int index = 0;
        while (index < length) {
            String value = values[index];
            if (StringUtils.isNotEmpty(value)) {
                if (sb.length() != 0) {
                    sb.append(DISPLAY_NAME_NOT_ALLOWED);
                }
                sb.append(value);
            }
            ++index;
            if (flowState != 0) break;
        }
        return sb.toString();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JDBC;
    }


    @Override
    protected Map<String, String> getDefaultProperties(Object object, String backendName, String metricPrefix, Object[] params,
                                                    Throwable throwable, Object returnVal, TransactionRecord transactionRecord) throws Exception {
        // Starts from the base defaults; a record that is not a RequestContext gets them back
        // unchanged.
        Map<String, String> defaultProperties = super.getDefaultProperties(object, backendName, metricPrefix,
                params, throwable, returnVal, transactionRecord);
        if (!(transactionRecord instanceof RequestContext)) {
            return defaultProperties;
        }

        RequestContext jdbcInfo = (RequestContext) transactionRecord;
        // A known connection id adds one fixed property pair; the map is created if the base
        // returned null, so the pair is never dropped.
        if (jdbcInfo.getConnectionId() != null) {
            if (defaultProperties == null) {
                defaultProperties = new HashMap<String, String>();
            }
            defaultProperties.put(strings[16], strings[15]);
        }

        return defaultProperties;
    }

    /**
     * Changes only a one-character input, by XOR with a fixed key; other inputs go to decodeString
     * as they are.
     */
    private static char[] decodeChars(String str) {
        char[] array = str.toCharArray();
        if (array.length == 1) {
            array[0] ^= 13;
            return array;
        }
        return array;
    }

    /**
     * XORs each char in place with one of five keys chosen by index modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] array) {
        char[] newArray = array;
        for (int i = 0, len = newArray.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    newArray[i] = (char) (newArray[i] ^ 52);
                    break;
                case 1:
                    newArray[i] = (char) (newArray[i] ^ 99);
                    break;
                case 2:
                    newArray[i] = (char) (newArray[i] ^ 61);
                    break;
                case 3:
                    newArray[i] = (char) (newArray[i] ^ 127);
                    break;
                default:
                    newArray[i] = (char) (newArray[i] ^ 13);
                    break;
            }
        }
        return new String(newArray).intern();
    }
}
