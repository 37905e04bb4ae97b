/*
 * Builds and holds the sets of JDBC class names the transaction monitor should watch, grouped as
 * driver, connection, statement, prepared statement, callable statement and result set, plus two
 * Oracle-specific sets. The public String constants are the built-in names, and each is decoded
 * once during static initialization. After construction, initialize() must run before the getters
 * are useful. It first reflects over the public constants and sorts each into a set by a substring
 * of the field's name, then appends names read from the monitor's properties. Throughout, a name
 * held in the prepared-statement set is kept out of the callable set, and the getters hand out the
 * live sets themselves.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class serves to abstract management of what JDBC related classes we should
 * monitor.  It populates all default JDBC classes
 */
public class JdbcClassNameRegistry {
    /**
     * Static and shared by all instances. It is declared first, so it is ready before the other
     * static initializers run, and it reports each configured, skipped or failed name.
     */
    private static final Logger logger = Logger.getLogger(decodeString(prepareChars("")));
    // MySQL
    public static final String MYSQL_DRIVER_CLASS_NAME = decodeString(prepareChars(""));
    /**
     * Private, so classification never sees it: getFields() returns only public fields. Only the
     * public constants below are sorted into sets.
     */
    private static final String driverNamePattern = decodeString(prepareChars(""));
    /**
     * A constant's field name, not its value, decides which set it joins. Renaming a constant so
     * that it contains a different pattern moves its value to another set, and adding a public
     * field makes it take part in classification automatically.
     */
    public static final String MYSQL_5_0_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MYSQL_5_0_PREPARED_STATEMENT_1_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MYSQL_5_0_PREPARED_STATEMENT_2_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MYSQL_5_0_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MYSQL_5_0_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MYSQL_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MYSQL_5_1_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MYSQL_5_1_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    
    // SQLServer
    public static final String SQLSERVER_DRIVER_CLASS_NAME = decodeString(prepareChars(""));
    /**
     * Each constant is decoded once when the class is initialized. Its value is the class name
     * that ends up in the sets, so two constants with equal values collapse to one set entry.
     */
    public static final String SQLSERVER_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SQLSERVER_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SQLSERVER_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SQLSERVER_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    // SQLServer (WebLogic)
    public static final String WL_SQLSERVER_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String WL_SQLSERVER_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String WL_SQLSERVER_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String WL_SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String WL_SQLSERVER_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    /**
     * Constants without a category comment are classified in exactly the same way, by the patterns
     * found in their field names.
     */
    public static final String TERADATA_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String TERADATA_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String TERADATA_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String TERADATA_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String JTDS_CONNECTION_CLASS_NAME_1 = decodeString(prepareChars(""));
    public static final String JTDS_CONNECTION_CLASS_NAME_2 = decodeString(prepareChars(""));
    public static final String JTDS_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String JTDS_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String JTDS_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String JTDS_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    public static final String JTDS_CACHED_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String JSQL_DRIVER_CLASS_NAME = decodeString(prepareChars(""));
    public static final String JSQL_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String JSQL_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String JSQL_STATEMENT_CLASS_NAME_1 = decodeString(prepareChars(""));
    public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_1 = decodeString(prepareChars(""));
    public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_2 = decodeString(prepareChars(""));
    public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_3 = decodeString(prepareChars(""));
    public static final String JSQL_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String JSQL_CALLABLE_STATEMENT_CLASS_NAME_1 = decodeString(prepareChars(""));
    public static final String JSQL_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    /**
     * These names are classified like any other constant. If one has the same value as a
     * prepared-statement constant, the callable set loses that value in the later deduplication
     * pass.
     */
    public static final String JSQL_STATEMENT_UNOBFUSCATED_CLASS_NAME = decodeString(prepareChars(""));
    public static final String JSQL_PREPARED_STATEMENT_UNOBFUSCATED_CLASS_NAME = decodeString(prepareChars(""));
    public static final String JSQL_CALLABLE_STATEMENT_UNOBFUSCATED_CLASS_NAME = decodeString(prepareChars(""));
    public static final String JSQL_RESULTSET_UNOBFUSCATED_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String IBM_MSSQL_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String IBM_MSSQL_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String IBM_MSSQL_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String IBM_MSSQL_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String MERLIA_DRIVER_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MERLIA_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MERLIA_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MERLIA_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MERLIA_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MERLIA_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String DB2_DRIVER_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String DATADIRECT_DB2_DRIVER_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DATADIRECT_DB2_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DATADIRECT_DB2_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DATADIRECT_DB2_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DATADIRECT_DB2_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String DATADIRECT_DB2_JEE_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DATADIRECT_DB2_JEE_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DATADIRECT_DB2_JEE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DATADIRECT_DB2_JEE_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String DB2_TYPE_2_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_TYPE_2_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_TYPE_2_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_TYPE_2_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String DB2_TYPE_3_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_TYPE_3A_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_TYPE_3_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_TYPE_3_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_TYPE_3B_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_TYPE_3A_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_TYPE_3_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    
    /**
     * Names here that contain the driver pattern go into the driver set before any other test is
     * made. The driver check comes first in the else-if chain.
     */
    public static final String DB2_10_DOT_5_TYPE_1_DRIVER_NAME = decodeString(prepareChars(""));
    public static final String DB2_10_DOT_5_TYPE_2_DRIVER_NAME = decodeString(prepareChars(""));
    public static final String DB2_10_DOT_5_TYPE_3_DRIVER_NAME = decodeString(prepareChars(""));
    public static final String DB2_10_DOT_5_TYPE_1_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_10_DOT_5_TYPE_2_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DB2_10_DOT_5_TYPE_3_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String AS400_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String AS400_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String AS400_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String AS400_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String AS400_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String ORACLE_CONNECTION_CLASS_NAME_9i = decodeString(prepareChars(""));
    public static final String ORACLE_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ORACLE_DRIVER_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ORACLE_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ORACLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ORACLE_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    /**
     * This name is tested against the six general patterns and, separately, against the two Oracle
     * patterns. It can therefore land in one general set and one Oracle set at once.
     */
    public static final String ORACLE_PREPARED_STATEMENT_WRAPPER = decodeString(prepareChars(""));
    public static final String ORACLE_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String ORACLE_LITE_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ORACLE_LITE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ORACLE_LITE_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ORACLE_LITE_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ORACLE_LITE_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String POSTGRES_DRIVER_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_CONNECTION_1_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_CONNECTION_2_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_CONNECTION_3_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_STATEMENT_1_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_STATEMENT_2_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_STATEMENT_3_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_7_STATEMENT_4_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_PREPARED_STATEMENT_1_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_PREPARED_STATEMENT_2_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_PREPARED_STATEMENT_3_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_PREPARED_STATEMENT_4_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_PREPARED_STATEMENT_5_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_CALLABLE_STATEMENT_1_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_8_CALLABLE_STATEMENT_2_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POSTGRES_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String SYBASE_DRIVER_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_5_5_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_5_5_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_5_5_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_5_5_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_5_5_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_6_0_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_6_0_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_6_0_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_6_0_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_6_0_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_7_0_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_7_0_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_7_0_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_7_0_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String SYBASE_7_0_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String DERBY_EMBED_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DERBY_EMBED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DERBY_EMBED_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DERBY_EMBED_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DERBY_EMBED_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String DERBY_CLIENT_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DERBY_CLIENT_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DERBY_CLIENT_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DERBY_CLIENT_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String DERBY_CLIENT_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_1 = decodeString(prepareChars(""));
    public static final String POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_2 = decodeString(prepareChars(""));
    public static final String POINTBASE_EMBEDDED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_1 = decodeString(prepareChars(""));
    public static final String POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_2 = decodeString(prepareChars(""));
    public static final String POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_1 = decodeString(prepareChars(""));
    public static final String POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_2 = decodeString(prepareChars(""));
    
