/*
 * Decides whether an invoked Spring bean satisfies a match rule by running up to five checks in a
 * fixed order: bean id (tested against the alias SpringBeanInterceptor resolves for the object's
 * class name), concrete class name, implemented interface, superclass and method name. A check
 * whose field the rule leaves null is skipped, and a present check that fails ends evaluation with
 * false. A shared AtomicReference flag records whether any present check actually passed, and that
 * flag is the final answer, so a rule with every field null never matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanMatchRule;
import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

public class SpringBeanMatcher implements MatchPointMatcher {
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Log message fragments picked by index in the trace and debug calls below; the positions
     * matter, e.g. entries 11, 10 and 12 frame the bean id messages.
     */
    private static final String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    
    public SpringBeanMatcher() {
    }

    /**
     * Both casts run before any exception handling, so a context that is not an
     * EjbInvocationContext or a rule that is not a SpringBeanMatchRule throws ClassCastException
     * to the caller. The method name that gets checked is read from the execution environment, not
     * taken from the parameters.
     */
    public boolean matches(TransactionContext2 transactionContext, IMatchPointRule rule, String methodName, boolean collectionMatched) {
        final EjbInvocationContext ctx = (EjbInvocationContext)transactionContext;
        // Starts false on every call, so no earlier evaluation can leak in; only a helper whose
        // check is present and passes sets it to true.
        final AtomicReference<Boolean> hasRules = new AtomicReference(false);
        final SpringBeanMatchRule beanMatchRule = (SpringBeanMatchRule)rule;
        if (logger.isTraceEnabled()) {
            logger.trace(strings[5]+beanMatchRule);
        }

        Object invokedObject = ctx.getExecutionEnvironment().getInvokedObject();
        // Every check inspects the object's class, so with no invoked object the rule is treated
        // as not matching.
        if (invokedObject == null) {
			return false;
		}
        boolean matches = matchRule(beanMatchRule, invokedObject, ctx.getExecutionEnvironment().getMethodName(), hasRules);

        return matches;
    }
    
    /**
     * A failed check returns at once and the later checks never run. Example: a rule with only a
     * class name pattern that matches the object's class passes the absent bean id check, sets the
     * flag in matchClassName, passes the three remaining absent checks and returns true. A rule
     * with all fields null passes all five and returns false.
     */
    public boolean matchRule(SpringBeanMatchRule beanMatchRule, Object object, String s, AtomicReference<Boolean> hasRules) {
        try {
            if (!matchBeanId(beanMatchRule, object, s, hasRules)) {
				return false;
			}         
            if (!matchClassName(beanMatchRule, object, s, hasRules)) {
				return false;
			}
            if (!matchBusinessInterface(beanMatchRule, object, s, hasRules)) {
				return false;
			}
            if (!matchSuperclass(beanMatchRule, object, s, hasRules)) {
				return false;
			}
            if (!matchMethodName(beanMatchRule, object, s, hasRules)) {
				return false;
			}
        } catch (Exception e) {
            return false;
        }
        return hasRules.get();
    }

    private boolean matchBeanId(SpringBeanMatchRule beanMatchRule, Object object, String s, AtomicReference<Boolean> hasRules) {
        if (beanMatchRule.getBeanID() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[11]+beanMatchRule.getBeanID().getMatchPattern()+strings[10] + SpringBeanInterceptor.resolveBeanAlias(object.getClass().getName()));
            }
            // The pattern is matched against the resolved alias, not the raw class name that
            // matchClassName uses.
            if (!beanMatchRule.getBeanID().matchString(SpringBeanInterceptor.resolveBeanAlias(object.getClass().getName()))) {
				return false;
			}
            hasRules.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[12] + SpringBeanInterceptor.resolveBeanAlias(object.getClass().getName()));
            }
        }
        return true;
    }

    private boolean matchClassName(SpringBeanMatchRule beanMatchRule, Object object, String s, AtomicReference<Boolean> hasRules) {
        if (beanMatchRule.getClassName() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[3]+beanMatchRule.getClassName().getMatchPattern()+strings[2] + object.getClass().getName());
            }
            if (!beanMatchRule.getClassName().matchString(object.getClass().getName())) {
				return false;
			}
            hasRules.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[4] + object.getClass().getName());
            }
        }
        return true;
    }

    private boolean matchBusinessInterface(SpringBeanMatchRule beanMatchRule, Object object, String s, AtomicReference<Boolean> hasRules) {

        if (beanMatchRule.getBusinessIntf() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[1] + beanMatchRule.getBusinessIntf().getMatchPattern());
            }
            // ReflectionUtils decides whether any interface of the class matches the rule's
            // pattern; a miss fails the whole rule.
            if (!(ReflectionUtils.implementsMatchingInterface(object.getClass(), beanMatchRule.getBusinessIntf()))) {
				return false;
			}
            if (logger.isDebugEnabled()) {
                logger.debug(strings[0] + beanMatchRule.getBusinessIntf().getMatchPattern());
            }
            hasRules.set(true);
        }
        return true;
    }

    private boolean matchSuperclass(SpringBeanMatchRule beanMatchRule, Object object, String s, AtomicReference<Boolean> hasRules) {

        if (beanMatchRule.getExtendsFromClass() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[7] + beanMatchRule.getExtendsFromClass().getMatchPattern());
            }
            // Same approach for the superclass side: ReflectionUtils checks the class's
            // superclasses against the rule's pattern.
            if (!(ReflectionUtils.extendsMatchingClass(object.getClass(), beanMatchRule.getExtendsFromClass()))) {
				return false;
			}
            hasRules.set(true);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[6] + beanMatchRule.getExtendsFromClass().getMatchPattern());
            }
        }
        return true;
    }

    /**
     * One matching entry in the method match array is enough to pass; an array that is present but
     * empty, or where no entry matches, fails the whole rule.
     */
    private boolean matchMethodName(SpringBeanMatchRule beanMatchRule, Object object, String s, AtomicReference<Boolean> hasRules) {

        if (beanMatchRule.getMethodMatchData() != null) {
            final StringMatch[] stringMatches = beanMatchRule.getMethodMatchData();
            final int matchLen = stringMatches.length;
            for (int i = 0; i < matchLen; i++) {
                StringMatch match = stringMatches[i];
                if (match.matchString(s)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[9] +object.getClass().getName()+strings[8]+s);
                    }
                    hasRules.set(true);
                    return true;
                }
				if (AgentFlags.stopFlag) {
					break;
				}
            }
            return false;
        }
        return true;
    }
    
       	/**
       	 * Changes a one-character input by XOR with 76 and leaves longer inputs as they are;
       	 * decodeString then rewrites this same array in place.
       	 */
       	private static char[] decodeChars(String input) {
    		char[] chars = input.toCharArray();
    		if (chars.length == 1)
    			chars[0] ^= 76;
    		return chars;
    	} 
    	
    	/**
    	 * XORs each character in place with a key chosen by its index modulo 5 and interns the
    	 * result, so every table entry is a shared canonical String built once at class load.
    	 */
    	private static String decodeString(char[] chars) {
    		int len = chars.length;
    		int magic;
    		for (int i = 0; len > i; i++) {
    			char c = chars[i];
    			switch (i % 5) {
    			case 0:
    				magic = 2;
    				break;
    			case 1:
    				magic = 24;
    				break;
    			case 2:
    				magic = 16;
    				break;
    			case 3:
    				magic = 38;
    				break;
    			default:
    				magic = 76;
    			}
    			chars[i] = (char) (c ^ magic);
    		}
    		return new String(chars).intern();
    }
}
