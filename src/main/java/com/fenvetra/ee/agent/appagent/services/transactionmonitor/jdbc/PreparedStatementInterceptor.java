/*
 * Intercepts prepared statement calls to describe them in transaction snapshots. The SQL is looked
 * up with JdbcTransactionContext.resolveTag and classified by SqlStatementParser. The type, with
 * an optional connection label, becomes name-value properties on the exit call. Bind values are
 * attached only when raw SQL capture is enabled. After each tracked call, the end hook passes the
 * return value to JdbcTransactionContext.onError when the current transaction record matches the
 * statement.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

public class PreparedStatementInterceptor extends JdbcStatementInterceptor
{
	private static final Logger LOG4;
	
	private static final String[] messages;
	static { messages = new String[8];
	messages[2] = decodeString(decodeChars(""));
	messages[1] = decodeString(decodeChars(""));
	messages[3] = decodeString(decodeChars(""));
	messages[0] = decodeString(decodeChars(""));
	messages[5] = decodeString(decodeChars(""));
	messages[6] = decodeString(decodeChars(""));
	messages[4] = decodeString(decodeChars(""));
	messages[7] = decodeString(decodeChars("")); }

  private static final String NAME = decodeString(decodeChars(""));
  private static final String DESCRIPTION = decodeString(decodeChars(""));
  static
  {
    LOG4 = Logger.getLogger(decodeString(decodeChars("")));
  }


  /**
   * Taken from the enum ordinal, so reordering the registry's Id constants changes this id.
   */
  public static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JDBCPreparedStatementInterceptor.ordinal();

  /**
   * One shared pair, placed as the second entry of every property array that getProperties builds.
   */
  public static final NameValuePair TYPE_PAIR = new NameValuePair(messages[7], messages[6]);


    protected StatementBindInfo getSqlInfo(Object originator, Object[] args, int argId)
    {
      return null;
    }

  @Override
  protected void addSnapshotDetails(TransactionRecord currentTransaction,
                                    Object originator,
                                    String className, String methodName,
                                    Object[] args, Throwable thrownException,
                                    Object state, SnapshotExitCall exitCall) {

    // When no SQL is known for this statement, the exit call is left untouched.
    String sql = JdbcTransactionContext.resolveTag(originator, className);
    if (sql != null) {
      if (RawSqlConfigListener.isRawSqlEnabled()) {
        Object[] bindValues = JdbcTransactionContext.getArguments(originator);
        // Bind values are added only when the context returns a non-null array.
        if (null != bindValues) exitCall.addBindVariables(bindValues);
      }
      exitCall.setProperties(getProperties(originator, className, methodName, args, thrownException, state));
      exitCall.setDetailString(sql);
    }
  }

    @Override
    protected NameValuePair[] getProperties(Object originator, String className,
                                            String methodName, Object[] args, Throwable thrownException, Object state)
    {
        String sql = JdbcTransactionContext.resolveTag(originator, className);
        if (sql != null) {
            String stype = SqlStatementParser.getStatementType(sql);
            String connStr = getConnectionUrl(originator, args, state);
            // Sized to 3 when a connection label exists and to 2 otherwise; for example, a null
            // label gives [type pair, TYPE_PAIR].
            NameValuePair[] props = new NameValuePair[connStr != null ? 3 : 2];
            props[0] = new NameValuePair(messages[0], stype);
            props[1] = TYPE_PAIR;
            if (connStr != null)
              props[2] = new NameValuePair(messages[4], connStr);

          if (LOG4.isTraceEnabled())
                LOG4.trace(messages[2] + className + "" +
                        methodName + messages[3] + sql + messages[5] +
                        messages[1] + stype + "");

            return props;
        }

        // Returned when no SQL is resolved, so callers get an empty array rather than null.
        return NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
    }

    @Override
    public void onMethodEndTracked(Object originator, Object returnVal, String className,
                                   String methodName, Object[] args, Throwable thrownException, Object state, int calledId)
    {
        // Participation is decided before the super call. It uses the current transaction frame
        // or, failing that, the exit call context.
        boolean isParticipant = false;

        ExitCallFrame primaryFrame = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        ExitCallFrame secondaryFrame = TransactionMonitorService3.getTransactionMonitor().getExitCallContext();
        ExitCallFrame frame = primaryFrame != null ? primaryFrame : secondaryFrame;

        if (frame != null) {
            TransactionRecord currentTransaction = frame.getRecord();
            if ((currentTransaction != null) &&
                    currentTransaction.isEqualTo(originator)) {
                isParticipant = true;
            }
        }

        super.onMethodEndTracked(originator, returnVal,
                className, methodName, args, thrownException, state, calledId);

        // Only a statement matching the active transaction record reaches onError, and only after
        // the super end processing has run.
        if (isParticipant) {
            JdbcTransactionContext.onError(returnVal);
        }
    }

  @Override
  public int getInterceptorId() {
    return INTERCEPTOR_ID;
  }


  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  public String getDescription()
  {
    return DESCRIPTION;
  }

  private static char[] decodeChars(String s){ char[] cs = s.toCharArray();
        if (cs.length == 1) { cs[0] = ((char)(cs[0] ^ 'm'));}
      return cs;}

  private static String decodeString(char[] src) {
    for (int i = 0, len = src.length; i < len; src[i] = (char) (src[i] ^ hash(i++))) ;
    return new String(src).intern();
  }

  private static int hash(int i) {
    switch (i % 5) {
      case 0:
        return 75;
      case 1:
        return 58;
      case 2:
        return 119;
      case 3:
        return 98;
      default:
        return 109;
    }
  }
}
