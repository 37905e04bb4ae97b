/*
 * Parses a JDBC-style connection URL into a database type, host, port and database name, using the
 * character tokenizer it extends. nextToken moves pos past the previous token and sizes the next
 * one, so every other method reads input only through the current token. parseUrl checks the
 * scheme prefix and two colons, then detectDbType picks the database type from the next token. A
 * branch for that type then calls parseHost, setPort and parseDatabase in URL order, and Oracle
 * descriptor lists go through parseParams and collectValues. The results stay in the host, port
 * and database fields, which are only meaningful after parseUrl has run on a fresh instance.
 */
package com.fenvetra.ee.util.sql;

import com.fenvetra.ee.agent.util.AgentFlags;

/**
 * Parse results live in instance fields and the tokenizer position moves forward only, so each URL
 * needs its own parser. The static marker arrays are shared by all instances.
 */
public class JDBCURLParser extends JDBCURLTokenizer {

    /**
     * nextToken uses this as the set of single-character delimiter tokens, and isValueChar uses it
     * as a stop set.
     */
    public static final char[] EMPTY_CHARS = {};

    /**
     * Each marker is built once at class load by passing a literal through xorChars and xorDecode,
     * and lookingAt compares it with the input. nextToken treats a doubleSlash match as one
     * two-character token.
     */
    public static final char[] doubleSlash = xorDecode(xorChars("")).toCharArray();
    public static final char[] jdbcSubprotocol = xorDecode(xorChars("")).toCharArray();
    public static final char[] jdbcScheme = xorDecode(xorChars("")).toCharArray();
    /**
     * These are the alternative scheme prefix and the property key names that parseParams looks
     * for inside an Oracle descriptor.
     */
    private static char[] odbcScheme = xorDecode(xorChars("")).toCharArray();
    private static char[] hostKey = xorDecode(xorChars("")).toCharArray();
    private static char[] instanceKey = xorDecode(xorChars("")).toCharArray();
    private static char[] userKey = xorDecode(xorChars("")).toCharArray();
    private static char[] passwordKey = xorDecode(xorChars("")).toCharArray();
    /**
     * detectDbType tests these type markers in a fixed order, and the first match wins.
     */
    private static char[] oracleMarker = xorDecode(xorChars("")).toCharArray();

    private static char[] sqlServerMarker = xorDecode(xorChars("")).toCharArray();
    private static char[] sybaseMarkerLong = xorDecode(xorChars("")).toCharArray();
    private static char[] sybaseMarkerShort = xorDecode(xorChars("")).toCharArray();
    private static char[] sqlServerName = xorDecode(xorChars("")).toCharArray();
    private static char[] odbcBridgeMarker = xorDecode(xorChars("")).toCharArray();

    private static char[] mysqlMarker = xorDecode(xorChars("")).toCharArray();
    private static char[] postgresMarker = xorDecode(xorChars("")).toCharArray();
    private static char[] db2Marker = xorDecode(xorChars("")).toCharArray();

    /**
     * collectValues and parseParams test these with isCurrentCharIn to find where a bracketed
     * value list opens and closes.
     */
    private static char[] listStart = "".toCharArray();
    private static char[] listEnd = "".toCharArray();

    /**
     * These default ports are used when no digit token follows the host. They are mutable statics
     * shared by every parser.
     */
    private static int mysqlPort = 3306;
    private static int oraclePort = 1521;
    private static int postgresPort = 5432;
    private static int sqlServerPort = 1433;
    private static int sybasePort = 7100;
    private static int db2Port = 1527;

    /**
     * Stays null until parseUrl calls detectDbType. setDbType can overwrite it afterwards.
     */
    private JDBCURLTokenizer.DBType dbType;

    /**
     * Only hands the URL to the tokenizer. Nothing is parsed until parseUrl is called.
     */
    public JDBCURLParser(String url) {
        super(url);
    }

