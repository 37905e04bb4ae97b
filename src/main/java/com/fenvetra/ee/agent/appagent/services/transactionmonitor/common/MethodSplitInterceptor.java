/*
 * Transaction interceptor that derives a split transaction name for servlet and ASP.NET entry
 * points from one method argument or from the method's return value. resolveName first checks the
 * entry type, the split config on the servlet match rule and the method name. It then asks
 * passesSplitRules, for each ClassMetadata binding of the instrumentation point, whether naming
 * should be skipped. passesSplitRules keeps a per-thread cache of rules read from each class's XML
 * element. Name fragments are read through readRecursiveValue and appended to the suggested name,
 * and the result is returned only if it differs from the suggested name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMetadata;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MethodSplitInterceptor extends AbstractTransactionInterceptor
{
  private static final int interceptorTypeId;
  private static final Logger logger;
  private static final String[] labels;
  private static final String displayName;
  private static final String description;
  /**
   * Maps each ClassMetadata to its parsed rules, one map per thread, so the map itself needs no
   * locking; nothing shown ever removes entries.
   */
  private static final ThreadLocal<Map<ClassMetadata, Set<SplitRule>>> splitRulesByThread = new ThreadLocal();
  private static final String[] noArguments = new String[0];

  @Override
  protected boolean isCapturingParams()
  {
    return true;
  }

  public int getInterceptorId()
  {
    return interceptorTypeId;
  }

  @Override
  protected boolean isTrackingBegin()
  {
    return true;
  }

  @Override
  protected boolean isTrackingEnd()
  {
    return true;
  }

  @Override
  protected String resolveName(Object invocationTarget, String targetClass, String methodName, Object[] params, Object returnValue, int instrumentationPointId, TransactionEntryPointType transactionEntryPointType, IMatchPointRule matchPointRule, String suggestedName, boolean isSnapshotSynchronous, TransactionContext2 transactionContext2)
  {
    int i = AgentFlags.controlFlag ? 1 : 0;
    try
    {
      if ((transactionEntryPointType != TransactionEntryPointType.SERVLET) && (transactionEntryPointType != TransactionEntryPointType.ASP_DOTNET)) {
        return null;
      }

      ServletMatchRule servletMatchRule = (ServletMatchRule)matchPointRule;

      MethodTransactionSplitConfig splitConfig = servletMatchRule.getMethodSplitConfig();

      if (splitConfig == null) {
        return null;
      }

      // This is a prefix test: a configured name such as getParameter("id") matches an intercepted
      // method named getParameter.
      if (!splitConfig.getMethodName().startsWith(methodName)) {
        return null;
      }

      InterceptorBinding[] bindings = TransactionMonitorService3.getTransactionMonitor().getBciEngine().getInterceptorRegistry().getInterceptor(instrumentationPointId).getBindings();

      int j = 0; int k = bindings.length; while (j < k) { InterceptorBinding binding = bindings[j];
        InterceptorHandle handle = binding.getHandle();
        // Naming is abandoned as soon as any ClassMetadata binding reports true, which includes a
        // class that has no split rules cached.
        if (((handle instanceof ClassMetadata)) && 
          (passesSplitRules((ClassMetadata)handle, params))) {
          return null;
        }
        j++; if (i != 0) break;
      }
      StringBuilder nameBuilder = new StringBuilder();

      nameBuilder.append(suggestedName);

      boolean isReturnType = splitConfig.isReturnType();

      label257: {
        // When the snapshot is synchronous and the config targets the return type, nothing is
        // appended, so the name stays unchanged and null is returned.
        if (isSnapshotSynchronous) {
          if (isReturnType)
          {
            break label257;
          }
          int argumentIndex = splitConfig.getArgumentIndex();

          // The configured argument count must equal the actual number of params. For example,
          // with length 2 and index 1, a call with params (a, b) appends readRecursiveValue(b).
          if (splitConfig.getArgumentLength() != params.length) {
            return null;
          }

          if (params.length <= argumentIndex) {
            return null;
          }

          Object argument = params[argumentIndex];

          if (argument == null) {
            return null;
          }

          nameBuilder.append(readRecursiveValue(argument, splitConfig.getRecursiveGetter()));

          if (i == 0) {
            break label257;
          }

        }

        // This path is reached only when the snapshot is not synchronous; if the config targets an
        // argument rather than the return type, nothing is appended.
        if (isReturnType)
        {
          // For a single String argument, the argument must equal the literal embedded in the
          // configured method name, otherwise the split is skipped.
          if ((params.length == 1) && ((params[0] instanceof String)))
          {
            String stringArgument = (String)params[0];

            String splitMethodName = splitConfig.getMethodName();

            String expectedArgument = extractArgumentText(splitMethodName);

            if (expectedArgument == null) {
              logger.debug(labels[6] + splitMethodName);

              return null;
            }
            if (!expectedArgument.equals(stringArgument)) {
              logger.debug(labels[5] + expectedArgument + labels[0] + stringArgument);

              return null;
            }

            logger.debug(labels[7] + expectedArgument + labels[2] + stringArgument);
          }

          if (returnValue != null) {
            nameBuilder.append(readRecursiveValue(returnValue, splitConfig.getRecursiveGetter()));
          }
        }
      }
      // An appended empty fragment leaves the name equal to the suggested one, so null is returned
      // in that case too.
      if (!suggestedName.equals(nameBuilder.toString())) {
        logger.debug(labels[1] + suggestedName + labels[3] + nameBuilder.toString());

        return nameBuilder.toString();
      }
    }
    catch (Exception e)
    {
      // Any exception, including a ClassCastException when matchPointRule is not a
      // ServletMatchRule, is logged together with the call details, and the method then returns
      // null.
      logger.error(labels[4] + MethodExecutionEnvironment.toString(invocationTarget, targetClass, methodName, params, null, returnValue), e);
    }

    return null;
  }

  private boolean passesSplitRules(ClassMetadata classMetadata, Object[] params)
  {
    int i = AgentFlags.controlFlag ? 1 : 0;
    String ruleTag = labels[9];
    String indexAttribute = labels[17];
    String typeAttribute = labels[10];
    String valueAttribute = labels[12];

    // The per-thread map is created lazily on the first call made on each thread.
    Object rulesByClass = (Map)splitRulesByThread.get();

    if (rulesByClass == null) {
      rulesByClass = new HashMap();
      splitRulesByThread.set((Map<ClassMetadata, Set<SplitRule>>) rulesByClass);
    }

    Set splitRules = (Set)((Map)rulesByClass).get(classMetadata);

    if (splitRules == null) {
      if (logger.isDebugEnabled()) {
        logger.debug(labels[11] + classMetadata + labels[13] + Thread.currentThread().getName() + labels[20]);
      }

      splitRules = new HashSet();
      ((Map)rulesByClass).put(classMetadata, splitRules);

      if ((params != null) && (params.length > 0)) {
        Element rootElement = classMetadata.getRootElement();
        if (rootElement != null) {
          // The root element is shared across threads, so the lock serializes reads of its DOM.
          synchronized (rootElement)
          {
            NodeList ruleNodes = rootElement.getElementsByTagName(labels[9]);
            if (ruleNodes != null) {
              int k = ruleNodes.getLength();
              for (int j = 0; j < k; j++) {
                NamedNodeMap attributes = ruleNodes.item(j).getAttributes();
                if (attributes == null) {
                  logger.error(labels[18]);
                }
                else {
                  Node indexNode = attributes.getNamedItem(labels[17]);

                  if (indexNode == null) {
                    logger.debug(labels[14]);
                  }
                  else {
                    Node typeNode = attributes.getNamedItem(labels[10]);

                    if (typeNode == null) {
                      logger.debug(labels[15]);
                    }
                    else {
                      Node valueNode = attributes.getNamedItem(labels[12]);

                      if (valueNode == null) {
                        logger.debug(labels[8]);
                      }
                      else {
                        // A non-numeric index attribute makes parseInt throw; the exception
                        // propagates out to resolveName's catch.
                        int argumentIndex = Integer.parseInt(indexNode.getNodeValue());

                        // Rules whose index lies beyond the current call's params are dropped and
                        // never reconsidered, because the set is already cached.
                        if (argumentIndex < params.length) {
                          SplitRule newSplitRule = new SplitRule(argumentIndex, typeNode.getNodeValue(), valueNode.getNodeValue());

                          splitRules.add(newSplitRule);

                          if (logger.isDebugEnabled()) {
                            logger.debug(labels[19] + newSplitRule);
                          }
                        }
                        if (i != 0)
                          logger.debug(labels[8]);
                      }
                      if (i != 0)
                        logger.debug(labels[15]);
                    }
                    if (i != 0)
                      logger.debug(labels[14]);
                  }
                  if (i != 0)
                    logger.error(labels[18]);
                }
                if (i != 0) break;
              }
            }
          }
          if (i != 0) {
            logger.debug(labels[16]);
          }
        }
        else {
          logger.debug(labels[16]);
        }
      }
    }
    Object iterator = splitRules.iterator();
    while (((Iterator)iterator).hasNext()) {
      SplitRule splitRule = (SplitRule)((Iterator)iterator).next();
      // Returns false at the first rule whose matches reports true; an empty rule set returns
      // true.
      if (splitRule.matches(params)) {
        return false;
      }
      if (i != 0) break;
    }

    return true;
  }

  // Returns the text between the parentheses of the method name without its first and last character.
  private String extractArgumentText(String methodName)
  {
    int i = methodName.indexOf('(');
    int j = methodName.indexOf(')');

    // Requires '(' after the first character and ')' at index 2 or later.
    if ((i < 1) || (j < 2)) {
      return null;
    }

    String argumentText = methodName.substring(methodName.indexOf('(') + 1, methodName.indexOf(')'));

    if ((argumentText.startsWith("")) && (argumentText.endsWith(""))) {
      // For getParameter("id"), the text between the parentheses is the quoted id, and stripping
      // its first and last characters leaves id. An empty pair, as in m(), makes substring throw.
      argumentText = argumentText.substring(1, argumentText.length() - 1);

      if (!AgentFlags.controlFlag) {
        return argumentText;
      }

    }

    return null;
  }

  private String readRecursiveValue(Object param, String[] recursiveGetters)
    throws ReflectionException2
  {
    int i = AgentFlags.controlFlag ? 1 : 0;
    // Without getters, the parameter's own toString is the fragment.
    if (recursiveGetters == null) {
      return "" + param.toString();
    }

    StringBuffer valueBuffer = new StringBuffer();

    String[] getters = recursiveGetters; int j = getters.length; for (int k = 0; k < j; k++) {
      String getter = getters[k];
      // Each getter is invoked on the original param, not on the previous getter's result, and
      // non-null results are concatenated in order. An empty getter array yields an empty string,
      // and a ReflectionException2 propagates to resolveName.
      Object value = ReflectionUtil.invokeMethod(param, getter);

      if (value != null) {
        valueBuffer.append("").append(value.toString());
      }

      if (logger.isDebugEnabled()) {
        logger.debug(labels[21] + getter + labels[22] + valueBuffer.toString());
      }

      if (i != 0) break;
    }

    return valueBuffer.toString();
  }

  public String getName()
  {
    return displayName;
  }

  public String getDescription()
  {
    return description;
  }

  static Logger getLogger() {
    return logger;
  }

  // Flips the character of a one-character constant before it is decoded.
  private static char[] toXorChars(String paramString) { char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length == 1)
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x7);
    return arrayOfChar; }

  // Decodes an obfuscated string constant.
  private static String decrypt(char[] paramArrayOfChar)
  {
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      int j;
      switch (i % 5) {
      case 0:
        j = 51;
        break;
      case 1:
        j = 96;
        break;
      case 2:
        j = 46;
        break;
      case 3:
        j = 40;
        break;
      default:
        j = 7;
        break;
      }
      paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ j);
    }
    return new String(paramArrayOfChar).intern();
  }

  static
  {
    // All labels and display strings are assigned here, during static initialization, before any
    // instance method can use them.
    labels = new String[] { decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")) };

    // The id is the ordinal of the GenericTransactionMethodSplitter registry entry, so reordering
    // that enum changes the value returned by getInterceptorId.
    interceptorTypeId = FastInterceptorClassRegistry.Id.GenericTransactionMethodSplitter.ordinal();

    logger = Logger.getLogger(decrypt(toXorChars("")));

    displayName = decrypt(toXorChars(""));

    description = decrypt(toXorChars(""));
  }
}
