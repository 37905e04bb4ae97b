/*
 * Builds and commits the instrumentation bindings that attach the JDBC interceptors to matching
 * classes and methods. start must run before applyRules, because applyRules uses the
 * InstrumentationSession that start creates; init does nothing. applyRules opens the session, adds
 * a fixed group of bindings for targetClass, then walks four pattern arrays, each feeding its own
 * group of helpers, and commits the whole batch. An InstrumentationException from any step is
 * logged and the commit is skipped. Every binding is marked with markRetransform before it is
 * added.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RuleConfigurable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

/**
 * Registers the interceptor bindings for JDBC classes.
 */
public class JdbcInstrumentationRules implements RuleConfigurable {
    private static final Logger logger;

    /**
     * Null until start runs; each call to start replaces it with a new session.
     */
    private InstrumentationSession session;
    /**
     * Each array selects a helper group in applyRules: connection and statement patterns get call,
     * transaction and query bindings, execute patterns get execution bindings, and result set
     * patterns get close bindings.
     */
    private static final String[] connectionPatterns;
    private static final String[] statementPatterns;
    private static final String[] resultSetPatterns;
    private static final String[] executePatterns;


    /**
     * Reads nothing from the configuration; all session setup happens in start.
     */
    public void init ( ConfigData config, IConfigManager configManager ) {
    }

    public void start ( InstrumentationContext context, SnapshotManager snapshotContext ) {
        session = new InstrumentationSession( logger, context );
    }

    /**
     * With the array sizes set in the static block, one call makes 47 addBinding calls: 5 for
     * targetClass, 6 for each of the 4 connection and statement patterns, 4 for each of the 3
     * execute patterns and 2 for each of the 3 result set patterns.
     */
    public void applyRules () {
        try {
            session.begin();
            addConnectionCoreRules();
            
            // Connection and statement patterns are treated identically: each gets three call
            // bindings plus two transaction bindings from addConnectionRules, and one query
            // binding from addQueryRules.
            for (String pattern : connectionPatterns)
            {
            	addConnectionRules(pattern);
            	addQueryRules(pattern);            	
            }
            
            for (String pattern : statementPatterns)
            {
            	addConnectionRules(pattern);
            	addQueryRules(pattern);            	
            }

            for (String pattern : executePatterns)
            {
            	addExecutionRules(pattern);
            }
            
            for (String pattern : resultSetPatterns)
            {
            	addCloseRules(pattern);
            }

            session.commit();
        }
        catch ( InstrumentationException e ) {
            e.log( logger, strings[13] );
        }
    }

    private static final String targetClass;
	/**
	 * Binds StatementInterceptor to three method rules on targetClass, then adds its transaction
	 * bindings. It differs from addConnectionRules in two ways: the first and third rules come
	 * from RuleFactory.createCallRules, and the second signature carries the qualifier in
	 * strings[12].
	 */
	private void addConnectionCoreRules ()
	{
		InterceptorBinding binding;
		
		ClassMatchRule2 classMatchRule1=new ClassMatchRule2 ( targetClass,
                RuleFactory.createCallRules(strings[7], strings[9] ));
		
		MethodSignature methodSig = new MethodSignature ( strings[5], strings[8] );
		methodSig.addQualifier ( strings[12] );
		ClassMatchRule2 classMatchRule2= new ClassMatchRule2(	targetClass, methodSig);

		ClassMatchRule2 classMatchRule3=new ClassMatchRule2 ( targetClass,
                RuleFactory.createCallRules(strings[6], strings[4] ));

        // The three bindings share an interceptor and differ only in their match rule.
        binding = new InterceptorBinding ( classMatchRule1, StatementInterceptor.class);
        binding.markRetransform();
        session.addBinding(binding);
        

        binding = new InterceptorBinding ( classMatchRule2, StatementInterceptor.class);
        binding.markRetransform();
        session.addBinding(binding);

        binding = new InterceptorBinding ( classMatchRule3, StatementInterceptor.class);
        binding.markRetransform();
        session.addBinding(binding);
        
        addTransactionRules(targetClass);
	}
	