    /**
     * These constants have no special handling. Whatever sets their names match, their values are
     * registered there alongside the real driver names.
     */
    public static final String MOCK_DB_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MOCK_DB_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String MOCK_DB_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String TESTAPPSERVER_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String TESTAPPSERVER_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String TESTAPPSERVER_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String INFORMIX_DRIVER_CLASS_NAME = decodeString(prepareChars(""));
    public static final String INFORMIX_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String INFORMIX_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String INFORMIX_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String INFORMIX_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String INFORMIX_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String ADVANTAGE_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ADVANTAGE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ADVANTAGE_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ADVANTAGE_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String ADVANTAGE_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String WEBLOGIC_WRAPPER_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String WEBLOGIC_WRAPPER_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME_1 = decodeString(prepareChars(""));
    
    public static final String CLARITY_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String CLARITY_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String CLARITY_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String CLARITY_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String CLARITY_RESULTSET_CLASS_NAME = decodeString(prepareChars(""));
    
    public static final String H2_CONNECTION_CLASS_NAME = decodeString(prepareChars(""));
    public static final String H2_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String H2_PREPARED_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    public static final String H2_CALLABLE_STATEMENT_CLASS_NAME = decodeString(prepareChars(""));
    
    /**
     * These patterns and the two Oracle ones are private, so they are not classified themselves.
     * They are plain substrings matched with String.contains against field names.
     */
    private static final String connectionNamePattern  = decodeString(prepareChars(""));
    private static final String statementNamePattern = decodeString(prepareChars(""));
    private static final String pStatmentNamePattern = decodeString(prepareChars(""));
    private static final String cStatementPattern = decodeString(prepareChars(""));
    private static final String rSetPattern = decodeString(prepareChars(""));
    private static final String oracleStatementNamePattern = decodeString(prepareChars(""));
    private static final String oraclePStatmentNamePattern = decodeString(prepareChars(""));
    
