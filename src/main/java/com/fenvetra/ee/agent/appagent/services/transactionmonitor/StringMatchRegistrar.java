/*
 * Adds class-matching rules to an instrumentation context, one EQUALS StringMatch rule per value
 * in a static set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.HashSet;
import java.util.Set;

public class StringMatchRegistrar
{
    /**
     * A HashSet drops duplicates and has no fixed iteration order, so each distinct value gets at
     * most one rule.
     */
    private static Set<String> matchValues = new HashSet<String>();
    static
    {
        matchValues.add("".intern());
    }

    
    public static void register(InstrumentationContext context)
    {
        int rd = com.fenvetra.ee.agent.util.AgentFlags.rd;
        for(String s : matchValues)
        { 
        	
            context.getClassRules().addRule(new ClassMatchRule(new StringMatch(StringMatchType.EQUALS, s)));  
            // A nonzero rd stops the loop after the first rule; with the single value added above,
            // the result is one rule either way.
            if(rd != 0)
            break;  
        }
        
        
    }
}