    /**
     * Parse results. host and database stay null, and port stays 0, until the step that sets each
     * one succeeds. A false return from parseUrl can leave some of them set.
     */
    private String host = null;
    private int port = 0;
    private String database = null;
    /**
     * The property key that the SQL Server and Sybase branches accept in place of a '/'-separated
     * database name.
     */
    private static char[] databaseKey;
    /**
     * The table is read by index. Entries 12 to 15 build toString, 16 supplies databaseKey, and
     * main uses the rest as sample URLs and the labels it prints.
     */
    private static final String[] strings;

    static {
        // Entries must keep their positions, because toString, main and the static block address
        // them by number. Inserting an entry shifts every later index.
        strings = new String[]{
                xorDecode(xorChars("")),  //  0
                xorDecode(xorChars("")), //  1
                xorDecode(xorChars("")), //  2
                xorDecode(xorChars("")),           //  3
                xorDecode(xorChars("")), //  4
                xorDecode(xorChars("")), //  5
                xorDecode(xorChars("")), //  6
                xorDecode(xorChars("")),                         // 7
                xorDecode(xorChars("")),                         //  8
                xorDecode(xorChars("")),                           // 9
                xorDecode(xorChars("")), // 10
                xorDecode(xorChars("")), // 11
                xorDecode(xorChars("")), xorDecode(xorChars("")),    // [12,13]
                xorDecode(xorChars("")),           // 14
                xorDecode(xorChars("")), // 15
                xorDecode(xorChars("")) // 16
        };
        // Makes databaseKey a char array of its own, built from entry 16.
        databaseKey = new String(strings[16]).toCharArray();
    }

    /**
     * Returns true when the current character can begin or continue value text. Digits end a value
     * run, so a name with digits in it arrives as several tokens, which parseHost and
     * parseDatabase join back together.
     */
    public boolean isValueChar() {
        if (isDigit()) {
            return false;
        }
        if (lookingAt(doubleSlash)) {
            return false;
        }
        if (isCurrentCharIn(whitespaceChars)) {
            return false;
        }
        if (isCurrentCharIn(EMPTY_CHARS)) {
            return false;
        }
        return true;
    }

    /**
     * Returns false only when the input runs out before a new token starts. Otherwise pos is left
     * at the start of the token and tokenLength is set, so tokenText, lookingAt and tokenAsInt all
     * look at that token.
     */
    @Override
    public boolean nextToken() {
        // The flag is read once per call. When it is nonzero, the quote and digit scans stop after
        // a single step.
        int breakIfCond = AgentFlags.breakFlag;
        // Callers never move pos themselves: each call first consumes the token that the previous
        // call described.
        this.pos += tokenLength;
        tokenLength = 0;
        if (this.pos >= inputLength) {
            return false;
        }
        // Whitespace between tokens is skipped, so no token text ever starts with it.
        while (isCurrentCharIn(whitespaceChars)) {
            ++this.pos;
            if (this.pos >= inputLength) {
                return false;
            }
        }
        if (lookingAt(doubleSlash)) {
            tokenLength = 2;
            return true;
        }
        if (isCurrentCharIn(EMPTY_CHARS)) {
            tokenLength = 1;
            return true;
        }
        // A quoted token includes both quotes. For example, an opening quote at pos 10 and a
        // closing quote at 13 give tokenLength 13 - 10 + 1 = 4, and pos is then put back to 10.
        if (isQuote()) {
            int pos_start_str = this.pos;
            ++this.pos;
            while (!isQuote()) {
                ++this.pos;
                if (breakIfCond != 0) {
                    break;
                }
            }
            tokenLength = this.pos - pos_start_str;
            ++tokenLength;
            this.pos = pos_start_str;
            return true;
        }
        // A run of digits becomes one token. For example, "3306/" starting at pos 20 stops the
        // scan at 24, giving tokenLength 4.
        if (isDigit()) {
            int pos_start_intg = this.pos;
            while (isDigit()) {
                ++this.pos;
                if (breakIfCond != 0) {
                    break;
                }
            }
            tokenLength = this.pos - pos_start_intg;
            this.pos = pos_start_intg;
            return true;
        }
        // A value run ends at the first non-value character or at the end of the input. The inner
        // check keeps a run that reaches the last character from scanning past inputLength.
        if (this.isValueChar()) {
            int pos_start_key = this.pos;
            while (this.isValueChar()) {
                ++this.pos;
                if (this.pos >= inputLength) {
                    tokenLength = this.pos - pos_start_key;
                    this.pos = pos_start_key;
                    return true;
                }
            }
            tokenLength = this.pos - pos_start_key;
            this.pos = pos_start_key;
            return true;
        }
        return true;
    }

