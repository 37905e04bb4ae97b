/*
 * Matches classes for a transaction rule setup using the inherited StringMatch pattern, after
 * first refusing one fixed class name, and can load the instrumentation types the matching relies
 * on ahead of time. Equality ignores both the owner and the pattern: every instance equals every
 * other and all share the class's hash code, so a hash set or map holds at most one of them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciInstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

class ClassPreloadMatch extends ClassMatchRule2
{
    private final static String EXCLUDED_NAME = decode("".toCharArray());
	/**
	 * Rule setup supplied at construction; the pattern itself goes to the superclass.
	 */
	final TransactionRuleSetup owner;

    public ClassPreloadMatch(TransactionRuleSetup rulesetup, StringMatch classNameMatch)
    {
        super(classNameMatch);
        owner = rulesetup;
    }

    @Override
    public boolean matchesClass(ClassDescriptor cc)
    {
        // The exclusion is tested before the inherited pattern, so that class is refused whatever
        // the pattern would say.
        if (cc.getClassName().equals(EXCLUDED_NAME))
        {
            return false;
		}

        return super.matchesClass(cc);
    }

    public void preloadClasses() throws ClassNotFoundException
    {
        boolean guardtemp = AgentFlags.guardMode;
        // Class.forName loads and initializes each type at this point; a ClassNotFoundException
        // propagates to the caller.
        Class.forName(BciClassContext.class.getName());
        Class.forName(BciInstrumentationPoint.class.getName());
        Class.forName(StringMatch.class.getName());
        Class.forName(ClassMatchRule2.class.getName());
        if (AgentFlags.guardEnabled)
        {
            AgentFlags.guardMode = !guardtemp;
        }
    }

    @Override
    public int hashCode()
    {
        return ClassPreloadMatch.class.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ClassPreloadMatch;
    }

	//XOR CODE
	private static String decode(char[] src){
		char[] chars = src;
		int len = src.length;
		for (int i=0;i<len;i++){
			int k = 0;
			switch(i % 5) {
			case 0:k=0x76;break;
			case 1:k=0x5b;break;
			case 2:k=0x45;break;
			case 3:k=0x03;break;
			default:k=0x59;break;
			}
			chars[i] ^= k;
		}
		return new String(chars).intern();
	}

}
