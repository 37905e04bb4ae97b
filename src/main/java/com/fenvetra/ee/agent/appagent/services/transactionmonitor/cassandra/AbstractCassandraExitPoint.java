/*
 * Turns intercepted exit calls into snapshot properties. Each subclass maps the arguments of the
 * method it intercepts onto the reflective helpers here, and this class turns what those helpers
 * collect into properties on the exit call. The constructor fetches a backend resolver from the
 * generic exit-point handler registered under the same name that getExitPointName returns, and
 * that single resolver is handed out for every call. Entry and exit capture are switched off, so
 * per-call work happens in captureExitCallState. The helpers read fields and call no-argument
 * methods by reflection, and they catch ReflectionException2 and log it unless it is suppressed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BinaryRemotingInstrumentor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCassandraExitPoint extends AbstractExitPointInterceptor {

/**
 * Shared empty argument array, reused by every reflective no-argument call so no array is
 * allocated per call.
 */
private static final Object[] NO_ARGS = new Object[]{};

  /**
   * Shared empty parameter-type array, used together with NO_ARGS to select no-argument methods.
   */
  private static final Class<?>[] NO_TYPES = new Class[]{};

  private static final Logger LOG = Logger.getLogger(decode(prepare("")));

  /**
   * Set once in the constructor and returned unchanged from createExitCallHandler, so all calls
   * through one instance share it.
   */
  private final AGenericExitTypeBackendResolver backendResolver;

  public AbstractCassandraExitPoint()
  {
    // The lookup key is strings[0], the same value getExitPointName returns, and the result is
    // cast to AGenericExitPointDelegate before its resolver is taken.
    final AGenericExitPointDelegate aGenericExitPointDelegate = (AGenericExitPointDelegate) TransactionMonitorService3.namedHandlers.get(strings[0]);
    this.backendResolver = aGenericExitPointDelegate.getBackendResolver();
  }

  @Override
  protected TransactionRecord createExitCallState(final TransactionContext3 ctx, final AbstractExitPointInterceptor parent, final Object thisArg, final String clsName, final String method, final Object[] args, final int codeLocationHashCode)
  {
    // A new per-call record is built from the parent interceptor and the call's target object, and
    // the remaining arguments are not used.
    return new CassandraCurrentExitCall(parent, thisArg);
  }

  @Override
  protected boolean shouldTrackExitCall() {
    // Tracking is unconditional: every intercepted call is treated as an exit call.
    return true;
  }

  @Override
  protected boolean requiresExitCallTracking(TransactionRecord transactionRecord)
  {
    return true;
  }

  @Override
  protected ExitCallBackendInfo createExitCallHandler(Object thisArg, String clsName, String method, Object[] args, final Throwable thr, final Object retVal, ExitCallFrame exitCallFrame, TransactionRecord txRecord)
  {
    // None of the call arguments, the thrown value or the return value affect the result, which is
    // the resolver fixed at construction.
    return backendResolver;
  }

  @Override
  protected boolean shouldCaptureEntry(int codeLocationHashCode)
  {
    // No code location is reported as needing entry capture.
    return false;
  }

  @Override
  protected boolean shouldCaptureExit(int codeLocationHashCode)
  {
    return false;
  }

  @Override
  protected void captureEntryState(Object thisArg, String clsName, String method, Object[] args, Throwable thr, Object retVal, TransactionContext5 txContext, int codeLocationHashCode)
  {
  }

  @Override
  protected void captureExitCallState(TransactionRecord snapshot, Object thisArg, String clsName, String method, Object[] args, Throwable thr, Object retVal, SnapshotExitCall snapshotExitCall) {
    // The intercepted class name is registered with CallType.POJO on every exit call, before any
    // properties are gathered.
    TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(clsName, CallType.POJO, strings[42]);

    // When binary remoting instrumentation is enabled, no properties are set and only the debug
    // message below can run.
    if (!BinaryRemotingInstrumentor.enabled) {
      List<NameValuePair> props = new ArrayList<NameValuePair>();
      addProperties(thisArg,args, props);
      // The target's identity label, when present, is added after the properties the subclass
      // supplied.
      String returnVal = IdentityLabelRegistry.getLabel(thisArg);
      if (returnVal!="")
        props.add(new NameValuePair(strings[40],returnVal));
      // The array keeps the order in which the helpers appended entries.
      snapshotExitCall.setProperties(props.toArray(new NameValuePair[props.size()]));
      // With the flag off the method returns here, and with it on it falls through to the debug
      // log.
      if (!AgentFlags.flag)
        return;
    }
    if (LOG.isDebugEnabled())
      LOG.debug(strings[41] + BinaryRemotingInstrumentor.enabled);
  }

  /**
   * Subclasses choose entries from args and pass each one to a helper below, all of which append
   * to props.
   */
  protected abstract void addProperties(Object thisArg, Object[] args, List<NameValuePair> props);

  @Override
  protected TransactionExitPointType getExitPointType() {
    return TransactionExitPointType.CUSTOM;
  }

  @Override
  protected final String getExitPointName()
  {
    return strings[0];
  }

   protected void addTargetProperty(Object thisArg, List<NameValuePair> props) {
    try
    {
      // Calls the no-argument method named by strings[8] on the object and takes the toString of
      // its result, and only a non-empty text becomes a property.
      String methodName = ReflectionUtil.invokeMethod(thisArg, strings[8], NO_TYPES, NO_ARGS).toString();
      if(methodName!=null && methodName.length()>0)
        props.add(new NameValuePair(strings[6],methodName));
    }
    catch (ReflectionException2 e) {
      if (!e.isSuppressed())
        LOG.error(strings[7] + thisArg, e);
    }
  }

  protected void addKeyProperties(Object thisArg, List<NameValuePair> props) {
    try {
      String key = (String) ReflectionUtil.getFieldValue(thisArg, strings[2]);
      if(key!=null&&key.length()>0)
        props.add(new NameValuePair(strings[5],key));
      // The byte array is turned into text with the platform default charset, and a null or empty
      // array adds nothing.
      byte[] column = (byte[])ReflectionUtil.getFieldValue(thisArg, strings[1]);
      if(column!=null&&column.length>0)
        props.add(new NameValuePair(strings[3],new String(column)));
    }
    catch (ReflectionException2 e) {
      if (!e.isSuppressed())
        LOG.error(strings[4] + thisArg, e);
    }
  }

  protected void addBatchProperties(Object thisArg, List<NameValuePair> props) {
    // Read once so that the loop and the early return below both see the same setting.
    int flag = AgentFlags.flag ? 1 : 0;
    try {
      // The boolean result of a no-argument method decides whether the list field is read at all.
      boolean needInfo = (Boolean) ReflectionUtil.invokeMethod(thisArg, strings[26], NO_TYPES, NO_ARGS);
      if (needInfo)
      {
        List<?> values = (List<?>)ReflectionUtil.getFieldValue(thisArg, strings[29]);
        if(values!=null && !values.isEmpty()) {
          StringBuilder v = new StringBuilder();
          for(Object obj : values)
          {
            v.append("").append(isJdbcObject(obj));
            // With the flag on, only the first list element is appended.
            if (flag != 0) break;
          }
          if(v.length()>0)
            v.deleteCharAt(0);
          props.add(new NameValuePair(strings[27], v.toString()));
        }
        // With the flag off and the method returning true, the statement fields below are skipped.
        // For example, a two-element list with the flag off appends both elements and then
        // returns. With the flag on, only the first element is appended and the statement fields
        // are read as well.
        if (flag == 0) return;
      }
      // Reached when the method returned false, or when the flag is on.
      Object stmt = ReflectionUtil.getFieldValue(thisArg, strings[28]);
      if(stmt!=null)
      {
        // Uses the same field name, strings[9], that addGetProperties and addRowProperties read
        // for their timestamps.
        Integer batchTimestamp = (Integer)ReflectionUtil.getFieldValue(stmt, strings[9]);
        if (batchTimestamp!=null)
          props.add(new NameValuePair(strings[23], Integer.toString(batchTimestamp)));
        byte[] column = (byte[])ReflectionUtil.getFieldValue(stmt, strings[25]);
        byte[] value = (byte[])ReflectionUtil.getFieldValue(stmt, strings[32]);
        // Column and value are added only as a pair, when both are non-empty.
        if(column!=null&&column.length>0 && value!=null && value.length>0) {
          props.add(new NameValuePair(strings[24],new String(column)));
          props.add(new NameValuePair(strings[31],new String(value)));
        }
      }
    }
    catch (ReflectionException2 e) {
      if (!e.isSuppressed())
        LOG.error(strings[30] + thisArg, e);
    }
  }

  protected void addGetProperties(Object thisArg, List<NameValuePair> props) {
    int flag = AgentFlags.flag ? 1 : 0;
    try {
      Integer timestamp = (Integer)ReflectionUtil.getFieldValue(thisArg, strings[9]);
      if (timestamp!=null)
        props.add(new NameValuePair(strings[39], Integer.toString(timestamp)));
      byte[] column = (byte[])ReflectionUtil.getFieldValue(thisArg, strings[12]);
      if(column!=null&&column.length>0)
        props.add(new NameValuePair(strings[34],new String(column)));
      List<?> columns = (List<?>)ReflectionUtil.getFieldValue(thisArg, strings[37]);
      // A null or empty list adds no entry.
      if(columns!=null && !columns.isEmpty()) {
        StringBuilder v = new StringBuilder();
        for(Object column_list_item : columns)
        {
          byte[] value = (byte[])ReflectionUtil.getFieldValue(column_list_item, strings[38]);
          String name = new String(value);
          v.append("").append(name);
          // As in addBatchProperties, an enabled flag stops the loop after the first item.
          if (flag != 0) break;
        }
        if(v.length()>0)
          v.deleteCharAt(0);
        props.add(new NameValuePair(strings[35], v.toString()));
      }
    }
    catch (ReflectionException2 e) {
      if (!e.isSuppressed())
        LOG.error(strings[36] + thisArg, e);
    }
  }

  protected void addRowProperties(Object thisArg, List<NameValuePair> props) {
    try
    {
      // The labelled block lets the break below skip the qualifier reads while still reaching the
      // timestamp read after it.
      properties:
      {
        if((Boolean) ReflectionUtil.invokeMethod(thisArg, strings[19], NO_TYPES, NO_ARGS))
        {
          byte[] key = (byte[])ReflectionUtil.getFieldValue(thisArg, strings[12]);
          byte[] startCol = (byte[])ReflectionUtil.getFieldValue(thisArg, strings[17]);
          // Key and start column are added only together, and only when both are non-empty.
          if(key!=null&&key.length>0&&startCol!=null&&startCol.length>0) {
            props.add(new NameValuePair(strings[18], new String(key)));
            props.add(new NameValuePair(strings[13], new String(startCol)));
          }
          if (!AgentFlags.flag)
            break properties;
        }
        // Reached when the method returned false, or when it returned true and the flag is on.
        String nameQual = (String) ReflectionUtil.getFieldValue(thisArg, strings[10]);
        String valueQual = (String) ReflectionUtil.getFieldValue(thisArg, strings[16]);
        // Both qualifiers must be non-null, and then both are added as a pair.
        if(nameQual!=null&&valueQual!=null) {
          props.add(new NameValuePair(strings[14],nameQual));
          props.add(new NameValuePair(strings[15],valueQual));
        }
      }
      // Read on every path that does not throw, whichever branch the block took.
      Integer ts = (Integer)ReflectionUtil.getFieldValue(thisArg, strings[9]);
      if (ts!=null)
        props.add(new NameValuePair(strings[20], Integer.toString(ts)));
    }
    catch (ReflectionException2 e) {
      if (!e.isSuppressed())
        LOG.error(strings[11] + thisArg, e);
    }
  }

 protected void addStringProperty(Object obj, List<NameValuePair> props)
 {
   try
   {
     String keyspace = (String)ReflectionUtil.getFieldValue(obj, strings[21]);
     if(keyspace!=null)
       props.add(new NameValuePair(strings[5],keyspace));
   }catch(ReflectionException2 e)
   {
     if(!e.isSuppressed())
       LOG.error(strings[22] + obj, e);
   }

  }

  protected void addBufferProperty(Object obj, List<NameValuePair> props)
  {
    props.add(new NameValuePair(strings[33],isJdbcObject(obj)));
  }

  /**
   * Returns "" for null and otherwise treats obj as a ByteBuffer. When the buffer exposes an array
   * shorter than 50 elements, the whole backing array is decoded, ignoring position and limit. For
   * example, a heap buffer over a 16-byte array yields text, while a direct or read-only buffer,
   * or one over a 64-byte array, yields ByteBuffer.toString, a summary of position, limit and
   * capacity.
   */
  protected String isJdbcObject(Object obj)
  {
    if(obj == null)
      return "";
    String name = null;
    ByteBuffer byteBuffer = (ByteBuffer)obj;
    if(byteBuffer.hasArray() && byteBuffer.array().length < 50)
      name = new String(byteBuffer.array());
    else
      name = byteBuffer.toString();
    return name;
  }

  /**
   * Holds 43 entries, which the methods above refer to by index 0 through 42.
   */
  private static final String[] strings = {
      decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")), decode(prepare("")),
  };

  /**
   * A one-character input is XORed with 127, the same value decode uses for positions where i%5 is
   * 4, before decode applies its position-0 key. Longer inputs pass through unchanged.
   */
  private static char[] prepare(String s)
  {
    char[] chars = s.toCharArray();
    if(chars.length == 1)
      chars[0] ^= 127;
    return chars;
  }

  // XOR with a repeating five-value key
  private static String decode(char[] chars)
  {
    for(int i = 0; i < chars.length; i = i + 1)
    {
      // 127 stays in effect when i%5 is 4, because no case matches that remainder.
      int j = 127;
      {
        // For example, i=7 gives 7%5=2 and key 96, and i=9 gives 4 and keeps 127.
        switch(i%5)
        {
          case 0 : j = 17;
          break;
          case 1 : j = 83;
          break;
          case 2 : j = 96;
          break;
          case 3 : j = 39;
          break;
        }
      }
      chars[i] ^= j;
    }
    // Interning returns the pooled instance, so equal texts decoded in different places share one
    // object.
    return new String(chars).intern();
  }
}