    /**
     * Matches the current token against each marker and returns the first type that fits. The
     * Sybase and SQL Server checks consume extra tokens, so the caller's next nextToken continues
     * after the sub-protocol. The Oracle check consumes nothing.
     */
    public JDBCURLTokenizer.DBType detectDbType() {
        if (lookingAt(oracleMarker)) {
            return JDBCURLTokenizer.DBType.ORACLE;
        }
        // The long Sybase form consumes three tokens, while the short form at 165 consumes two.
        if (lookingAt(sybaseMarkerLong)) {
            nextToken();                   // end of sybase protocol
            nextToken();                   // end of driver type
            nextToken();
            return JDBCURLTokenizer.DBType.SYBASE;
        }
        if (lookingAt(sybaseMarkerShort)) {
            nextToken();                 // end of sybase protocol
            nextToken();                   // end of ':'
            return JDBCURLTokenizer.DBType.SYBASE;
        }
        // The SQL Server marker only counts when a ':' token and then the sqlServerName token
        // follow. Otherwise the result is OTHER, which parseUrl rejects.
        if (lookingAt(sqlServerMarker)) {
            // next term migt be subprotocol of version
            if (nextToken() && tokenIsChar(':')) {
                if (nextToken() && lookingAt(sqlServerName)) {
                    return JDBCURLTokenizer.DBType.SQLSERVER;
                }
                return JDBCURLTokenizer.DBType.OTHER;
            }
            return JDBCURLTokenizer.DBType.OTHER;
        }
        if (lookingAt(sqlServerName)) {
            return JDBCURLTokenizer.DBType.SQLSERVER;
        }
        if (lookingAt(mysqlMarker)) {
            return JDBCURLTokenizer.DBType.MYSQL;
        }
        if (lookingAt(postgresMarker)) {
            return JDBCURLTokenizer.DBType.POSTGRES;
        }
        if (lookingAt(db2Marker)) {
            return JDBCURLTokenizer.DBType.DB2;
        }
        if (lookingAt(odbcBridgeMarker)) {
            return JDBCURLTokenizer.DBType.ODBC_BRIDGE;
        }
        return JDBCURLTokenizer.DBType.OTHER;
    }