	/**
	 * Two exact-name matches on the same pattern go to different interceptors: the name in
	 * strings[10] goes to JdbcResultSetInterceptor and the name in strings[11] goes to
	 * JdbcResultSetCloseInterceptor.
	 */
	private void addCloseRules (String pattern)
	{
		ClassMatchRule2 classMatchRule=new ClassMatchRule2 (pattern,
                new StringMatch(StringMatchType.EQUALS, strings[10]));
		
        InterceptorBinding binding = new InterceptorBinding ( classMatchRule, JdbcResultSetInterceptor.class);
        binding.markRetransform();
        session.addBinding(binding);		

		ClassMatchRule2 classMatchRule2=new ClassMatchRule2 (pattern,
                new StringMatch(StringMatchType.EQUALS, strings[11]));
		
        InterceptorBinding binding2 = new InterceptorBinding ( classMatchRule2, JdbcResultSetCloseInterceptor.class);
        binding2.markRetransform();
        session.addBinding(binding2);
		
	}


	/**
	 * Adds one binding per pattern, matching the methods selected by RuleFactory.createQueryRule
	 * and handled by JdbcPreparedStatementInterceptor.
	 */
	private void addQueryRules (String pattern)
	{
		ClassMatchRule2 classMatchRule=new ClassMatchRule2 (pattern,
				RuleFactory.createQueryRule());
		
        InterceptorBinding binding = new InterceptorBinding ( classMatchRule, JdbcPreparedStatementInterceptor.class);
        binding.markRetransform();
        session.addBinding(binding);		
	}
	
	/**
	 * Uses the same string pairs as addConnectionCoreRules (strings[7] and [9], [5] and [8], [6]
	 * and [4]), but as plain MethodSignature values with no qualifier and all bound to
	 * PreparedStatementInterceptor, so each pattern gets five bindings here once the transaction
	 * ones are included.
	 */
	private void addConnectionRules (String pattern)
	{
		ClassMatchRule2 classMatchRule=new ClassMatchRule2 (pattern,
                new MethodSignature(strings[7], strings[9] ) );
		
        InterceptorBinding binding = new InterceptorBinding ( classMatchRule, PreparedStatementInterceptor.class);
        binding.markRetransform();
        session.addBinding(binding);		

		ClassMatchRule2 classMatchRule2=new ClassMatchRule2 (pattern,
                new MethodSignature(strings[5], strings[8] ) );
		
        InterceptorBinding binding2 = new InterceptorBinding ( classMatchRule2, PreparedStatementInterceptor.class);
        binding2.markRetransform();
        session.addBinding(binding2);
        
		ClassMatchRule2 classMatchRule3=new ClassMatchRule2 (pattern,
                new MethodSignature(strings[6], strings[4] ) );
		
        InterceptorBinding binding3 = new InterceptorBinding ( classMatchRule3, PreparedStatementInterceptor.class);
        binding3.markRetransform();
        session.addBinding(binding3);        
        
        addTransactionRules(pattern);			
	}

	/**
	 * The transaction-method set and the transaction-end set from RuleFactory both go to
	 * JdbcRollbackInterceptor, as two separate bindings.
	 */
	private void addTransactionRules (String pattern)
	{
		ClassMatchRule2 classMatchRule=new ClassMatchRule2 (pattern, 
				RuleFactory.transactionMethods());
		
        InterceptorBinding binding = new InterceptorBinding ( classMatchRule, JdbcRollbackInterceptor.class);
        binding.markRetransform();
        session.addBinding(binding);
        
		ClassMatchRule2 classMatchRule2=new ClassMatchRule2 (pattern, 
				RuleFactory.transactionEndMethods());
		
        InterceptorBinding binding2 = new InterceptorBinding ( classMatchRule2, JdbcRollbackInterceptor.class);
        binding2.markRetransform();
        session.addBinding(binding2);        
	}
	
	
	/**
	 * Adds four exact-name matches per pattern: strings[1] and strings[3] go to
	 * StatementInterceptor, strings[2] to JdbcUpdateBatchInterceptor and strings[0] to
	 * PreparedStatementInterceptor.
	 */
	private void addExecutionRules (String pattern)
	{
		ClassMatchRule2 classMatchRule=new ClassMatchRule2 (	pattern, 
                new StringMatch(StringMatchType.EQUALS, strings[1]));
		
        InterceptorBinding binding = new InterceptorBinding ( classMatchRule, StatementInterceptor.class);
        binding.markRetransform();
        session.addBinding(binding);		

        ClassMatchRule2 classMatchRule1=new ClassMatchRule2 (	pattern, 
                new StringMatch(StringMatchType.EQUALS, strings[3]));
        
        InterceptorBinding binding1 = new InterceptorBinding ( classMatchRule1, StatementInterceptor.class);
        binding1.markRetransform();
        session.addBinding(binding1);


        ClassMatchRule2 classMatchRule2=new ClassMatchRule2 (	pattern, 
                new StringMatch(StringMatchType.EQUALS, strings[2]));
		
        InterceptorBinding binding2 = new InterceptorBinding ( classMatchRule2, JdbcUpdateBatchInterceptor.class);
        binding2.markRetransform();
        session.addBinding(binding2);
        
        
        ClassMatchRule2 classMatchRule3=new ClassMatchRule2 (	pattern, 
                new StringMatch(StringMatchType.EQUALS, strings[0]));
		
        InterceptorBinding binding3 = new InterceptorBinding ( classMatchRule3, PreparedStatementInterceptor.class);
        binding3.markRetransform();
        session.addBinding(binding3);
		
	}
	
	
    /** XOR-obfuscated strings. */
    private static final String[] strings;

