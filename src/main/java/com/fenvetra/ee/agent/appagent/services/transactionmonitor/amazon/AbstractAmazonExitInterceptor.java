/*
 * Injects a correlation header into an outgoing request at the start of an intercepted call, then
 * records the call as a CUSTOM exit point. captureEntryState builds the header from the active
 * transaction context, or uses the no-correlation header when there is no context. It then asks
 * the subclass to pick a request target from the arguments and passes target and header to
 * invokeTarget. Each tracked call gets a ReflectivePathConfig built from its arguments, and that
 * state's short name becomes the exit call's detail string. Subclasses supply the target choice,
 * the injection step and the logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallBackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

public abstract class AbstractAmazonExitInterceptor extends AbstractExitPointInterceptor
{
	/**
	 * Shared texts filled once by the static block: index 0 is the exit point name, and indexes 1
	 * to 4 are the debug and error messages used in captureEntryState.
	 */
	private static final String[] strings;

    /**
     * The state is built from the raw call arguments and this interceptor; captureExitCallState
     * only writes a detail string when the state is of this ReflectivePathConfig type.
     */
    @Override
    protected TransactionRecord createExitCallState(TransactionContext3 context, AbstractExitPointInterceptor i, Object invokedObj, String clazzName,
            String methodName, Object[] args, int invocationKey) {
        return new ReflectivePathConfig(args, this);
    }

    /**
     * Every call gets the same shared provider, whatever its arguments or outcome; its discovery
     * rules are loaded by AmazonTransactionConfigurator.configure.
     */
    @Override
    protected ExitCallBackendInfo createExitCallHandler(Object invokedObject, String clazzName, String methodName, Object[] args, Throwable thrown,Object returnValue, ExitCallFrame ecData, final TransactionRecord t)
    {
        return DefaultBackendInfoProvider.getInstance();
    }

	/**
	 * Entry is captured for every invocation key, so the header is injected before the intercepted
	 * call runs.
	 */
	@Override
	protected boolean shouldCaptureEntry(int invocationKey)
	{
		return true;
	}

    /**
     * Exit state is never captured; this interceptor does all of its work on entry.
     */
    @Override
    protected boolean shouldCaptureExit(int invocationKey)
    {
        return false;
    }

    @Override
	protected void captureEntryState(Object invokedObject, String clazzName, String methodName, Object[] args, Throwable thrown, 
			Object returnValue, TransactionContext5 context, int invocationKey)
	{
		String correlationHeader = null;
		if (context != null)
        {
	        correlationHeader = TransactionDefinitionSet.buildHeader(context, context.getRecord());
	        if( AgentFlags.controlFlag )
	        {
	        	correlationHeader = TransactionDefinitionSet.getNoCorrelationHeader();
	        }
        }
        else
        {
        	// Without a context there is no transaction to correlate, so the no-correlation header
        	// is passed to invokeTarget instead of skipping injection.
        	correlationHeader = TransactionDefinitionSet.getNoCorrelationHeader();
        }
		
		// The logger comes from the subclass, so these messages appear under that subclass's
		// logger.
		Logger log = getLogger();
		if (log.isDebugEnabled())
        {
            log.debug(strings[1]+ correlationHeader + "");
        }
		// Any Throwable from target selection or injection is logged and swallowed here, so the
		// intercepted call carries on when injection fails.
		try
		{
	  	     // These two checks run before getRequestTarget, so subclasses can read args[0]
	  	     // without their own guard. For example, an empty array logs strings[2] and returns
	  	     // without injecting anything.
	  	     if(args == null)
	  	     {
	  	    	log.debug(strings[4]);
	  	    	return;
	  	     }
	  	     else if (args.length < 1)
		     {
	  	    	log.debug(strings[2]);
		        return;
		     }

	      	 Object requestTarget = getRequestTarget(args);
	    	 invokeTarget(requestTarget, correlationHeader);
		}
		catch (Throwable e)
		{
			log.error(strings[3],e);
		}
	}

    @Override
    protected boolean shouldTrackExitCall()
    {
        return true;
    }

    /**
     * Delegates instead of returning true directly, so a subclass that overrides
     * shouldTrackExitCall changes both answers at once.
     */
    @Override
    protected boolean requiresExitCallTracking(TransactionRecord t)
    {
        return shouldTrackExitCall();
    }

    /**
     * Selects the object to inspect from the arguments of the intercepted call.
     * @param args The arguments provided to the intercepted method call.
     */
    protected abstract Object getRequestTarget(Object[] args);

    /**
     * The second argument is the header built in captureEntryState. The checked exceptions
     * declared here reach the catch block there, which logs them.
     */
    protected abstract void invokeTarget(Object target, String txName) throws ClassNotFoundException, ReflectionException2;

    protected abstract Logger getLogger();

	/**
	 * Only states created by createExitCallState give a detail string; any other record leaves
	 * exitCall unchanged.
	 */
	@Override
	protected void captureExitCallState(TransactionRecord t, Object invokedObj, String clazzName, String methodName, Object[] args, Throwable thrown, Object returnValue, SnapshotExitCall exitCall)
	{
	    if (t instanceof ReflectivePathConfig)
	    {
	    	exitCall.setDetailString(t.getShortName());
	    }
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	protected String getExitPointName()
	{
		return strings[0];
	}
	
	/**
	 * Builds the five texts in the same way: each character is XORed with a key chosen by its
	 * position modulo 5, and the result is interned. For example, position 7 gives 7 % 5 = 2 and
	 * key 115. The results are stored in the order s1 to s5.
	 */
	static
	{
	String str;
	char[] enc;
	int nLen;
	
	char[] cArray;
	
	
	  str = "";
	  enc = str.toCharArray();
	  nLen = enc.length;
	  cArray = enc;
	  for(int j=0; j<nLen; j++)
      {
          char c = cArray[j];
          int key = 0;
          switch(j%5)
          {
              case 0:
                  key = 97;
                  break;
              case 1:
                  key = 110;
                  break;
              case 2:
                  key = 115;
                  break;
              case 3:
                  key = 91;
                  break;
              case 4:
                 key = 110;
                 break;
          }
          cArray[j] = (char) (c ^ key);
      }
      String s1 = new String(cArray).intern();
      
      
      str = "";
	  enc = str.toCharArray();
	  nLen = enc.length;
	  cArray = enc;
	  for(int j=0; j<nLen; j++)
      {
          char c = cArray[j];
          int key = 0;
          switch(j%5)
          {
              case 0:
                  key = 97;
                  break;
              case 1:
                  key = 110;
                  break;
              case 2:
                  key = 115;
                  break;
              case 3:
                  key = 91;
                  break;
              case 4:
                 key = 110;
                 break;
          }
          cArray[j] = (char) (c ^ key);
      }
      String s2 = new String(cArray).intern();
      
      str = "";
	  enc = str.toCharArray();
	  nLen = enc.length;
	  cArray = enc;
	  for(int j=0; j<nLen; j++)
      {
          char c = cArray[j];
          int key = 0;
          switch(j%5)
          {
              case 0:
                  key = 97;
                  break;
              case 1:
                  key = 110;
                  break;
              case 2:
                  key = 115;
                  break;
              case 3:
                  key = 91;
                  break;
              case 4:
                 key = 110;
                 break;
          }
          cArray[j] = (char) (c ^ key);
      }
      String s3 = new String(cArray).intern();
      
      str = "";
	  enc = str.toCharArray();
	  nLen = enc.length;
	  cArray = enc;
	  for(int j=0; j<nLen; j++)
      {
          char c = cArray[j];
          int key = 0;
          switch(j%5)
          {
              case 0:
                  key = 97;
                  break;
              case 1:
                  key = 110;
                  break;
              case 2:
                  key = 115;
                  break;
              case 3:
                  key = 91;
                  break;
              case 4:
                 key = 110;
                 break;
          }
          cArray[j] = (char) (c ^ key);
      }
      String s4 = new String(cArray).intern();
      
      str = "";
	  enc = str.toCharArray();
	  nLen = enc.length;
	  cArray = enc;
	  for(int j=0; j<nLen; j++)
      {
          char c = cArray[j];
          int key = 0;
          switch(j%5)
          {
              case 0:
                  key = 97;
                  break;
              case 1:
                  key = 110;
                  break;
              case 2:
                  key = 115;
                  break;
              case 3:
                  key = 91;
                  break;
              case 4:
                 key = 110;
                 break;
          }
          cArray[j] = (char) (c ^ key);
      }
      String s5 = new String(cArray).intern();
      
      // The order of this array sets the indexes used by getExitPointName and captureEntryState.
      strings = new String[] {s1, s2, s3, s4, s5};
	}

}
