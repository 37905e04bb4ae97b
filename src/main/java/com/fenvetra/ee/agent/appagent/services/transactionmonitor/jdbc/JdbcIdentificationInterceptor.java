/*
 * Keeps, per thread, a stack of class-plus-method keys for intercepted calls, and when a tracked
 * call ends it feeds this interceptor's bindings into a shared rule collector.
 * onMethodBeginTracked pushes a key onto the calling thread's JdbcCallStack. The first
 * onMethodEndTracked on an unfinished stack applies the bindings, at most once per binding type
 * and class, and marks the stack finished. A finished stack is printed and dropped from the thread
 * either when its top matches the ending call or when it held a single frame at finishing.
 * initialize must run before any end callback, because it creates the collector that
 * applyMatchedRules writes to.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public class JdbcIdentificationInterceptor extends AbstractBciInterceptor
{

    /** XOR-obfuscated strings. */
    public static final String con;
    /** XOR-obfuscated strings. */
    public static final String prp;
    /** XOR-obfuscated strings. */
    public static final String rst;
    /** XOR-obfuscated strings. */
    public static final String _exe;
    /** XOR-obfuscated strings. */
    private static final String description;

    private static final Logger logger;
    /**
     * Null until initialize runs; applyMatchedRules dereferences it on every first end callback.
     */
    private static JdbcInterceptorRules collector;

    /**
     * Each thread gets its own JdbcCallStack lazily in pushFrame, and the thread's entry is
     * cleared with frames.remove once its stack is printed.
     */
    static ThreadLocal<JdbcCallStack> frames;

    public JdbcIdentificationInterceptor ()
    {
	super();
    }

    
    /**
     * Creates the thread's stack on first use so that callers need no null check, then pushes the
     * key.
     */
    public static void pushFrame(String frame)
    {
        JdbcCallStack stack = frames.get();
        if (stack == null)
        {
        	stack = new JdbcCallStack();
        	frames.set(stack);
        }

        stack.push(frame);
    }
    
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int interceptorId)
    {
        // A null target pushes nothing, and onMethodEndTracked returns early on the same
        // condition, so no stack is touched for such calls.
        if (invokedObject == null)
        {
            return null;
        }

        // The key built here is rebuilt by the same concatenation in onMethodEndTracked for the
        // isTopOf comparison, so both expressions must stay identical.
        pushFrame(className + "" + methodName);
        return className + ""  + methodName;     
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] params, Throwable error, Object state, int interceptorId)
    {
	        if (invokedObject == null)
	        {
	            return;
	        }
	        
	        JdbcCallStack stack = frames.get();
	
	        // A stack finished by an earlier end callback is printed and removed only when isTopOf
	        // accepts the ending call's key.
	        if (stack.isFinished() && stack.isTopOf(className + "" + methodName)){
	        	stack.printStack();
	            frames.remove();
	            return;
	        }
	
	
	        // Only the first end callback on an unfinished stack applies the bindings; marking it
	        // finished sends later end callbacks to the branch above or past this block.
	        if (!(stack.isFinished())){
	        		
	        	applyMatchedRules(className, interceptorId);	        	
	        	stack.finish();
	        	
	        	// With more than one frame, the stack stays on the thread so that a later end
	        	// callback can print and remove it; a single frame is printed and removed at once.
	        	if (stack.depth() != 1){
	        		return;
	        	}
	        	stack.printStack();
	             frames.remove();
	        	return;
	        }
    	
        System.out.println(strings[6]);
    }
	
	/**
	 * Fetches this interceptor's bindings by id through the transaction monitor's BCI engine
	 * registry, and routes each typed binding to the collector method chosen by comparing its type
	 * with the class constants.
	 */
	private void applyMatchedRules (String className, int interceptorId)
	{
    	InterceptorBinding []bindings = TransactionMonitorService3.getTransactionMonitor().getBciEngine().getInterceptorRegistry().getInterceptor(interceptorId).getBindings();
		for (InterceptorBinding binding : bindings){
			
			// Untyped bindings cannot be routed or recorded, so they are logged and skipped.
			if (binding.getType() == null){
				logger.warn(strings[4] + binding + strings[2]);
				continue;
			}
			
			// The first time a type and class pair is seen, the binding goes to the collector and
			// the pair is recorded; any later time for the same pair, the binding is removed from
			// the collector instead.
			if (!isAlreadyRecorded(binding.getType(), className))
			{			
				if (binding.getType().equals(prp))
				{
					collector.addConnectionRules(className, binding);				
				}
				else if (binding.getType().equals(_exe))
				{
					collector.addStatementRules(className, binding);	
				}
				else if (binding.getType().equals(rst))
				{
					collector.addResultSetRules(className, binding);	
				}
				else if (binding.getType().equals(con))
				{
				}			
				
				// Recorded for every typed binding that reaches this branch, including types that
				// match none of the four constants.
				recordMatch(binding.getType(), className);				
				
			}else{
				System.out.println(strings[3] + className + strings[5] + binding.getType());
				collector.removeBinding(binding);
			}
			
		}
	}
	
	/** match tracking -- don't add duplicate classnames to a list */
    private static Map<String, Set<String>> methodsByClass = new ConcurrentHashMap<String,Set<String>>();
 	
	/**
	 * Returns true only when a set exists for the binding type and contains the class name; a type
	 * never recorded gives false.
	 */
	private boolean isAlreadyRecorded (String bindingName, String className)
	{
		Set<String>classes = methodsByClass.get(bindingName);
		
		if (classes == null){
			return false;
		}
		
		if(classes.contains(className)){
			return true;
		}
		return false;
	}
	/**
	 * Creates the per-type set on first use, then adds the class; adding a class that is already
	 * present leaves the set unchanged.
	 */
	private void recordMatch (String bindingName, String className)
	{
		Set<String>classes = methodsByClass.get(bindingName);
		
		if (classes == null){
			classes = new HashSet<String>();
			methodsByClass.put(bindingName, classes);
		}
		
		classes.add(className);
	}
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorOrdinal;
    }

    /**
     * Taken from the enum ordinal in FastInterceptorClassRegistry, so reordering that enum's
     * constants changes this id.
     */
    private static final int interceptorOrdinal = FastInterceptorClassRegistry.Id.JDBCIdentificationInterceptor.ordinal();

    @Override
    public String getName()
    {
        return strings[1];
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Replaces the collector referenced here but leaves methodsByClass intact, so pairs recorded
     * before a second call go to removeBinding on the new collector.
     */
    public static void initialize ()
    {
        collector = new JdbcInterceptorRules();
        collector.registerInterceptors();
        logger.info(strings[0]);
    }

    /** XOR-obfuscated strings. */
    private static final String[] strings;

    /**
     * Runs once at class load; the binding-type constants compared in applyMatchedRules, the
     * logger and the ThreadLocal all come from here.
     */
    static
    {
        con = xorDecode(toXorChars(""));
        prp = xorDecode(toXorChars(""));
        rst = xorDecode(toXorChars(""));
        _exe = xorDecode(toXorChars(""));
        description = xorDecode(toXorChars(""));
        strings = new String[]
        {
            /* 0 */ xorDecode(toXorChars("")),
            /* 1 */ xorDecode(toXorChars("")),
            /* 2 */ xorDecode(toXorChars("")),
            /* 3 */ xorDecode(toXorChars("")),
            /* 4 */ xorDecode(toXorChars("")),
            /* 5 */ xorDecode(toXorChars("")),
            /* 6 */ xorDecode(toXorChars(""))
        };
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        frames = new ThreadLocal<JdbcCallStack>();
    }

    /** Prepares an obfuscated literal for decoding; one-character literals carry an extra XOR. */
    private static char[] toXorChars(String value)
    {
        // toCharArray gives a fresh array, which xorDecode then changes in place.
        char chars[] = value.toCharArray();
        if (chars.length == 1)
        {
            // For a single character both XORs apply: position 0 also gets 0x68 in xorDecode, so
            // the net key is 0x0D ^ 0x68 = 0x65.
            chars[0] ^= 0x0D;
        }
        return chars;
    }

    /** Decodes an obfuscated literal with a repeating five-value XOR key. */
    private static String xorDecode(char value[])
    {
        for (int i = 0, n = value.length; n > i; ++i)
        {
            // The key cycles with position mod 5; for example, position 7 falls in case 2 and gets
            // 0x5D, and positions 4, 9 and 14 take the default 0x0D.
            switch (i % 5)
            {
                case 0: value[i] ^= 0x68; break;
                case 1: value[i] ^= 0x1D; break;
                case 2: value[i] ^= 0x5D; break;
                case 3: value[i] ^= 0x0B; break;
                default: value[i] ^= 0x0D; break;
            }
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(value).intern();
    }
	
}