    /**
     * Fills the class-wide constants once at load; the lengths of the pattern arrays fix how many
     * bindings applyRules adds.
     */
    static
    {
        targetClass = xorDecode(toXorChars(""));
        strings = new String[]
        {
            /* 0 */ xorDecode(toXorChars("")),
            /* 1 */ xorDecode(toXorChars("")),
            /* 2 */ xorDecode(toXorChars("")),
            /* 3 */ xorDecode(toXorChars("")),
            /* 4 */ xorDecode(toXorChars("")),
            /* 5 */ xorDecode(toXorChars("")),
            /* 6 */ xorDecode(toXorChars("")),
            /* 7 */ xorDecode(toXorChars("")),
            /* 8 */ xorDecode(toXorChars("")),
            /* 9 */ xorDecode(toXorChars("")),
            /* 10 */ xorDecode(toXorChars("")),
            /* 11 */ xorDecode(toXorChars("")),
            /* 12 */ xorDecode(toXorChars("")),
            /* 13 */ xorDecode(toXorChars(""))
        };
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        executePatterns = new String[]
        {
            /* 0 */ xorDecode(toXorChars("")),
            /* 1 */ xorDecode(toXorChars("")),
            /* 2 */ xorDecode(toXorChars(""))
        };
        connectionPatterns = new String[]
        {
            /* 0 */ xorDecode(toXorChars("")),
            /* 1 */ xorDecode(toXorChars(""))
        };
        statementPatterns = new String[]
        {
            /* 0 */ xorDecode(toXorChars("")),
            /* 1 */ xorDecode(toXorChars(""))
        };
        resultSetPatterns = new String[]
        {
            /* 0 */ xorDecode(toXorChars("")),
            /* 1 */ xorDecode(toXorChars("")),
            /* 2 */ xorDecode(toXorChars(""))
        };
    }

    /** Prepares an obfuscated literal for decoding; one-character literals carry an extra XOR. */
    private static char[] toXorChars(String value)
    {
        char chars[] = value.toCharArray();
        if (chars.length == 1)
        {
            // For a single character the net key is 0x04 ^ 0x28 = 0x2C, because xorDecode also
            // applies 0x28 at position 0.
            chars[0] ^= 0x04;
        }
        return chars;
    }

    /** Decodes an obfuscated literal with a repeating five-value XOR key. */
    private static String xorDecode(char value[])
    {
        for (int i = 0, n = value.length; n > i; ++i)
        {
            // Position mod 5 picks the key, so position 6 gets 0x0C and positions 4 and 9 get the
            // default 0x04; the array is changed in place before being wrapped.
            switch (i % 5)
            {
                case 0: value[i] ^= 0x28; break;
                case 1: value[i] ^= 0x0C; break;
                case 2: value[i] ^= 0x06; break;
                case 3: value[i] ^= 0x62; break;
                default: value[i] ^= 0x04; break;
            }
        }
        return new String(value).intern();
    }

}