    /**
     * Each registry owns its own sets, and the references are final. Contents only grow, through
     * classification, configured properties and the deprecated adders. Nothing shown ever clears
     * them.
     */
    private final Set<String> driverClassNames = new HashSet<String>();
    private final Set<String> connectionClassNames = new HashSet<String>();
    private final Set<String> statementClassNames = new HashSet<String>();
    private final Set<String> preparedStatementClassNames = new HashSet<String>();
    private final Set<String> callableStatementClassNames = new HashSet<String>();
    private final Set<String> resultsetClassNames = new HashSet<String>();
    
    /**
     * The initial capacities are only sizing hints. A HashSet grows as needed if more field names
     * match the Oracle patterns.
     */
    private final Set<String> oracleStatementClassNames = new HashSet<String>(1);
    private final Set<String> oraclePreparedStatementClassNames = new HashSet<String>(2);
    
    /** Reference to the transaction monitor */
    private final TransactionMonitor txMonitor;
    
    /**
     * Constructor, just stores the reference to the tx monitor.
     * @param txMonitor
     */
    public JdbcClassNameRegistry(TransactionMonitor txMonitor) {
        // The sets stay empty until initialize() runs. Callers must construct, then initialize,
        // then read the getters.
        this.txMonitor = txMonitor;
    }
    
    /**
     * Initialize this class by first classifying field names into driver, connection, etc. by
     * looking at their names, then adding the configured class names.
     */
    public void initialize() {
        // Stage 1) Classify field names into driver/conn/ps/rs etc by their name
        classifyFieldClassNames();

        // Stage 2) Now load/append names from config file to known class name lists
        loadConfiguredClassNames();
    }
    
