/*
 * Base for interceptors on java.sql.Statement calls. It resolves the connection from the
 * intercepted statement and turns it into a label through JdbcTransactionContext, while subclasses
 * supply their own properties. The default property set is one shared zero-length array.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class JdbcStatementInterceptor extends AbstractInterceptor {

  private boolean traceEnabled;
  private static final String decodedString = decodeString(decodeChars(""));
  private static final NameValuePair[] EMPTY_PAIRS = new NameValuePair[0];
  private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));

  {
    // Read once per instance at construction, so later log level changes do not reach instances
    // already built.
    traceEnabled = LOG.isTraceEnabled();
  }

  @Override
  protected Connection getConnection(Object originator, Object[] args,
                                      Object state) throws SQLException {
    // The originator must be a Statement; any other type fails the cast with ClassCastException.
    Statement st = (Statement) originator;
    return st.getConnection();
  }

  protected NameValuePair[] getProperties(Object originator, String className, String methodName, Object[] args, Throwable thrownException, Object state)
  {
    return EMPTY_PAIRS;
  }

  protected String getConnectionUrl(Object originator, Object[] args,
                                 Object state) {
    // A SQLException from getConnection is logged and turned into null, so callers must treat a
    // null label as absent.
    try
    {
      return JdbcTransactionContext.getConnectionLabel(this.getConnection(originator, args, state));
    } catch (SQLException e)
    {
      LOG.error(decodedString, e);
      return null;
    }
  }
  private static char[] decodeChars(String s){ char[] cs = s.toCharArray();
        if (cs.length == 1) { cs[0] = ((char)(cs[0] ^ '\''));}
      return cs;}

  private static String decodeString(char[] src) {
    for (int i = 0, len = src.length; i < len; src[i] = (char) (src[i] ^ hash(i++))) ;
    return new String(src).intern();
  }

  private static int hash(int i) {
    switch (i % 5) {
      case 0:
        return 91;
      case 1:
        return 116;
      case 2:
        return 65;
      case 3:
        return 93;
      default:
        return 39;
    }
  }
}
