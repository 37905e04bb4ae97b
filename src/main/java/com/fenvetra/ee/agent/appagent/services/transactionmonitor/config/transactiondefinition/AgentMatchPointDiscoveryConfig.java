/*
 * Takes servlet exclude rules that name a class exactly or by a list, moves those class names into
 * a set, and leaves only the remaining rules with the parent config. The constructor and
 * setExcludes both give the full array to the parent first and then run the builder. When the
 * builder finds any servlet rule with a class criterion, it replaces the parent's excludes with a
 * reduced array and stores the name set. Callers can test a class name against getExcludedClasses
 * and leave everything else to the remaining rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.ConfigKeys;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class AgentMatchPointDiscoveryConfig
        extends MatchPointDiscoveryConfig {
    /**
     * Used only for the debug message about servlet class criteria that cannot go into the set,
     * and assigned only after the parent constructor has returned.
     */
    private final transient Logger logger;
    //個別クラスプロパティ:ExcludedClasses
    private transient Set<String> excludedClasses = null;

    /**
     * Two text fragments built once at class load; the debug message puts the match type's config
     * key between them.
     */
    private static final String[] messages = {
            decodeString("".toCharArray()),
            decodeString("".toCharArray())
    };

    /**
     * The parent receives the full rule array first, and the builder then swaps in the reduced
     * array when any servlet rule names a class.
     */
    public AgentMatchPointDiscoveryConfig(boolean enabled, Object matchPointConfig, ExcludeRule[] excludeRules, Logger logger)
    {
        super(enabled, matchPointConfig, excludeRules);
        int counter = AgentFlags.counter;
        this.logger = logger;

        buildOptimizedSetForServletClassNameMatch(excludeRules);
        if (counter != 0) {
            AgentFlags.enabled = !AgentFlags.enabled;
        }
    }

    /**
     * Every later change of excludes is split the same way; because super runs first, the parent
     * keeps the full array as given when no servlet rule has a class criterion.
     */
    @Override
    public void setExcludes(ExcludeRule[] excludeRules) {
        int counter = AgentFlags.counter;
        super.setExcludes(excludeRules);

        buildOptimizedSetForServletClassNameMatch(excludeRules);
        if (AgentFlags.enabled) {
            counter++;
            AgentFlags.counter = counter;
        }
    }

    /**
     * Returns a set of fully qualified classnames that are excluded by the
     * specific exclude rule - those that have "ServletMatchRule" and
     * class criteria with matchType equal to EQUALS or INLIST
     * @return the set if exists, or null if doesn't exists
     */
    public Set<String> getExcludedClasses() {
        // Returns the set from the last build, or null; it is the instance held in the field, not
        // a copy.
        return excludedClasses;
    }

    /**
     * Build set of fully qualified classnames that are set as excludes with matchType equals to EQUALS or IN_LIST
     */
    private void buildOptimizedSetForServletClassNameMatch(ExcludeRule[] excludeRules) {
        int counter = AgentFlags.counter;
        // Both collections are created on the first servlet rule with a class criterion, so with
        // no such rule the result stays null and the parent's excludes are left untouched.
        Set<String> result = null;
        Set<ExcludeRule> newExcluded = null;

        // A null or empty array skips the loop, and the field is then reset to null below.
        if (excludeRules != null && excludeRules.length > 0){
            for (ExcludeRule excludeRule: excludeRules) {

                // A null element in the array throws NullPointerException here.
                IMatchPointRule matchPointRule = excludeRule.getMatchPointRule();
                if (matchPointRule instanceof ServletMatchRule) {

                    final StringMatch className = ((ServletMatchRule) matchPointRule).getClassName();

                    // in case of ServletMatchRule... and className specified...
                    if (className != null) {
                        if(result == null){
                            result = new HashSet<String>();
                        }
                        if(newExcluded == null){
                            newExcluded = new HashSet<ExcludeRule>();
                            // The copy starts with every rule, including rules already visited;
                            // none of those qualified, so they stay in it.
                            CollectionUtils2.addAll(newExcluded, excludeRules);
                        }

                        final StringMatchType classNameMatchType = className.getMatchType();
                        // For example, rule A (servlet, class EQUALS p.Foo), rule B (servlet,
                        // class INLIST p.Bar and p.Baz) and rule C (any other) give the set
                        // {p.Foo, p.Bar, p.Baz} and parent excludes [C].
                        if (classNameMatchType == StringMatchType.EQUALS) {
                            //specified classes - currently excluded
                            final String excludedClassName = className.getMatchPattern();
                            result.add(excludedClassName);
                            //... so matchPointRule is not needed to be processed.
                            //... remove the whole boolean expression from newExcluded set
                            newExcluded.remove(excludeRule);
                        }
                        if (classNameMatchType == StringMatchType.INLIST) {
                            final String[] excludedClassList = className.getInList();
                            for (String excludedClassName : excludedClassList) {
                                result.add(excludedClassName);
                                if (counter != 0) {
                                    break;
                                }
                            }
                            // Removing the rule drops all of it from the parent's array, so from
                            // then on only its class name part is applied, through the set.
                            newExcluded.remove(excludeRule);
                        }

                        // Any other match type cannot be checked by set lookup, so the rule stays
                        // in the array and a debug line records its type.
                        if(counter != 0 || (classNameMatchType != StringMatchType.EQUALS && classNameMatchType != StringMatchType.INLIST)){
                            String classNameMatchTypeString = ConfigKeys.keyFor(classNameMatchType, classNameMatchType);
                            logger.debug(messages[1] + classNameMatchTypeString + messages[0]);
                        }
                    }
                }
                if (counter != 0) {
                    break;
                }
            }
        }

        // The reduced array is in HashSet iteration order, not input order, and rules that are
        // equal to each other collapse into one.
        if (newExcluded != null) {
            ExcludeRule[] newExcludedArray = new ExcludeRule[newExcluded.size()];
            CollectionUtils2.toArray(newExcluded, newExcludedArray);
            super.setExcludes(newExcludedArray);
        }
        // Assigned last, so each call replaces the field with the new set or with null and never
        // merges with an earlier build.
        excludedClasses = result;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, then interns the result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, l = chars.length ; i < l ; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] ^= key;
        }

        return new String(chars).intern();
    }
}