    /**
     * Returns false as soon as an expected token is missing. Returns true when a type branch
     * finishes, even if some fields were never set.
     */
    public boolean parseUrl() {
        int breakIfCond = AgentFlags.breakFlag;
        boolean matched;
        // Accepts three prefixes: jdbcScheme followed by ':', odbcScheme followed by ':', or
        // jdbcSubprotocol on its own. reset() is called before each alternative is tried.
        if (nextTokenMatches(jdbcScheme)) {
            matched = nextTokenIsChar(':');
            if (!matched) {
                return false;
            }
        } else {
            reset();
            if (nextTokenMatches(odbcScheme)) {
                matched = nextTokenIsChar(':');
                if (!matched) {
                    return false;
                }
            } else {
                reset();
                if (!nextTokenMatches(jdbcSubprotocol)) {
                    return false;
                }
            }
        }
        // Every accepted prefix must be followed by another ':' before the sub-protocol token.
        matched = nextTokenIsChar(':');
        if (!matched) {
            return false;
        }

        // The sub-protocol must be value text, so a digit or '//' at this point rejects the URL.
        matched = nextToken();
        if (!matched || !isValueChar()) {
            return false;
        }
        // OTHER covers both unknown and malformed sub-protocols, and parseUrl returns false for it
        // with host, port and database untouched.
        dbType = detectDbType();
        if (dbType == JDBCURLTokenizer.DBType.OTHER) {
            return false;
        }
        // The MySQL form is '//' host, then optional ':' port, then '/' database. mysqlPort is
        // used when no digit token follows the host.
        if (dbType == JDBCURLTokenizer.DBType.MYSQL) {
            matched = nextTokenMatches(doubleSlash);
            if (!matched) {
                return false;
            }
            matched = parseHost();
            if (!matched) {
                return false;
            }
            // parseHost leaves the token after the host as the current token, so a ':' here means
            // a port follows.
            matched = tokenIsChar(':');
            if (matched) {
                matched = nextToken();
                if (!matched) {
                    return false;
                }
            }
            if (isDigit()) {
                setPort(tokenAsInt());
                if (breakIfCond != 0) {
                    setPort(mysqlPort);
                }
            } else {
                setPort(mysqlPort);
            }
            // After a numeric port, the current token is still the number, so one more nextToken
            // is needed to reach '/'. Without a port, the current token may already be the '/'.
            matched = tokenIsChar('/');
            if (!matched) {
                matched = nextToken();
                if (!matched) {
                    return false;
                }
            }
            // A MySQL URL without a '/' and a database name is rejected.
            matched = tokenIsChar('/');
            if (!matched) {
                return false;
            }
            matched = nextToken();
            if (!matched || !isValueChar()) {
                return false;
            }
            parseDatabase();
            return true;
        }

        // The SQL Server form is '//' host, then optional ':' port, then either '/' database or a
        // databaseKey '=' value property. It returns true if the input ends after the host or the
        // port, and otherwise falls through to the final return true.
        if (dbType == JDBCURLTokenizer.DBType.SQLSERVER) {
            matched = nextTokenMatches(doubleSlash);
            if (!matched) {
                return false;
            }
            matched = parseHost();
            if (!matched) {
                return false;
            }
            matched = tokenIsChar(':');
            if (matched) {
                matched = nextToken();
                if (!matched) {
                    return true;
                }
            }
            // Unlike the MySQL branch, this branch moves past the port digits here, so the '/'
            // test below looks at the token after the number.
            if (isDigit()) {
                setPort(tokenAsInt());
                matched = nextToken();
                if (!matched) {
                    return true;               // should find '/'
                }
            } else {
                setPort(sqlServerPort);
            }
            matched = tokenIsChar('/');
            if (matched) {
                matched = nextToken();
                if (!matched || !isValueChar()) {
                    return false;
                }
                parseDatabase();
            }
            // Reached when no '/' followed the host or port, so the database is taken from the
            // databaseKey property instead.
            if (!matched || breakIfCond != 0) {               // maybe properties
                matched = nextTokenMatches(databaseKey);
                if (!matched) {
                    return false;
                }
                matched = nextTokenIsChar('=');
                if (!matched) {
                    return false;
                }
                matched = nextToken();
                if (!matched || !isValueChar()) {
                    return false;
                }
                parseDatabase();
            }
        }
        // Sybase follows the SQL Server shape, with sybasePort as the default. detectDbType has
        // already consumed the sub-protocol tokens, so the host is parsed straight away.
        if (dbType == JDBCURLTokenizer.DBType.SYBASE) {
            matched = lookingAt(doubleSlash);
            if (matched) {
            }
            matched = parseHost();
            if (!matched) {
                return false;
            }
            matched = tokenIsChar(':');
            if (matched) {
                matched = nextToken();
                if (!matched) {
                    return true;
                }
            }
            if (isDigit()) {
                setPort(tokenAsInt());
                matched = nextToken();
                if (!matched) {
                    return true;        // should find '/'
                }
            } else {
                setPort(sybasePort);
            }
            matched = tokenIsChar('/');
            if (matched) {
                matched = nextToken();
                if (!matched || !isValueChar()) {
                    return false;
                }
                parseDatabase();
            }
            if (!matched || breakIfCond != 0) {               // maybe properties
                matched = nextTokenMatches(databaseKey);
                if (!matched) {
                    return false;
                }
                matched = nextTokenIsChar('=');
                if (!matched) {
                    return false;
                }
                matched = nextToken();
                if (!matched || !isValueChar()) {
                    return false;
                }
                parseDatabase();
            }
        }
        // Postgres follows the MySQL shape, including rejection when no '/' database is present,
        // with postgresPort as the default.
        if (dbType == JDBCURLTokenizer.DBType.POSTGRES) {
            matched = nextTokenMatches(doubleSlash);
            if (!matched) {
                return false;
            }
            matched = parseHost();
            if (!matched) {
                return false;
            }
            matched = tokenIsChar(':');
            if (matched) {
                matched = nextToken();
                if (!matched) {
                    return false;
                }
            }
            if (isDigit()) {
                setPort(tokenAsInt());
                if (breakIfCond != 0) {
                    setPort(postgresPort);
                }
            } else {
                setPort(postgresPort);
            }
            matched = tokenIsChar('/');
            if (!matched) {
                matched = nextToken();
                if (!matched) {
                    return false;
                }
            }
            matched = tokenIsChar('/');
            if (!matched) {
                return false;
            }
            matched = nextToken();
            if (!matched || !isValueChar()) {
                return false;
            }
            parseDatabase();
        }
        // DB2 follows the MySQL shape with db2Port as the default, but a missing '/' or database
        // name still returns true and leaves database null.
        if (dbType == JDBCURLTokenizer.DBType.DB2) {
            matched = nextTokenMatches(doubleSlash);
            if (!matched) {
                return false;
            }
            matched = parseHost();
            if (!matched) {
                return false;
            }
            matched = tokenIsChar(':');
            if (matched) {
                matched = nextToken();
                if (!matched) {
                    return false;
                }
            }
            if (isDigit()) {
                setPort(tokenAsInt());
                if (breakIfCond != 0) {
                    setPort(db2Port);
                }
            } else {
                setPort(db2Port);
            }
            matched = tokenIsChar('/');
            if (!matched) {
                matched = nextToken();
                if (!matched) {
                    return true;
                }
            }
            matched = tokenIsChar('/');
            if (!matched) {
                return true;
            }
            matched = nextToken();
            if (!matched || !isValueChar()) {
                return true;
            }
            parseDatabase();
        }
        // Oracle requires '@'. A '(' at offset 1 from the current token selects the parenthesised
        // descriptor form parsed by parseParams.
        if (dbType == JDBCURLTokenizer.DBType.ORACLE) {
            matched = nextTokenIsChar('@');
            if (!matched) {
                return false;
            }
            if (charAt(1) == '(') {
                parseParams();
                if (breakIfCond == 0) {
                    return true;
                }
            }
            matched = parseHost();
            if (!matched) {
                return false;
            }
            matched = tokenIsChar(':');
            if (matched) {
                matched = nextToken();
                if (!matched) {
                    return false;
                }
            }
            // An explicit Oracle port must be followed by ':' and another token, the database
            // name. Without digits, oraclePort is used and the current token must already be value
            // text.
            if (isDigit()) {
                setPort(tokenAsInt());
                matched = nextTokenIsChar(':');
                if (!matched) {
                    return false;
                }
                matched = nextToken();
                if (!matched) {
                    return false;
                }
            } else {
                setPort(oraclePort);
            }
            matched = isValueChar();
            if (!matched) {
                return false;
            }
            parseDatabase();
        }
        // The ODBC bridge form is ':' followed by a host. parseHost's result is ignored, so the
        // branch returns true even when host stays null.
        if (dbType == JDBCURLTokenizer.DBType.ODBC_BRIDGE) {
            matched = nextTokenIsChar(':');
            if (!matched) {
                return false;
            }
            parseHost();
            return true;
        }
        return true;
    }

