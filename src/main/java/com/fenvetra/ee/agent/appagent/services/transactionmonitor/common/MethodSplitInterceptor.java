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

      MethodTransactionSplitConfig localMethodTransactionSplitConfig = servletMatchRule.getMethodSplitConfig();

      if (localMethodTransactionSplitConfig == null) {
        return null;
      }

      if (!localMethodTransactionSplitConfig.getMethodName().startsWith(methodName)) {
        return null;
      }

      InterceptorBinding[] arrayOfInterceptorBinding = TransactionMonitorService3.getTransactionMonitor().getBciEngine().getInterceptorRegistry().getInterceptor(instrumentationPointId).getBindings();

      int j = 0; int k = arrayOfInterceptorBinding.length; while (j < k) { InterceptorBinding localInterceptorBinding = arrayOfInterceptorBinding[j];
        InterceptorHandle localInterceptorHandle = localInterceptorBinding.getHandle();
        if (((localInterceptorHandle instanceof ClassMetadata)) && 
          (passesSplitRules((ClassMetadata)localInterceptorHandle, params))) {
          return null;
        }
        j++; if (i != 0) break;
      }
      StringBuilder localStringBuilder = new StringBuilder();

      localStringBuilder.append(suggestedName);

      boolean bool = localMethodTransactionSplitConfig.isReturnType();

      label257: {
        if (isSnapshotSynchronous) {
          if (bool)
          {
            break label257;
          }
          int m = localMethodTransactionSplitConfig.getArgumentIndex();

          if (localMethodTransactionSplitConfig.getArgumentLength() != params.length) {
            return null;
          }

          if (params.length <= m) {
            return null;
          }

          Object localObject1 = params[m];

          if (localObject1 == null) {
            return null;
          }

          localStringBuilder.append(readRecursiveValue(localObject1, localMethodTransactionSplitConfig.getRecursiveGetter()));

          if (i == 0) {
            break label257;
          }

        }

        if (bool)
        {
          if ((params.length == 1) && ((params[0] instanceof String)))
          {
            String str3 = (String)params[0];

            String str4 = localMethodTransactionSplitConfig.getMethodName();

            String str5 = extractArgumentText(str4);

            if (str5 == null) {
              logger.debug(labels[6] + str4);

              return null;
            }
            if (!str5.equals(str3)) {
              logger.debug(labels[5] + str5 + labels[0] + str3);

              return null;
            }

            logger.debug(labels[7] + str5 + labels[2] + str3);
          }

          if (returnValue != null) {
            localStringBuilder.append(readRecursiveValue(returnValue, localMethodTransactionSplitConfig.getRecursiveGetter()));
          }
        }
      }
      if (!suggestedName.equals(localStringBuilder.toString())) {
        logger.debug(labels[1] + suggestedName + labels[3] + localStringBuilder.toString());

        return localStringBuilder.toString();
      }
    }
    catch (Exception localException)
    {
      logger.error(labels[4] + MethodExecutionEnvironment.toString(invocationTarget, targetClass, methodName, params, null, returnValue), localException);
    }

    return null;
  }

  private boolean passesSplitRules(ClassMetadata classMetadata, Object[] params)
  {
    int i = AgentFlags.controlFlag ? 1 : 0;
    String str1 = labels[9];
    String str2 = labels[17];
    String str3 = labels[10];
    String str4 = labels[12];

    Object localObject1 = (Map)splitRulesByThread.get();

    if (localObject1 == null) {
      localObject1 = new HashMap();
      splitRulesByThread.set((Map<ClassMetadata, Set<SplitRule>>) localObject1);
    }

    Set localSet = (Set)((Map)localObject1).get(classMetadata);

    if (localSet == null) {
      if (logger.isDebugEnabled()) {
        logger.debug(labels[11] + classMetadata + labels[13] + Thread.currentThread().getName() + labels[20]);
      }

      localSet = new HashSet();
      ((Map)localObject1).put(classMetadata, localSet);

      if ((params != null) && (params.length > 0)) {
        Element localElement = classMetadata.getRootElement();
        if (localElement != null) {
          synchronized (localElement)
          {
            NodeList localNodeList = localElement.getElementsByTagName(labels[9]);
            if (localNodeList != null) {
              int k = localNodeList.getLength();
              for (int j = 0; j < k; j++) {
                NamedNodeMap localNamedNodeMap = localNodeList.item(j).getAttributes();
                if (localNamedNodeMap == null) {
                  logger.error(labels[18]);
                }
                else {
                  Node localNode1 = localNamedNodeMap.getNamedItem(labels[17]);

                  if (localNode1 == null) {
                    logger.debug(labels[14]);
                  }
                  else {
                    Node localNode2 = localNamedNodeMap.getNamedItem(labels[10]);

                    if (localNode2 == null) {
                      logger.debug(labels[15]);
                    }
                    else {
                      Node localNode3 = localNamedNodeMap.getNamedItem(labels[12]);

                      if (localNode3 == null) {
                        logger.debug(labels[8]);
                      }
                      else {
                        int m = Integer.parseInt(localNode1.getNodeValue());

                        if (m < params.length) {
                          SplitRule newSplitRule = new SplitRule(m, localNode2.getNodeValue(), localNode3.getNodeValue());

                          localSet.add(newSplitRule);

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
    Object localObject2 = localSet.iterator();
    while (((Iterator)localObject2).hasNext()) {
      SplitRule localSplitRule = (SplitRule)((Iterator)localObject2).next();
      if (localSplitRule.matches(params)) {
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

    if ((i < 1) || (j < 2)) {
      return null;
    }

    String str = methodName.substring(methodName.indexOf('(') + 1, methodName.indexOf(')'));

    if ((str.startsWith("")) && (str.endsWith(""))) {
      str = str.substring(1, str.length() - 1);

      if (!AgentFlags.controlFlag) {
        return str;
      }

    }

    return null;
  }

  private String readRecursiveValue(Object param, String[] recursiveGetters)
    throws ReflectionException2
  {
    int i = AgentFlags.controlFlag ? 1 : 0;
    if (recursiveGetters == null) {
      return "" + param.toString();
    }

    StringBuffer localStringBuffer = new StringBuffer();

    String[] arrayOfString = recursiveGetters; int j = arrayOfString.length; for (int k = 0; k < j; k++) {
      String str = arrayOfString[k];
      Object localObject = ReflectionUtil.invokeMethod(param, str);

      if (localObject != null) {
        localStringBuffer.append("").append(localObject.toString());
      }

      if (logger.isDebugEnabled()) {
        logger.debug(labels[21] + str + labels[22] + localStringBuffer.toString());
      }

      if (i != 0) break;
    }

    return localStringBuffer.toString();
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
    labels = new String[] { decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")) };

    interceptorTypeId = FastInterceptorClassRegistry.Id.GenericTransactionMethodSplitter.ordinal();

    logger = Logger.getLogger(decrypt(toXorChars("")));

    displayName = decrypt(toXorChars(""));

    description = decrypt(toXorChars(""));
  }
}