    /**
     * Sorts the public class name constants of this class into the sets by their field names
     */
    private void classifyFieldClassNames() {
       // Any exception during classification is caught at the end of this method. The sets then
       // keep whatever was added before the failure, and initialize() still goes on to load
       // configured names.
       try {
            // getFields() returns public fields, including inherited ones. So the private
            // patterns, the logger and the instance sets are never visited.
            Field[] fields = JdbcClassNameRegistry.class.getFields();
            for(Field f : fields) {
                String name = f.getName();
                // A null receiver works because every public field is static. The cast assumes
                // each public field holds a String: a public field of another type throws
                // ClassCastException and ends the loop early.
                String value = (String) f.get(null);
                // Driver?
                if(name.contains(driverNamePattern)) {
                    driverClassNames.add(value);
                }
                // Connection?
                else if(name.contains(connectionNamePattern)) {
                    connectionClassNames.add(value);
                }
                // ResultSet?
                else if(name.contains(rSetPattern)) {
                    resultsetClassNames.add(value);
                }
                // CallableStatement?
                else if(name.contains(cStatementPattern)) {
                    callableStatementClassNames.add(value);
                }
                // PreparedStatement?
                else if(name.contains(pStatmentNamePattern)) {
                    preparedStatementClassNames.add(value);
                }
                // Statement?
                else if(name.contains(statementNamePattern)) {
                    statementClassNames.add(value);
                }
                // Oracle Statement?
                if(name.contains(oracleStatementNamePattern)) {
                    oracleStatementClassNames.add(value);
                }
                // Oracle Prepared Statement
                else if(name.contains(oraclePStatmentNamePattern)) {
                    oraclePreparedStatementClassNames.add(value);
                }
            }
            // Go back over the callable statement list and remove all callable statements we have
            // registered as prepared statements as well.
            Iterator<String> it = callableStatementClassNames.iterator();
            while(it.hasNext()) {
                String callableClassName = it.next();
                if(preparedStatementClassNames.contains(callableClassName)) {
                    // Removing through the iterator is required here. Calling
                    // callableStatementClassNames.remove during the loop would make the next
                    // it.next() throw ConcurrentModificationException.
                    it.remove(); // Remove from set
                    if(logger.isDebugEnabled()) {
                        // The isDebugEnabled guard skips building the concatenated message when
                        // debug logging is off. Each removed name is reported once.
                        logger.debug(decodeString(prepareChars("")) + callableClassName + decodeString(prepareChars("")));
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable also stops errors from escaping initialize(). A failure is only
            // logged, and the registry continues with partial sets.
            logger.error(decodeString(prepareChars("")), t);
        }
    }

    /**
     * Loads class names from properties and populates the lookup instances.
     * Note specifically that it does NOT clear the existing sets.
     */
    public void loadConfiguredClassNames() {
        // Load connections
        String[] connections = txMonitor.getPropertyValues(decodeString(prepareChars("")));
        // A for-each over a null array throws NullPointerException, so this loop needs
        // getPropertyValues to return an array. An empty array simply adds nothing. Because
        // nothing is cleared, a second call re-adds the same names, which the sets ignore as
        // duplicates, but logs them again.
        for(String entry : connections) {
            logger.info(decodeString(prepareChars("")) + entry + "");
            connectionClassNames.add(entry);
        }
        // Load statements
        String[] statements = txMonitor.getPropertyValues(decodeString(prepareChars("")));
        for(String entry : statements) {
            logger.info(decodeString(prepareChars("")) + entry + "");
            // Configured statement names are added without any check against the other sets. A
            // name may therefore sit in both this set and another one.
            statementClassNames.add(entry);
        }
        // Load prepared statements
        String[] preparedStatements = txMonitor.getPropertyValues(decodeString(prepareChars("")));
        // Prepared names are loaded before callable names on purpose. The callable check below
        // then also sees prepared names that came from configuration, not just those from the
        // constants.
        for(String entry : preparedStatements) {
            logger.info(decodeString(prepareChars("")) + entry + "");
            preparedStatementClassNames.add(entry);
        }
        // Load callable statements
        String[] callableStatements = txMonitor.getPropertyValues(decodeString(prepareChars("")));
        // Each entry is checked against the prepared set as it stands now, which includes this
        // call's configured prepared names. A prepared name added later through
        // addPreparedStatementClassName is not checked against entries already in the callable
        // set.
        for(String entry : callableStatements) {
            // A class already registered as a prepared statement is not registered as callable too
            if(!preparedStatementClassNames.contains(entry)) {
                logger.info(decodeString(prepareChars("")) + entry + "");
                callableStatementClassNames.add(entry);
            } else {
                if(logger.isDebugEnabled()) {
                    // A skipped entry is only logged at debug level, so with debug off a
                    // configured callable name can be dropped silently.
                    logger.debug(decodeString(prepareChars("")) + entry + decodeString(prepareChars("")));
                }
            }
        }        
    }

    /**
     * Returns the set itself, not a copy. Callers see names added afterwards, and any change a
     * caller makes alters the registry's state.
     */
    public Set<String> getConnectionClassNames() {
        return connectionClassNames;
    }
    
    public Set<String> getStatementClassNames() {
        return statementClassNames;
    }
    
    public Set<String> getPreparedStatementClassNames() {
        return preparedStatementClassNames;
    }
    
    /**
     * Filled only by the separate Oracle if-chain during classification. Its members can also
     * appear in the general statement or prepared statement sets.
     */
    public Set<String> getOracleStatementClassNames() {
        return oracleStatementClassNames;
    }
    
    public Set<String> getOraclePreparedStatementClassNames() {
        return oraclePreparedStatementClassNames;
    }
    
    /**
     * After initialize(), no member of this set is also in the prepared statement set, provided
     * both came through classification or configured loading.
     */
    public Set<String> getCallableStatementClassNames() {
        return callableStatementClassNames;
    }
    
    /**
     * Filled only by field classification. loadConfiguredClassNames has no driver property, so
     * there are no configured additions.
     */
    public Set<String> getDriverClassNames() {
        return driverClassNames;
    }
    
    /**
     * Like the driver set, this holds only values of constants whose field names match the result
     * set pattern.
     */
    public Set<String> getResultSetClassNames() {
        return resultsetClassNames;
    }
    
    @Deprecated
    public boolean addPreparedStatementClassName(String className) {
        // Returns true only if the name was not already present. No check is made against the
        // callable set here.
        return preparedStatementClassNames.add(className);
    }
    
    @Deprecated
    public boolean addStatementClassName(String className) {
        // Returns true only if the name was not already present, as with HashSet.add.
        return statementClassNames.add(className);
    }

    // XORs each character with a key that repeats every five characters
    private static String decodeString(char[] array) {
        // The array is changed in place, and the string is built from it afterwards. The method
        // reads no static fields, so it can safely run while this class's static constants are
        // still being initialized.
        int len = array.length;
        for (int i = 0; i < len; ++i) {
            int key;
            // The key cycles with the index. For a seven-character array, the keys used are 102,
            // 122, 6, 65, 104, 102, 122. Because XOR is its own inverse, applying the same cycle
            // twice restores the input.
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 104;
                    break;
            }
            array[i] = (char) (array[i] ^ key);
        }

        // intern() returns the canonical instance of the string, so equal decoded constants share
        // one object. Set membership still relies on equals.
        return new String(array).intern();
    }

    // A string shorter than two characters gets an extra XOR on its first character
    private static char[] prepareChars(String encoded) {
        // toCharArray gives a fresh array, so the in-place changes in decodeString never touch the
        // literal.
        char[] c = encoded.toCharArray();
        if (c.length == 1) {
            // Combined with decodeString's first key, a one-character input is XORed with 0x68 and
            // then with 102, a net XOR with 14. Longer inputs pass through unchanged.
            c[0] = (char) (c[0] ^ 0x68);
        }
        return c;
    }

}
