/*
 * Decides whether an EJB invocation matches an EJBMatchRule by testing a chosen class and method
 * name against each criterion of the rule in turn. matches() casts the context and rejects calls
 * with no invoked object. matchesEjbCall then picks the exit-call target class and method when
 * both are set, otherwise the invoked object's runtime class and method name. matchesClass runs
 * six checks in a fixed order (EJB type, EJB name, class name, business interface, superclass,
 * method name), stopping at the first false, while satisfied criteria set a shared AtomicReference
 * flag. The result is that flag, so a rule with no criteria set yields false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBMatchRule;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class EjbTransactionMatcher implements MatchPointMatcher
{
    /**
     * The logger name and every messages entry are built during class initialization by passing a
     * stored string through toChars and then decode.
     */
    private static final Logger log = Logger.getLogger(decode(toChars("")));

    /**
     * Public static set of four names, filled by the static block from messages[32] to
     * messages[35]; matchesEjbName passes it to findAttributeValue as the set of interfaces to
     * search.
     */
    public static final Set<String> ejbInterfaceNames = new HashSet(4);

    /**
     * Entries are read by fixed index throughout the class, so their order must stay aligned with
     * those indexes. For example, 32 to 35 feed ejbInterfaceNames, and 19 to 21 are the names
     * passed to hasAnnotation.
     */
    private static final String[] messages = {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };

    static {
        // These are the same names that matchesEjbType tests with implementsInterface: 32 and 35
        // in case 1, 34 in case 2 and 33 in case 3.
        ejbInterfaceNames.add(messages[32]);

        ejbInterfaceNames.add(messages[35]);

        ejbInterfaceNames.add(messages[34]);

        ejbInterfaceNames.add(messages[33]);
    }

    /**
     * Both casts (the context here and the rule on the return line) happen outside any try, so a
     * context or rule of another type throws ClassCastException to the caller instead of yielding
     * false.
     */
    public boolean matches(TransactionContext2 transactionContext2, IMatchPointRule matchRule, String correlationValue, boolean namingConvention)
    {
        EjbInvocationContext ctx = (EjbInvocationContext)transactionContext2;

        // With no invoked object there is no runtime class to inspect in the fallback path, so the
        // method and class names are logged and the call is reported as no match.
        if (ctx.getExecutionEnvironment().getInvokedObject() == null)
        {
            log.debug(messages[1] + ctx.getExecutionEnvironment().getMethodName() + messages[0] + ctx.getExecutionEnvironment().getClassName() + "");

            return false;
        }

        return matchesEjbCall((EJBMatchRule)matchRule, ctx, namingConvention);
    }

    private boolean matchesEjbCall(EJBMatchRule matchRule, EjbInvocationContext ctx, boolean namingConvention)
    {
        try
        {
            // The target class and method are preferred only when the class is non-null and the
            // method name is non-empty. Otherwise the runtime class of the invoked object is used
            // together with the environment's method name.
            if ((ctx instanceof ExitCallContext) && (((ExitCallContext)ctx).getTargetClass() != null) && (!StringUtils.isEmpty(((ExitCallContext)ctx).getTargetMethodName())))
            {
                return matchesClass(matchRule, ((ExitCallContext)ctx).getTargetClass(), ((ExitCallContext)ctx).getTargetMethodName(), namingConvention);
            }

            return matchesClass(matchRule, ctx.getExecutionEnvironment().getInvokedObject().getClass(), ctx.getExecutionEnvironment().getMethodName(), namingConvention);
        }
        catch (Exception e)
        {
            // Any exception thrown while picking the class or matching it is logged at debug level
            // and turns into false.
            if (log.isDebugEnabled())
            {
                log.debug(messages[2], e);
            }
        }

        return false;
    }

    /**
     * The className parameter carries the method name supplied by matchesEjbCall, and
     * matchesMethodName tests it against the rule. The flag starts false and only criteria that
     * are present and satisfied set it true. For example, a rule holding only an EJB name pattern
     * that matches returns true, while a rule with no criteria passes every check and still
     * returns false.
     */
    public boolean matchesClass(EJBMatchRule matchRule, Class clazz, String className, boolean namingConvention)
    {
        AtomicReference matches = new AtomicReference(Boolean.valueOf(false));

        if (log.isTraceEnabled())
        {
            log.trace(messages[25] + clazz);
        }

        try
        {
            // The type check runs first. Later checks return true without touching the flag when
            // their criterion is absent, so only present criteria can reject the class.
            if (!matchesClassOrInterface(matchRule, clazz, className, matches))
            {
                return false;
            }

            if (!matchesEjbName(matchRule, clazz, className, matches))
            {
                return false;
            }

            if (!matchesClassName(matchRule, clazz, className, matches, namingConvention))
            {
                return false;
            }

            if (!matchesBusinessInterface(matchRule, clazz, className, matches))
            {
                return false;
            }

            if (!matchesExtendsClass(matchRule, clazz, className, matches))
            {
                return false;
            }

            if (!matchesMethodName(matchRule, clazz, className, matches))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // An exception from any check logs the class name and rejects the class, even when
            // earlier checks had already set the flag.
            if (log.isDebugEnabled())
            {
                log.debug(messages[26] + clazz.getName());
            }

            return false;
        }

        if (log.isDebugEnabled())
        {
            log.debug(messages[24] + clazz.getName());
        }

        return ((Boolean)matches.get()).booleanValue();
    }

    /**
     * The interface-based test runs first; the annotation-based test is tried only when it fails,
     * so a class satisfying either passes. An exception from either is swallowed and gives false.
     */
    private boolean matchesClassOrInterface(EJBMatchRule matchRule, Class clazz, String className, AtomicReference matches)
    {
        try
        {
            if (log.isTraceEnabled())
            {
                log.trace(messages[23]);
            }

            if (matchesEjbType(matchRule, clazz, className, matches))
            {
                return true;
            }

            return matchesEjbTypeDeclared(matchRule, clazz, className, matches);
        }
        catch (Exception ex)
        {
        }
        return false;
    }

    private boolean matchesEjbType(EJBMatchRule matchRule, Class clazz, String className, AtomicReference matches)
    {
        // AgentFlags.state is read once on entry; the listed cases and the loops below consult
        // this copy.
        int flowState = AgentFlags.state;

        // When the rule has no EJB type, the method returns true without setting the flag.
        if (matchRule.getEjbType() != null)
        {
            // caseIndex maps the enum ordinal to cases 1 to 3. An ordinal mapped to any other
            // value skips every case and reaches the flag check below.
            switch (EjbTypeSwitchMap.caseIndex[matchRule.getEjbType().ordinal()])
            {
                case 1:
                    if ((ReflectionUtil.implementsInterface(clazz, messages[32])) || (ReflectionUtil.implementsInterface(clazz, messages[35])))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(clazz.getName() + messages[22]);
                        }

                        matches.set(Boolean.valueOf(true));

                        if (flowState != 0)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }

                    break;
                case 2:
                    if (ReflectionUtil.implementsInterface(clazz, messages[34]))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(clazz.getName() + messages[18]);
                        }

                        matches.set(Boolean.valueOf(true));

                        if (flowState != 0)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }

                    break;
                case 3:
                    if (ReflectionUtil.implementsInterface(clazz, messages[33]))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(clazz.getName() + messages[16]);
                        }

                        matches.set(Boolean.valueOf(true));

                        if (flowState != 0)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }

            }

            // A listed case either returns or sets the flag to true before its break. So only an
            // unlisted type reaches this point with the flag still false, and it is rejected here.
            if (!((Boolean)matches.get()).booleanValue())
            {
                if (log.isDebugEnabled())
                {
                    log.debug(clazz.getName() + messages[31]);
                }

                return false;
            }
        }

        return true;
    }

    private boolean matchesEjbTypeDeclared(EJBMatchRule matchRule, Class clazz, String className, AtomicReference matches)
    {
        // Mirrors matchesEjbType, but tests class annotations named by messages[20], [19] and [21]
        // instead of implemented interfaces. A null rule type returns true without setting the
        // flag.
        int flowState = AgentFlags.state;

        if (log.isDebugEnabled())
        {
            log.debug(clazz.getName() + messages[17]);
        }

        if (matchRule.getEjbType() != null)
        {
            switch (EjbTypeSwitchMap.caseIndex[matchRule.getEjbType().ordinal()])
            {
                case 1:
                    if (ReflectionUtil.hasAnnotation(clazz, messages[20]))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(clazz.getName() + messages[22]);
                        }

                        matches.set(Boolean.valueOf(true));

                        if (flowState != 0)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }

                    break;
                case 2:
                    if (ReflectionUtil.hasAnnotation(clazz, messages[19]))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(clazz.getName() + messages[18]);
                        }

                        matches.set(Boolean.valueOf(true));

                        if (flowState != 0)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }

                    break;
                case 3:
                    if (ReflectionUtil.hasAnnotation(clazz, messages[21]))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(clazz.getName() + messages[16]);
                        }

                        matches.set(Boolean.valueOf(true));

                        if (flowState != 0)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }

            }

        }

        // There is no flag check after the switch, unlike matchesEjbType, so an unlisted type
        // passes here without setting the flag.
        return true;
    }

    private boolean matchesEjbName(EJBMatchRule matchRule, Class clazz, String className, AtomicReference matches)
    {
        // Skipped with true when the rule has no EJB name pattern.
        if (matchRule.getEjbName() != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[3] + matchRule.getEjbName().getMatchPattern() + messages[7]);
            }

            String ejbName = null;
            try {
                // Looks up the attribute named by messages[5] on the interfaces in
                // ejbInterfaceNames. A ReflectionException2 rejects the class, while other
                // exceptions propagate to matchesClass, which also rejects.
                ejbName = (String)ReflectionUtils.findAttributeValue(clazz, ejbInterfaceNames, messages[5]);
            }
            catch (ReflectionException2 obex) {
                if (log.isDebugEnabled()) {
                    log.debug(messages[8] + obex.getMessage(), obex);
                }
                return false;
            }

            // A null or empty attribute value falls back to the simple class name. For example,
            // com.shop.OrderBean with no value is matched as "OrderBean".
            if (StringUtils.isEmpty(ejbName)) {
                ejbName = clazz.getSimpleName();
            }

            if (!matchRule.getEjbName().matchString(ejbName))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(messages[6] + ejbName);
                }

                return false;
            }

            matches.set(Boolean.valueOf(true));

            if (log.isDebugEnabled())
            {
                log.debug(messages[4] + ejbName);
            }

        }

        return true;
    }

    /**
     * With namingConvention true, the rule's pattern is tested against the class's own full name,
     * and a failure there rejects without walking superclasses. With it false, only the hierarchy
     * walk below is used.
     */
    private boolean matchesClassName(EJBMatchRule matchRule, Class clazz, String className, AtomicReference matches, boolean namingConvention)
    {
        if (matchRule.getClassName() != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[28] + matchRule.getClassName().getMatchPattern() + messages[29] + clazz.getName());
            }

            if (namingConvention)
            {
                if (!matchRule.getClassName().matchString(clazz.getName()))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(messages[27] + matchRule.getClassName().getMatchPattern() + messages[29] + clazz.getName());
                    }

                    return false;
                }

                matches.set(Boolean.valueOf(true));

                // After a match, the method returns at once when debug is off. With debug on, it
                // logs and returns only when AgentFlags.state is 0, and otherwise falls through to
                // the hierarchy walk, which sets the flag again.
                if (!log.isDebugEnabled())
                {
                    return true;
                }

                log.debug(messages[30] + clazz.getName());

                if (AgentFlags.state == 0)
                {
                    return true;
                }
            }

            // Passes when the class or any superclass name matches the pattern.
            if (!matchesClassHierarchy(matchRule, clazz))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(messages[27] + matchRule.getClassName().getMatchPattern() + messages[29] + clazz.getName());
                }

                return false;
            }

            matches.set(Boolean.valueOf(true));

            if (log.isDebugEnabled())
            {
                log.debug(messages[30] + clazz.getName());
            }

        }

        return true;
    }

    /**
     * Walks the superclass chain upward until getSuperclass returns null; interfaces are not
     * examined. For example, if B extends A and the pattern matches only A, B fails, then A
     * matches and the method returns true. A nonzero flowState stops the walk after the first
     * class.
     */
    private boolean matchesClassHierarchy(EJBMatchRule matchRule, Class clazz)
    {
        int flowState = AgentFlags.state;
        Class currClazz = clazz;

        while (currClazz != null)
        {
            if (matchRule.getClassName().matchString(currClazz.getName()))
            {
                return true;
            }
            currClazz = currClazz.getSuperclass();

            if (flowState != 0)
            {
                break;
            }
        }

        return false;
    }

    private boolean matchesBusinessInterface(EJBMatchRule matchRule, Class clazz, String className, AtomicReference matches)
    {
        if (matchRule.getBusinessIntf() != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[36] + matchRule.getBusinessIntf());
            }

            // Fails only when neither an implemented interface nor a declared business interface
            // matches the rule's pattern.
            if ((!ReflectionUtils.implementsMatchingInterface(clazz, matchRule.getBusinessIntf())) && (!ReflectionUtils.declaresMatchingBusinessInterface(clazz, matchRule.getBusinessIntf())))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(messages[37] + matchRule.getBusinessIntf() + "" + clazz.getName());
                }

                return false;
            }

            matches.set(Boolean.valueOf(true));

            if (log.isDebugEnabled())
            {
                log.debug(messages[38] + matchRule.getBusinessIntf().getMatchPattern() + "" + clazz.getName());
            }

        }

        return true;
    }

    private boolean matchesExtendsClass(EJBMatchRule matchRule, Class clazz, String className, AtomicReference matches)
    {
        if (matchRule.getExtendsFromClass() != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(messages[12] + matchRule.getExtendsFromClass());
            }

            // The superclass pattern is tested through extendsMatchingClass; a miss rejects the
            // class and a hit sets the flag.
            if (!ReflectionUtils.extendsMatchingClass(clazz, matchRule.getExtendsFromClass()))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(messages[13] + matchRule.getExtendsFromClass() + messages[15] + clazz.getName());
                }

                return false;
            }

            matches.set(Boolean.valueOf(true));

            if (log.isDebugEnabled())
            {
                log.debug(messages[14] + matchRule.getExtendsFromClass().getMatchPattern());
            }

        }

        return true;
    }

    /**
     * Tests the method name (the className parameter) against each pattern in the list, and the
     * first hit sets the flag and returns true. A null list passes with true, but an empty
     * non-null list runs no iterations and returns false.
     */
    private boolean matchesMethodName(EJBMatchRule matchRule, Class clazz, String className, AtomicReference matches)
    {
        int flowState = AgentFlags.state;

        if (matchRule.getMethodMatchData() != null)
        {
            for (StringMatch sm : matchRule.getMethodMatchData())
            {
                if (log.isDebugEnabled())
                {
                    log.debug(messages[11] + clazz.getName() + messages[10] + className);
                }

                if (sm.matchString(className))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(messages[9] + clazz.getName() + messages[10] + className);
                    }

                    matches.set(true);

                    return true;
                }

                // A nonzero flowState limits the search to the first pattern in the list.
                if (flowState != 0)
                {
                    break;
                }
            }

            return false;
        }

        return true;
    }

    // First step of unmasking a stored string: single characters get an extra XOR.
    private static char[] toChars(String s)
    {
        // toCharArray gives a new array, which decode then changes in place. Strings of any length
        // other than one are returned unchanged.
        char[] cs = s.toCharArray();

        if (cs.length == 1)
        {
            cs[0] ^= 0x38;
        }

        return cs;
    }

    // Reverses the rotating XOR masking of a stored string.
    private static String decode(char[] cs)
    {
        // The key depends on the position modulo 5, so positions 0, 5, 10 and so on share a key.
        // For example, index 7 uses the case-2 key because 7 % 5 = 2. XOR with the same key is its
        // own inverse.
        for (int i = 0; i < cs.length; i++)
        {
            int key;

            switch (i % 5)
            {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 56;
                    break;
            }

            cs[i] = (char)(cs[i] ^ key);
        }

        // Interning returns the canonical pool instance, so equal results share one object.
        return new String(cs).intern();
    }
}
