/*
 * Sorts SQL statements into operation types and inlines bind values for display.
 * createStatementInfo keeps the raw SQL with a pattern-based type when bindings exist or raw SQL
 * is enabled. Otherwise it uses the tokenizer's normalized SQL with a type chosen through
 * StatementTypeMap. getStatementType tests the type patterns in a fixed order, using a
 * case-insensitive search near the start of the text. bindToBuilder and countBindVariables share
 * one scan that treats '?' and ':name' outside single-quoted literals as placeholders.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.sql.SQLTokenizer;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Map;

public class SqlStatementParser {

    static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));
    public static final String UPDATE_TYPE = decodeString(decodeChars(""));
    public static final String SELECT_TYPE = decodeString(decodeChars(""));
    public static final String OTHER_TYPE = decodeString(decodeChars(""));
    public static final String INSERT_TYPE = decodeString(decodeChars(""));
    public static final String DDL_TYPE = decodeString(decodeChars(""));
    public static final String UNKNOWN_TYPE = decodeString(decodeChars(""));
    public static final String CALL_TYPE = decodeString(decodeChars(""));
    /**
     * A sentinel that can sit among bind values to stand for SQL NULL. getBindValue renders it as
     * messages[4] instead of calling toString.
     */
    public static final Object NULL_MARKER = new Object();

    private static final String[] messages = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };
    private static final String CLASS_NAME = decodeString(decodeChars(""));

    public static ExitCallProperties createStatementInfo(StatementBindInfo sbi) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        String sql = sbi.getText();

        // Text that StringUtils reports as empty yields a fixed placeholder SQL with UNKNOWN_TYPE,
        // so the tokenizer never sees it.
        if (StringUtils.isEmpty(sql))
            return new ExitCallProperties(messages[0], UNKNOWN_TYPE, null);

        // With bindings present or raw SQL enabled, the text is kept as given and the bindings
        // travel with it. Only in the other case is the SQL normalized by the tokenizer.
        if ((sbi.getBindings() != null) || RawSqlConfigListener.isRawSqlEnabled()) {
            return new ExitCallProperties(sql, getStatementType(sql), sbi.getBindings());
        }

        SQLTokenizer tokenizer = new SQLTokenizer(sql);
        SQLTokenizer.StatementType type = tokenizer.getStatementType();

        String operationType = OTHER_TYPE;

        // The tokenizer's type ordinal is mapped through StatementTypeMap.INDEX. With the control
        // flag off, each case sets one type and breaks, and unmapped values give UNKNOWN_TYPE.
        switch (StatementTypeMap.INDEX[type.ordinal()]) {
            case 1:
                operationType = SELECT_TYPE;
                if (controlFlag == 0) break;
            case 2:
                operationType = OTHER_TYPE;
                if (controlFlag == 0) break;
            case 3:
                operationType = INSERT_TYPE;
                if (controlFlag == 0) break;
            case 4:
                operationType = UPDATE_TYPE;
                if (controlFlag == 0) break;
            case 5:
                operationType = CALL_TYPE;
                if (controlFlag == 0) break;
            case 6:
                operationType = DDL_TYPE;
                if (controlFlag == 0) break;
            default:
                operationType = UNKNOWN_TYPE;
        }

        return new ExitCallProperties(tokenizer.getNormalizedSql(), operationType, null);
    }

    private static final String SELECT_PATTERN = decodeString(decodeChars(""));
    private static final String INSERT_PATTERN = decodeString(decodeChars(""));
    private static final String UPDATE_PATTERN = decodeString(decodeChars(""));
    private static final String DELETE_PATTERN = decodeString(decodeChars(""));
    private static final String CALL_PATTERN = decodeString(decodeChars(""));
    private static final String CREATE_PATTERN = decodeString(decodeChars(""));
    private static final String ALTER_PATTERN = decodeString(decodeChars(""));
    private static final String DROP_PATTERN = decodeString(decodeChars(""));

    static public String getStatementType(String sql)
    {
        // Order matters because the first pattern found wins. A delete-pattern match returns
        // OTHER_TYPE, the same result as no match at all.
        if (matchesPattern(sql, SELECT_PATTERN)) {
            return SELECT_TYPE;
        }
        else if (matchesPattern(sql, INSERT_PATTERN)) {
            return INSERT_TYPE;
        }
        else if (matchesPattern(sql, UPDATE_PATTERN)) {
            return UPDATE_TYPE;
        }
        else if (matchesPattern(sql, DELETE_PATTERN)) {
            return OTHER_TYPE;
        }
        else if (matchesPattern(sql, CALL_PATTERN)) {
            return CALL_TYPE;
        }
        else if (matchesPattern(sql, CREATE_PATTERN)
                || matchesPattern(sql, ALTER_PATTERN)
                || matchesPattern(sql, DROP_PATTERN)) {
            return DDL_TYPE;
        }
        else {
            return OTHER_TYPE;
        }
    }

    /**
     * Searches only near the start of the text. The window is the first 20 characters, or the
     * length minus one for shorter text, and a keyword must fit entirely inside it. For example,
     * in 50-character SQL a 6-character pattern must start at index 14 or earlier.
     */
    private static boolean matchesPattern(String sql, String pattern) {
        char[] sqlchars = CharDecoder.getChars(sql);
        int offset = 0;
        int limit = (sql.length() > 20 ? 20 : sql.length() - 1);
        char[] patternChars = CharDecoder.getChars(pattern);

        int i = indexOfIgnoreCase(sqlchars, offset, limit,
                patternChars, 0,
                patternChars.length,
                0);

        return (i > -1);
    }
    /**
     * Substring search on char arrays. Source characters are lower-cased before comparison but
     * target characters are not, so the target is expected in lower case. Returns the match index
     * relative to sourceOffset, or -1.
     */
    private static int indexOfIgnoreCase(char[] source, int sourceOffset,
                                         int sourceCount, char[] target,
                                         int targetOffset, int targetCount,
                                         int fromIndex) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        // A fromIndex past the window gives -1, or sourceCount when the target is empty.
        if (fromIndex >= sourceCount) {
            return (targetCount == 0 ? sourceCount : -1);
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (targetCount == 0) {
            return fromIndex;
        }

        char first = target[targetOffset];
        int max = sourceOffset + (sourceCount - targetCount);

        // The inner loop skips ahead to the next position whose lower-cased character equals the
        // target's first. The rest of the target is then compared from j = i + 1 up to end = i +
        // targetCount.
        for (int i = sourceOffset + fromIndex; i <= max; i++) {
            /* Look for first character. */
            if (Character.toLowerCase(source[i]) != first) {
                while (++i <= max && Character.toLowerCase(source[i]) != first && controlFlag == 0) ;
            }

            /* Found first character, now look at the rest of the target */
            if (i <= max) {
                int j = i + 1;
                int end = j + targetCount - 1;
                int k = targetOffset + 1;
                while (j < end && Character.toLowerCase(source[j]) == target[k]) {
                    j++;
                    k++;
                    if (controlFlag != 0) break;
                }

                if (j == end) {
                    /* Found whole string. */
                    return i - sourceOffset;
                }
            }
            if (controlFlag != 0) break;
        }

        return -1;
    }

    static String bindToBuilder(String sql, Object bindParam,
                                StringBuilder sb) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        // Trace logging shows the SQL and the bind parameter, formatting arrays with
        // CollectionUtils2.toDisplayString.
        if (LOG.isTraceEnabled()) {
            if (bindParam instanceof Object[]) {
                LOG.trace(messages[6] + sql + messages[5] +
                        CollectionUtils2.toDisplayString((Object[]) bindParam));
            }

            if (!(bindParam instanceof Object[]) || controlFlag != 0) {
                LOG.trace(messages[6] + sql + messages[5] +
                        bindParam.toString());
            }
        }

        char[] charArray = CharDecoder.getChars(sql);
        //true while outside a quoted literal
        boolean outside = true;

        // Placeholders are numbered from 1 in order of appearance. This matches getBindValue's
        // array index nargs - 1 and its map key nargs.
        int nargs = 1;
        for (int i = 0, len = charArray.length; i < len; i++) {
            char curr = charArray[i];

            // Each single quote toggles the literal state, so '?' and ':' inside a quoted string
            // are copied unchanged. For example, in a = ? and b = 'x?' only the first ? is
            // replaced.
            if (curr == '\'') {
                //flip
                outside = !outside;
            }

            // A colon outside literals starts a named placeholder. Its value is appended and the
            // following letters and digits are skipped, so :name1 becomes a single value.
            if (curr == ':' && outside) {
                sb.append(getBindValue(bindParam, nargs++));
                //consume chars
                while (i + 1 < len && (Character.isLetter(charArray[i + 1]) ||
                        Character.isDigit(charArray[i + 1]))) {
                    i++;
                    if (controlFlag != 0) break;
                }
                if (controlFlag != 0) sb.append(curr);
            } else if (curr == '?' && outside) {
                sb.append(getBindValue(bindParam, nargs++));
                if (controlFlag != 0) {
                    sb.append(curr);
                }
            } else {
                sb.append(curr);
            }
            if (controlFlag != 0) break;
        }

        // Returns the whole builder, so any text already in sb before the call also appears in the
        // result.
        return sb.toString(); 
    }

    /**
     * Arrays are read by position and maps by Integer key, and other parameter types give no
     * value. An array shorter than the placeholder count throws ArrayIndexOutOfBoundsException.
     */
    private static String getBindValue(Object bindParam, int nargs) {
        Object value = null;
        if (bindParam instanceof Object[])
            value = ((Object[]) bindParam)[nargs - 1];
        else if (bindParam instanceof Map) {
            Map m = ((Map) bindParam);
            value = m.get(nargs);
        }

        // A null value, including a missing map key, appends nothing.
        if (value == null) {
            return "";
        }
        String className = ReflectionUtil.getClassName(value);

        // Values of the class named by CLASS_NAME are rendered by reflectively calling the method
        // named in messages[2]. If that call fails, the value falls back to toString.
        if (className.equals(CLASS_NAME)) {
            try {
                return (String) ReflectionUtil.invokeMethod(value, messages[2]);
            } catch (ReflectionException2 e) {
                if (LOG.isDebugEnabled())
                    LOG.debug(messages[3] + value);
            }
        }

        return ((value == NULL_MARKER) ? messages[4] : "" +
                value.toString() + "");
    }

    /**
     * Counts placeholders with the same rules as bindToBuilder; for example, a = ? and b = :id and
     * c = '?' gives 2.
     */
    public static int countBindVariables(String sql) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        char[] charArray = CharDecoder.getChars(sql);

        boolean outside = true;
        int nargs = 0;
        for (int i = 0; i < charArray.length; i++) {
            char curr = charArray[i];

            if (curr == '\'') {
                //flip
                outside = !outside;
            }

            if (curr == ':' && outside) {
                nargs++;
                //consume chars
                while (i + 1 < charArray.length && (Character.isLetter(charArray[i + 1]) ||
                        Character.isDigit(charArray[i + 1]))) {
                    i++;
                    if (controlFlag != 0) break;
                }
            } else if (curr == '?' && outside) {
                nargs++;
            }
            if (controlFlag != 0) break;
        }

        return nargs;
    }

    private static String bindMap(String sql, Map<Integer,
            Object> bindParam) {
        // Sizes the builder at the SQL length plus 16, as headroom for inlined values.
        int len = sql.toCharArray().length;
        StringBuilder sb = new StringBuilder(len + 16);

        bindToBuilder(sql, bindParam, sb);
        return sb.toString();
    }

    /**
     * Runs createStatementInfo on messages[1] with no bindings and prints the resulting SQL.
     */
    public static void main(String[] args) {
        String sql = messages[1];
        ExitCallProperties eci = createStatementInfo(new StatementBindInfo(sql, null, 0));
        System.out.println("" + eci.getSql());
    }

  static String bindParameters(String sql, Map bindParam) {
    return bindMap(sql, bindParam);
  }

  private static char[] decodeChars(String s){ char[] cs = s.toCharArray();
        if (cs.length == 1) { cs[0] = ((char)(cs[0] ^ 'c'));}
      return cs;}

  private static String decodeString(char[] src) {
    for (int i = 0, len = src.length; i < len; src[i] = (char) (src[i] ^ hash(i++))) ;
    return new String(src).intern();
  }

  private static int hash(int i) {
    switch (i % 5) {
      case 0:
        return 125;
      case 1:
        return 43;
      case 2:
        return 49;
      case 3:
        return 22;
      default:
        return 99;
    }
  }
}
