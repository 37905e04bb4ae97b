/*
 * Builds and fills exit-call state for CQL calls made on an intercepted object.
 * createExitCallState fetches a connection from the intercepted target by reflection, gets two
 * more objects from it and wraps them in a CQLRemotingCurrentExitCall, taking the socket address
 * and host from the first call argument. captureExitCallState later gets that record back,
 * registers the class as a POJO call type and copies the host, port and cluster name onto the
 * snapshot exit call, plus a detail string when BinaryRemotingInstrumentor.enabled is false. A
 * reflection failure is logged unless suppressed and then yields a null connection or a null
 * record.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.AbstractMatchPointRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.BaseCqlInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLRemotingCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The CQL interceptor that creates the exit call state and fills in the exit call properties.
 */
public class DatastaxExitPointInterceptor extends BaseCqlInterceptor {
  /**
   * Interceptor class id
   */
  private static final int interceptorId = FastInterceptorClassRegistry.Id.DatastaxExitPointInterceptor.ordinal();

  /**
   * Name, description and logger category are each computed once, at class load, by passing a
   * literal through encode and then decode.
   */
  private static final String name = decode(encode(""));
  private static final String description = decode(encode(""));
  private static final Logger logger = Logger.getLogger(decode(encode("")));

  /**
   * Lookup table used by the methods below: entries 0, 2 and 4 are property keys, 5 is a field
   * name, 6, 8 and 9 are names of methods invoked reflectively, 1 is the call-type label, 3 is a
   * debug message, and 7 and 10 are log messages.
   */
  private static final String[] strings = new String[] {
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
    decode(encode(""))
  };

  /**
   * Returns a field of args[0] read by reflection, not args[0] itself; with null or empty args it
   * returns null, and createExitCallState passes that straight to readSocketAddress.
   */
  protected Object getPrimaryArgument(Object classObject, Object[] args) throws ReflectionException2 {
    if (args != null && args.length >= 1) {

      return ReflectionUtil.getFieldValue(args[0], strings[5]);
    }
    return null;

  }

  protected Object getFirstArgument(Object classObject, Object[] args) {
    // First argument is the host
    if (args != null && args.length >= 1) {

      return args[0];
    }
    return null;

  }

  /**
   * Returns the target used for the detail string, here the intercepted object itself.
   * @param target
   * @param args
   * @return the target
   */
  protected Object getTarget(Object target, Object[] args) {

    return target;
  }
  /**
   * Resolves the object handed to the exit call state from the given connection through reflection.
   *
   * @param jdbcConn
   * @return the resolved object
   * @throws ReflectionException2
   */
  protected Object isJdbcObject(Object jdbcConn) throws ReflectionException2 {
    // Invokes the method named by strings[6] on the connection; a ReflectionException2 is not
    // caught here, so it lands in the catch block of createExitCallState.
    return ReflectionUtil.invokeMethod(jdbcConn, strings[6]);
  }

  protected Object getConnection(Object target, Object[] args) {
    try {
      // A reflective failure here returns null instead of throwing, so createExitCallState goes on
      // with a null connection.
      return ReflectionUtil.invokeMethod(target, strings[9]);
    } catch (ReflectionException2 ex) {
      if (! ex.isSuppressed()) {
          logger.warn(strings[10], ex);
      }
      return null;
    }
  }

  @Override
  protected boolean requiresExitCallTracking(TransactionRecord transactionRecord) {
    return true;
  }

  @Override
  protected void captureExitCallState(TransactionRecord transactionRecord, Object classObject, String className, String methodName, Object[] params, Throwable throwable, Object returnValue, SnapshotExitCall theCall) {

    boolean state = AgentFlags.alternateBranch;

    // Registration runs before the record type check, so className is registered as a POJO call
    // type even when the method returns early below.
    TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(className, CallType.POJO, strings[1]);

    // With any other record type the method returns here, and theCall gets no properties from this
    // call.
    if (!(transactionRecord instanceof CQLRemotingCurrentExitCall)) {
      return;
    }
    CQLRemotingCurrentExitCall cgc = ((CQLRemotingCurrentExitCall) transactionRecord);
    ArrayList<NameValuePair> props = new ArrayList<NameValuePair>();
    // The detail string is built only while BinaryRemotingInstrumentor.enabled is false; when the
    // flag read into state is also set, AgentFlags.toggle is flipped once per call that takes this
    // branch.
    if (!BinaryRemotingInstrumentor.enabled) {

      Object target = this.getTarget(classObject, params);
      AbstractMatchPointRegistrar.setDetailString(cgc.getStatement(), target, props, theCall);
      if (state) {
        AgentFlags.toggle = !AgentFlags.toggle;
        if (logger.isDebugEnabled()) {
          logger.debug(strings[3]);
        }
      }
    } else if (logger.isDebugEnabled()) {
      logger.debug(strings[3]);
    }
    // Host, port and cluster name are appended in this order on both branches, after anything
    // setDetailString put into props.
    props.add(new NameValuePair(strings[2], cgc.getHost()));
    props.add(new NameValuePair(strings[0], cgc.getPort()));
    props.add(new NameValuePair(strings[4], cgc.getClusterName()));

    theCall.setProperties(props.toArray(new NameValuePair[props.size()]));
  }

  @Override
  protected TransactionRecord createExitCallState(TransactionContext3 transaction, AbstractExitPointInterceptor mec, Object classObject, String className, String methodName, Object[] params, int lineNumber) {

    // The connection is not checked for null; it goes straight into the reflective calls, and any
    // ReflectionException2 they throw ends in the catch block below.
    Object jdbcConn = this.getConnection(classObject, params);
    try {
      Object jdbcObject = this.isJdbcObject(jdbcConn);

      Object cluster = ReflectionUtil.invokeMethod(jdbcConn,strings[8]);
      CQLRemotingCurrentExitCall cgc = new CQLRemotingCurrentExitCall(this, cluster, jdbcObject);

      // The socket address comes from a field of the first argument and the host object is the
      // first argument itself; both are null when params is null or empty.
      cgc.readSocketAddress(this.getPrimaryArgument(classObject, params), true);

      //fill the host of this exit call state object
      cgc.setHostObject(this.getFirstArgument(classObject, params));

      return  cgc;
    } catch (ReflectionException2 ex) {
      // A suppressed exception is not logged; in either case null is returned, so no exit-call
      // state exists for this call.
      if (! ex.isSuppressed()) {
         logger.error(strings[7], ex);
      }
      return null;
    }
  } 
  /**
   * {@inheritDoc}
   */
  @Override
  public int getInterceptorId() {
    return interceptorId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return description;
  }

  @Override
  protected boolean shouldTrackExitCall() {
    return true;
  }
  /**
   * Changes only a one-char input, XORing it with a single key char; any other length comes back
   * as its plain char array.
   */
  private static char[] encode(String value) {
	    char[] v = value.toCharArray();
	    if (v.length == 1) {
	      v[0] = (char) (v[0] ^ 'V');
	    }
	    return v;
	  }
  /**
   * XORs each char in place with a key char chosen by its index mod 5, then interns the result so
   * equal strings share one instance.
   */
  private static String decode(char[] b) {

    for (int i = 0, l=b.length; i < l; i++) {
      switch (i%5) {
        case 0:
          b[i] ^= (char) '5';
          break;
        case 1:
          b[i] ^= (char) '\u0014';
          break;
        case 2:
          b[i] ^= (char) '\u0013';
          break;
        case 3:
          b[i] ^= (char) '\u0015';
          break;
        default:
          b[i] ^= (char) 'V';
      }
    }
    return new String(b).intern();
  }
  
}
