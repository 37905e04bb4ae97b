/*
 * Describes the MongoDB transaction monitor as a fixed set of method-name rules, each tied to an
 * interceptor class. The rule set is built once when the class loads and is shared by every
 * instance. Each instance wraps it in a TransactionMonitorDelegate along with the given context.
 * bindInterceptors puts a MongoFindInterceptor instance into the fast interceptor registry, and
 * install registers the delegate. The static string table must be filled before the static block
 * runs, because buildDefinition reads its entries.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionMonitorDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class MongoInstrumentation implements MongoMonitorComponent
{
  private static final Logger logger;

  private static final TransactionDefinition definition;
  
  private final TransactionMonitorDelegate monitor;

  /**
   * Declared before the static block, so Java's textual initialization order fills this array
   * before buildDefinition indexes into it; moving the block above this field would leave the
   * array null there.
   */
  private static final String[] strings = new String[] {
      decode(charsOf("")), decode(charsOf("")),
      decode(charsOf("")), decode(charsOf("")),
      decode(charsOf("")), decode(charsOf("")),
      decode(charsOf("")), decode(charsOf("")),
      decode(charsOf("")) };

  static
  {
    logger = Logger.getLogger(decode(charsOf("")));
    definition = buildDefinition();
  }

  public MongoInstrumentation(InstrumentationContext context)
  {
    // Every instance shares the class-wide logger and definition and differs only in the context
    // it is given.
    monitor = new TransactionMonitorDelegate(logger, context, definition);
  }

  public void bindInterceptors()
  {
    // A fresh find interceptor is bound on each call; the other four interceptor classes appear
    // only as classes inside the definition.
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MongoFindInterceptor());
  }

  public void install()
  {
    monitor.register();
  }

  private static TransactionDefinition buildDefinition()
  {
    // A HashSet, so the order of the add calls below does not decide iteration order.
    Set<InterceptorBinding> symptomicBindings = new HashSet<InterceptorBinding>();

    symptomicBindings.add(buildRule(strings[4], strings[3], MongoFindInterceptor.class));
    // These three command rules share the method name strings[7] and differ only in their exact
    // match target, giving separate interceptors for start, success and failure.
    symptomicBindings.add(buildRule(strings[7], strings[6], MongoDBCommandStartInterceptor.class));
    symptomicBindings.add(buildRule(strings[7], strings[1], MongoDBCommandSucceededInterceptor.class));
    symptomicBindings.add(buildRule(strings[7], strings[8], MongoDBCommandFailedInterceptor.class));
    symptomicBindings.add(buildRule(strings[2], strings[0], MongoDBLastDitchCleanupInterceptor.class));
    
    return new TransactionDefinition(strings[5], symptomicBindings);
  }

  private static InterceptorBinding buildRule(String methodName, String matchTarget, Class<? extends AMethodInterceptor> interceptor)
  {
    // EQUALS demands an exact string match, so a target that differs even by case or suffix does
    // not match.
    StringMatch match = new StringMatch(StringMatchType.EQUALS, matchTarget);
    MethodMatchRule methodRule = new MethodMatchRule(methodName, match);
    InterceptorBinding rule = new InterceptorBinding((MatchCriteria2) methodRule, interceptor);
    return rule;
  }

  private static char[] charsOf(String str)
  {
    char[] chars = str.toCharArray();
    // Only a one-character input gets an extra XOR with this key; other lengths are left for
    // decode alone.
    if (chars.length == 1)
      chars[0] = (char) (chars[0] ^ 0x11);
    return chars;
  }

  // XOR-decodes an obfuscated string with a five-value repeating key
  private static String decode(char[] chars)
  {
    for (int i = 0, len = chars.length; i < len; i++)
    {
      // The index modulo five picks the mask, so characters 0, 5, 10 and so on all share the
      // slot-0 key.
      int slot = i % 5;
      char c = chars[i];
      int mask;
      switch (slot)
      {
      case 0:
        mask = 66;
        break;
      case 1:
        mask = 2;
        break;
      case 2:
        mask = 95;
        break;
      case 3:
        mask = 38;
        break;
      default:
        mask = 17;
      }
      chars[i] = (char) (c ^ mask);
    }
    // intern returns the canonical pooled String, so equal decoded values resolve to one shared
    // instance.
    return new String(chars).intern();
  }
}
