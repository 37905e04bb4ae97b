/*
 * Decides whether an action match rule applies to a transaction context by comparing up to three
 * criteria from the rule (action class name, action name and method name) with the context's
 * values. matches adapts the generic MatchPointMatcher call by casting its arguments and creating
 * a fresh AtomicReference that starts false. matchRule runs the three checks in a fixed order, and
 * each check sets that reference when its criterion is present and matches. Pattern and value
 * messages are built only when debug output is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts.StrutsActionMatchRule;
import org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

public class StrutsActionRuleMatcher implements MatchPointMatcher {
   private static final Logger logger;
   /**
    * Debug message fragments: index 1 sits between the pattern and the context value in every
    * pattern message, and each of the other six starts one pattern or matched message.
    */
   private static final String[] strings = {decode(prepare("")), decode(prepare("")),
         decode(prepare("")), decode(prepare("")),
         decode(prepare("")),
         decode(prepare("")),
         decode(prepare(""))};

   static {
      logger = Logger.getLogger(decode(prepare("")));
   }

   public boolean matches(TransactionContext2 context, IMatchPointRule rule, String text, boolean option) {
      // The text and option arguments play no part in the result. The casts run outside
      // matchRule's try block, so a context or rule of another type throws ClassCastException to
      // the caller instead of returning false.
      AtomicReference<Boolean> matched = new AtomicReference<>(Boolean.valueOf(false));
      return this.matchRule((StrutsTransactionContext)context, (StrutsActionMatchRule)rule, matched);
   }

   // Every configured criterion must match, and at least one criterion must be configured
   public boolean matchRule(StrutsTransactionContext context, StrutsActionMatchRule rule, AtomicReference<Boolean> matched) {
      try {
         // The checks stop at the first failing criterion, so later criteria are neither evaluated
         // nor logged.
         if(!this.matchActionClass(context, rule, matched)) {
            return false;
         }

         if(!this.matchActionName(context, rule, matched)) {
            return false;
         }

         if(!this.matchMethodName(context, rule, matched)) {
            return false;
         }
      } catch (Exception e) {
         // Any exception from a pattern or a context getter counts as no match.
         return false;
      }

      // Worked cases: a rule with only an action name, which matches, gives true. A rule whose
      // three criteria are all null passes every check but leaves the reference false, so it gives
      // false.
      return matched.get().booleanValue();
   }

   private boolean matchActionClass(StrutsTransactionContext context, StrutsActionMatchRule rule, AtomicReference<Boolean> matched) {
      // A null criterion acts as a wildcard, returning true without touching matched.
      if(rule.getActionClassName() != null) {
         if(logger.isDebugEnabled()) {
            logger.debug(strings[3] + rule.getActionClassName().getMatchPattern() + strings[1] + context.getActionClassName());
         }

         if(!rule.getActionClassName().matchString(context.getActionClassName())) {
            return false;
         }

         // Records that at least one configured criterion matched. Nothing in these checks sets it
         // back to false.
         matched.set(true);
         if(logger.isDebugEnabled()) {
            logger.debug(strings[4] + context.getActionClassName());
         }
      }

      return true;
   }

   private boolean matchActionName(StrutsTransactionContext context, StrutsActionMatchRule rule, AtomicReference<Boolean> matched) {
      // Same shape as matchActionClass, applied to the action name.
      if(rule.getActionName() != null) {
         if(logger.isDebugEnabled()) {
            logger.debug(strings[0] + rule.getActionName().getMatchPattern() + strings[1] + context.getActionName());
         }

         if(!rule.getActionName().matchString(context.getActionName())) {
            return false;
         }

         matched.set(true);
         if(logger.isDebugEnabled()) {
            logger.debug(strings[2] + context.getActionName());
         }
      }

      return true;
   }

   private boolean matchMethodName(StrutsTransactionContext context, StrutsActionMatchRule rule, AtomicReference<Boolean> matched) {
      // Same shape again, for the method name, which is the last criterion checked.
      if(rule.getMethodName() != null) {
         if(logger.isDebugEnabled()) {
            logger.debug(strings[6] + rule.getMethodName().getMatchPattern() + strings[1] + context.getMethodName());
         }

         if(!rule.getMethodName().matchString(context.getMethodName())) {
            return false;
         }

         matched.set(true);
         if(logger.isDebugEnabled()) {
            logger.debug(strings[5] + context.getMethodName());
         }
      }

      return true;
   }

   /**
    * A one-character input gets an extra XOR with 0x3e, so it ends up XORed with both 0x3e and
    * 127.
    */
   private static char[] prepare(String value) {
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 0x3e;
      }

      return chars;
   }

   // Reverses the position-dependent XOR applied to the stored string constants.
   private static String decode(char[] chars) {
      int length = chars.length;

      // Position 4 gives 4 % 5 = 4 and the default key 62, so keys repeat from position 5.
      for(int i = 0; length > i; i++) {
         int key;
         switch(i % 5) {
         case 0:
            key = 127;
            break;
         case 1:
            key = 33;
            break;
         case 2:
            key = 44;
            break;
         case 3:
            key = 22;
            break;
         default:
            key = 62;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }
}
