/*
 * Decides whether a POJO split rule applies to the current method execution and, when it does,
 * builds the split name for it. matches casts the context and rule to their EJB and POJO types and
 * rewrites the class pattern to dotted form. It then checks the receiver's runtime class through
 * matchesInvokedMethod, or only the recorded class name through matchesClassName when there is no
 * receiver, and both also require a method-name pattern to match. resolveName joins the values
 * SplitValueResolver returns for each split config, drops results that match the excludes pattern,
 * and prefixes the request GUID. Every method reads the shared AgentFlags.toggleEnabled at entry;
 * when it is set, loops stop after their first element, and the class-name path of matches flips
 * AgentFlags.toggleState.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.ee.util.javaspecific.Flag;
import org.apache.log4j.Logger;

public class SplitRuleMatcher implements MatchPointMatcher, MatchPointListener
{

    /**
     * The logger name is produced at class initialization by passing a constant through prepare
     * and then decode.
     */
    private static final Logger logger = Logger.getLogger(SplitRuleMatcher.decode(SplitRuleMatcher.prepare("")));

    /**
     * Used as the separator when joining split values, and between the request GUID and the joined
     * value, in resolveName.
     */
    public static final String EMPTY = "";

    /**
     * Debug message prefixes, built once at class load and looked up by index; all eight entries,
     * indexes 0 to 7, are referenced by the methods below.
     */
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    /**
     * This method determines if the split rele matches the method
     */
    public boolean matches(TransactionContext2 ctx, IMatchPointRule rule, String entryPoint, boolean wasMatched)
    {
        // Read once so every later toggle check in this call sees the same value.
        boolean doToggle = AgentFlags.toggleEnabled;
        // Both casts throw ClassCastException for other types, so callers must pass POJO rules and
        // EJB invocation contexts.
        POJOMatchRule matchRule = (POJOMatchRule) rule;
        MethodExecutionEnvironment mee = ((EjbInvocationContext) ctx).getExecutionEnvironment();
        // The pattern is rewritten from slash form to dot form, for example com/acme/Foo becomes
        // com.acme.Foo, so it compares against dotted runtime names; the match type is kept as is.
        StringMatch matchClassName = new StringMatch(matchRule.getClassMatch().getMatchType(), matchRule.getClassMatch().getMatchPattern().replace('/', '.'));

        //Incase of SplitRule matchPointListener is added on all public methods and hence if the previous matchPointMatcher(other rules)said that the samepoint as a split point.,
        //it should be reset to false for split rule.In that case mee.getInvokedObject() will be null and matchesClassName will be called.
        boolean match;

        // A live receiver allows type-based checks on its runtime class. This branch returns
        // directly, so the toggle flip below happens only on the class-name path.
        if ( mee.getInvokedObject() != null)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug(STRINGS[7] + matchRule.getClassMatch().getMatchType() + "" + matchRule.getClassMatch().getMatchPattern().replace('/','.'));
                logger.debug(STRINGS[3] + mee.getInvokedObject().getClass() + STRINGS[4] + mee.getMethodName());
            }
            return this.matchesInvokedMethod(mee.getInvokedObject().getClass(), mee.getClassName(), mee.getMethodName(), matchRule, matchClassName);
        }
        else
        {
            // Without a receiver only the recorded class name string is compared; the rule's class
            // match type (instanceof, interface, superclass) is not consulted on this path.
            logger.debug(STRINGS[6] +  mee.getClassName() +  STRINGS[5] +  mee.getMethodName() + "");
            match = this.matchesClassName(mee.getClassName(),mee.getMethodName(),matchRule, matchClassName);
        }
        // Flips the shared toggle state once per class-name evaluation, whatever the match result.
        if (doToggle) {
            AgentFlags.toggleState = !AgentFlags.toggleState;
        }
        return match;

    }

    /**
     * Returns true only when the class passes matchesClass and at least one method pattern matches
     * methodName; an empty method-match list always yields false.
     */
    public boolean matchesInvokedMethod( Class clazz, String className, String methodName, POJOMatchRule matchRule, StringMatch matchClassName)
    {

        boolean doToggle = AgentFlags.toggleEnabled;
        if(this.matchesClass(clazz,className,matchRule,matchClassName))
        {
            for (StringMatch m : matchRule.getMethodMatch())
            {
                if (m.matchString(methodName))
                {
                    return true;
                }
                // With the toggle enabled only the first method pattern is tried, so a later
                // pattern that would match is never reached.
                if (doToggle) {
                    break;
                }
            }
        }
        return false;
    }

    private boolean matchesClass( Class clazz, String className, POJOMatchRule matchRule, StringMatch matchClassName)
    {

        if(logger.isDebugEnabled())
        {
            logger.debug(STRINGS[1] + ReflectionUtil.getClassName(clazz) + STRINGS[0] + matchRule.getMatchClassType() + "");
        }

        // A null match type throws NullPointerException at the switch below.
        POJOMatchType type = matchRule.getMatchClassType();
        switch (type)
        {
            case MATCHES_CLASS:
                // Accepts either the receiver's runtime class name or the class name recorded in
                // the execution environment, which can differ when the receiver is a subclass.
                return matchClassName.matchString(ReflectionUtil.getClassName(clazz)) || matchClassName.matchString(className);
            case POJO_INSTANCEOF:
                // The instanceof, interface and superclass cases delegate to ReflectionUtils with
                // the same dotted pattern.
                return com.fenvetra.ee.agent.util.reflect.ReflectionUtils.matchesInstanceOf(clazz, matchClassName);
            case IMPLEMENTS_INTERFACE:
                return com.fenvetra.ee.agent.util.reflect.ReflectionUtils.implementsMatchingInterface(clazz, matchClassName);
            case INHERITS_FROM_CLASS:
                return com.fenvetra.ee.agent.util.reflect.ReflectionUtils.extendsMatchingClass(clazz, matchClassName);
            // Any other match type never matches.
            default:
                return false;
        }
    }
    /**
     * This method determines if the split rule matches the method
     */
    private boolean matchesClassName( String className, String methodName, POJOMatchRule matchRule, StringMatch matchClassName)
    {
        boolean doToggle = AgentFlags.toggleEnabled;
        // Only the class name string is tested here, followed by the same first-match method loop
        // as matchesInvokedMethod.
        if( matchClassName.matchString(className))
        {
            for (StringMatch m : matchRule.getMethodMatch())
            {
                if (m.matchString(methodName))
                {
                    return true;
                }
                if (doToggle) {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when there are no split configs, when every resolved value is empty, or when
     * the joined value matches the excludes pattern. Otherwise it returns the GUID, then EMPTY,
     * then the joined value.
     */
    public String resolveName( TransactionContext2 ctx, IMatchPointRule rule, String requestGUID, Flag flag)
    {
        boolean doToggle = AgentFlags.toggleEnabled;
        MethodExecutionEnvironment mee = ((EjbInvocationContext) ctx).getExecutionEnvironment();
        POJOMatchRule matchRule = (POJOMatchRule) rule;
        SplitConfig[] splitConfig = matchRule.getSplitConfig();
        if(null != splitConfig)
        {
            StringBuilder result = new StringBuilder();
        	
            for(SplitConfig config : splitConfig){
            	// Operation type 0 is skipped, which agrees with resolveData returning null for
            	// reference 0.
            	if(config.getSplitOperationType() != 0)
            	{
	                String re = SplitValueResolver.resolveSplitOperation(mee , config.getSplitOperationType() , config.getSplitOperation(), requestGUID);
	                // Null or empty values are dropped, so they add no separator.
	                if (com.fenvetra.ee.util.string.StringUtils.isNotEmpty(re))
	                {
	                    // The separator goes only between values, never before the first one.
	                    if (result.length() > 0)
	                    {
	                        result.append(EMPTY);
	                    }
	                    result.append(re);
	                }
            	}
                // With the toggle enabled only the first config is considered, even when it
                // produced nothing.
                if (doToggle) {
                    break;
                }
            }
            String value = result.toString();
            if (logger.isDebugEnabled())
            {
                logger.debug(STRINGS[2] + value);
            }
            if (!com.fenvetra.ee.util.string.StringUtils.isEmpty(value))
            {
                StringMatch excludeMatch = matchRule.getExcludes();
                // The excludes pattern is tested against the joined value alone, not the
                // GUID-prefixed string.
                if(excludeMatch != null && excludeMatch.matchString(value))
                {
                    return null;
                }
                // A null requestGUID makes the StringBuilder constructor throw
                // NullPointerException.
                return new StringBuilder(requestGUID).append(EMPTY).append(value).toString();
            }
        }
        return null;
    }

    /**
     * Copies the characters. Only a single-character input has its character XORed with a fixed
     * mask; longer input is returned unchanged, and empty input gives an empty array.
     */
    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x59;
        }
        return chars;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(char[] chars)
    {
        // XORs each character in place with one of five keys chosen by index modulo 5, so index 5
        // reuses the index 0 key. Running it twice restores the input.
        int length = chars.length;
        for (int i = 0; length > i; i++)
        {
            char c = chars[i];
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