    public JDBCURLTokenizer.DBType getDbType() {
        return this.dbType;
    }

    public void setDbType(JDBCURLTokenizer.DBType dbType) {
        this.dbType = dbType;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * Reads a host written either as value text or as a dotted IPv4 address. It starts by
     * advancing past the current token and leaves the first token after the host as current. It
     * returns false if the input ends inside the host or right after it, and then does not store
     * the host.
     */
    public boolean parseHost() {
        int breakIfCond = AgentFlags.breakFlag;
        StringBuilder hostBuilder = new StringBuilder();
        boolean matched;
        matched = nextToken();
        if (!matched) {
            return false;
        }
        // Name form: the builder takes the current token, then keeps appending following tokens
        // while isNameCharAt(0) holds. Digit pieces that nextToken split off are rejoined this
        // way.
        if (isValueChar()) {
            boolean stop = false;
            while (!stop) {
                if (isValueChar()) {
                    hostBuilder.append(tokenText());
                    matched = nextToken();
                    if (!matched) {
                        return false;
                    }
                }
                stop = true;
                if (isNameCharAt(0)) {
                    hostBuilder.append(tokenText());
                    stop = false;
                    matched = nextToken();
                    if (!matched) {
                        return false;
                    }
                }
            }
            if (breakIfCond == 0) {
                host = hostBuilder.toString();
                return true;
            }
        }
        // Numeric form: the current token must start with a digit.
        matched = isDigitAt(0);
        if (!matched) {
            return false;
        }
        // dotted IPv4 address: four numbers separated by '.'
        int stage = 0;
        // stage is an offset from the token start. After each of the first three digit groups it
        // moves to the next '.' and one character past it, and returns false if it would reach
        // tokenLength before finding one.
        for (int i = 0; i < 4; ++i) {
            matched = isDigitAt(stage);
            if (!matched) {
                return false;
            }
            hostBuilder.append(digitsAt(stage));
            if (i < 3) {
                while (charAt(stage) != '.') {
                    ++stage;
                    if (stage >= tokenLength) {
                        return false;
                    }
                }
                hostBuilder.append('.');
                ++stage;
            }
            if (breakIfCond != 0) {
                break;
            }
        }
        // The host is stored only if another token follows the address.
        matched = nextToken();
        if (!matched) {
            return false;
        } else {
            if (breakIfCond != 0) {
                return false;
            }
            host = hostBuilder.toString();
            return true;
        }
    }

    public int getPort() {
        return this.port;
    }

    /**
     * parseUrl calls this with either the parsed port or the default for the database type.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public String getDatabase() {
        return this.database;
    }

    /**
     * Joins the current token and the tokens after it into the database name. Unlike parseHost, it
     * starts at the current token, so callers must first position it on the name. It stops quietly
     * at the end of input and always returns true. It overwrites database even when nothing was
     * collected, which leaves an empty string.
     */
    public boolean parseDatabase() {
        int breakIfCond = AgentFlags.breakFlag;
        StringBuilder databaseBuilder = new StringBuilder();
        boolean stop = false;
        while (!stop) {
            if (isValueChar()) {
                databaseBuilder.append(tokenText());
                if (!nextToken()) {
                    if (breakIfCond == 0) {
                        break;
                    }
                }
            }
            stop = true;
            if (isNameCharAt(0)) {
                databaseBuilder.append(tokenText());
                stop = false;
                if (!nextToken()) {
                    break;
                }
            }
        }
        database = databaseBuilder.toString();
        return true;
    }

    /**
     * Walks the descriptor tokens until the end of input. Values after hostKey are gathered into
     * host as a comma-separated list. The first digit token inside the list after instanceKey
     * becomes the port, and cycle marks it as found so later ones are ignored. Values after
     * userKey or passwordKey are gathered into database.
     */
    private void parseParams() {
        int breakIfCond = AgentFlags.breakFlag;
        int cycle = 0;
        StringBuilder hostValues = new StringBuilder();
        StringBuilder userValues = new StringBuilder();
        while (!isAtEnd()) {
            if (!nextToken()) {
                if (breakIfCond == 0) {
                    break;
                }
            }
            // Only value-text tokens can be keys, so brackets, digits and delimiters are passed
            // over.
            if (!isValueChar()) {
                continue;
            }
            if (lookingAt(hostKey)) {
                collectValues(hostValues);
                if (breakIfCond == 0) {
                    continue;
                }
            }
            if (lookingAt(instanceKey) && cycle == 0) {
                if (!nextToken()) {
                    if (breakIfCond == 0) {
                        break;
                    }
                }
                if (!isCurrentCharIn(listStart)) {
                    continue;
                }
                if (!nextToken()) {
                    if (breakIfCond == 0) {
                        break;
                    }
                }
                if (!isDigit()) {
                    continue;
                }
                port = tokenAsInt();
                cycle = 1;
                if (breakIfCond == 0) {
                    continue;
                }
            }
            if (!lookingAt(userKey) && !lookingAt(passwordKey)) {
                continue;
            }
            collectValues(userValues);
            if (breakIfCond != 0) {
                break;
            }
        }
        // No port in the descriptor means oraclePort. host and database are replaced only when at
        // least one value was collected, so earlier values survive an empty list.
        if (cycle == 0) {
            port = oraclePort;
        }
        if (hostValues.length() > 0) {
            host = hostValues.toString();
        }
        if (userValues.length() > 0) {
            database = userValues.toString();
        }
    }

    /**
     * Expects a listStart token right after the key and otherwise leaves values unchanged. It
     * concatenates token texts until a listEnd token or the end of input. For example, two host
     * lists holding a and then b leave values as "a,b".
     */
    private void collectValues(StringBuilder values) {
        int breakIfCond = AgentFlags.breakFlag;
        boolean matched = nextToken();
        if (!matched) {
            return;
        }
        matched = isCurrentCharIn(listStart);
        if (!matched) {
            return;
        }
        StringBuilder value = new StringBuilder();
        // Token texts are joined with no separator. nextToken skips whitespace, so any spaces
        // inside a list value are dropped.
        while (nextToken()) {
            if (isCurrentCharIn(listEnd)) {
                if (breakIfCond == 0) {
                    break;
                }
            }
            value.append(tokenText());
            if (isAtEnd()) {
                break;
            }
        }
        if (value.length() > 0) {
            if (values.length() > 0) {
                values.append(',');
            }
            values.append(value);
        }
    }

    /**
     * Joins labels from strings 14, 13, 12 and 15 with the fields. String concatenation prints
     * null fields as "null".
     */
    @Override
    public String toString() {
        return strings[14] +
                dbType + strings[13] +
                host + '\'' + strings[12] +
                port + strings[15] +
                database + '\'' +
                '}';
    }

    /**
     * Parses each sample URL from the table but prints only the result for strings[9] and the
     * toString of the last parser. The other results are discarded.
     */
    public static void main(String[] args) {
        int breakIfCond = AgentFlags.breakFlag;
        String firstUrl = strings[2];
        JDBCURLParser u = new JDBCURLParser(firstUrl);
        u.parseUrl();
        String secondUrl = strings[5];
        u = new JDBCURLParser(secondUrl);
        u.parseUrl();
        u = new JDBCURLParser(strings[7]);
        u.parseUrl();
        u = new JDBCURLParser(strings[4]);
        u.parseUrl();
        u = new JDBCURLParser(strings[0]);
        u.parseUrl();
        u = new JDBCURLParser(strings[11]);
        u.parseUrl();
        u = new JDBCURLParser(strings[8]);
        u.parseUrl();
        u = new JDBCURLParser(strings[3]);
        u.parseUrl();
        boolean isOK = new JDBCURLParser(strings[9]).parseUrl();
        u = new JDBCURLParser(strings[6]);
        u.parseUrl();
        System.out.println(strings[1] + isOK);
        System.out.println(strings[10] + u);
        // When AgentFlags.enabled is set, breakFlag becomes the value read on entry plus one.
        // Every parsing method reads that flag when it starts.
        if (AgentFlags.enabled) {
            AgentFlags.breakFlag = ++breakIfCond;
        }
    }

    /**
     * Copies the string into a new char array. Only a one-character input is changed, by XOR-ing
     * it with 0x31.
     */
    private static char[] xorChars(String s1) {
        char[] chars = s1.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key picked by its index mod 5, so the caller's array is
     * changed. For example, index 7 gives 7 % 5 = 2, so key 114. Running it again restores the
     * input, and the result is interned.
     */
    private static String xorDecode(final char[] chars) {
        int len = chars.length;
        char[] data = chars;
        for (int i = 0; i < len; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 49;
                    break;
            }
            data[i] ^= key;
        }
        return new String(data).intern();
    }
}
