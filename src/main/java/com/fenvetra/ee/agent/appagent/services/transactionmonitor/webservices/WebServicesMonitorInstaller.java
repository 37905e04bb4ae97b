/*
 * Registers a servlet call type and binds two interceptor classes when constructed. When
 * installMatchers is called, it adds two method-match bindings inside one instrumentation session.
 * The first binding matches methods by name equality. The second matches a full method signature
 * built from the public constants. Any InstrumentationException during install is logged rather
 * than propagated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

public class WebServicesMonitorInstaller
{
  /**
   * Public constants; targetTypeName serves both as the declaring type and as the second parameter
   * type in buildMatchDefinition.
   */
  public static final String targetTypeName = decodeString(prepareChars(""));
  public static final String servletRegistrationKey = decodeString(prepareChars(""));
  public static final String argumentKey = decodeString(prepareChars(""));
  public static final String headerNameKey = decodeString(prepareChars(""));
  public static final String methodNameKey = decodeString(prepareChars(""));
  public static final String targetMethodName = decodeString(prepareChars(""));
  private static final Logger logger;
  private static final String[] strings;
  private final InstrumentationSession instrumenter;

  public WebServicesMonitorInstaller(InstrumentationContext instrumentationContext, SnapshotManager snapshotContext)
  {
    boolean flag = AgentFlags.installGuard;
    this.instrumenter = new InstrumentationSession(logger, instrumentationContext);
    // Registers servletRegistrationKey as a SERVLET call type with the snapshot manager, passing
    // strings[1] as the third argument.
    snapshotContext.registerCallType(servletRegistrationKey, CallType.SERVLET, strings[1]);

    // Each interceptor class is bound under its own fully qualified class name.
    InterceptorClassRegistryBoot.bindClass(XFireServiceInterceptorInfo.class.getName(), XFireServiceInterceptorInfo.class);
    InterceptorClassRegistryBoot.bindClass(WebServiceExitCallInterceptor.class.getName(), WebServiceExitCallInterceptor.class);
    if (flag)
      AgentFlags.toggle = !AgentFlags.toggle;
  }

  public void installMatchers()
  {
    boolean flag = AgentFlags.installGuard;
    try {
      // commit is reached only when every earlier step completes without an
      // InstrumentationException.
      this.instrumenter.begin();

      // First rule matches methods whose name equals targetMethodName, keyed by methodNameKey.
      MethodMatchRule matchRule = new MethodMatchRule(methodNameKey, new StringMatch(StringMatchType.EQUALS, targetMethodName));
      InterceptorBinding interceptor = new InterceptorBinding(matchRule, XFireServiceInterceptorInfo.class);
      this.instrumenter.addBinding(interceptor);

      // Second rule matches by full signature, keyed by argumentKey, rather than by name alone.
      MethodMatchRule matchRule2 = new MethodMatchRule(argumentKey, buildMatchDefinition());

      InterceptorBinding interceptor2 = new InterceptorBinding(matchRule2, WebServiceExitCallInterceptor.class);
      this.instrumenter.addBinding(interceptor2);
      this.instrumenter.commit();
    }
    catch (InstrumentationException e) {
      // The log message is this class's simple name followed by strings[0].
      e.log(logger, getClass().getSimpleName() + strings[0]);
    }
    if (AgentFlags.toggle)
      AgentFlags.installGuard = !flag;
  }

  private MethodSignature buildMatchDefinition()
  {
    // Builds the signature of targetMethodName on type targetTypeName, taking the parameter types
    // headerNameKey and targetTypeName in that order.
    MethodSignature signature = new MethodSignature(targetMethodName, targetTypeName);
    signature.addParameterType(headerNameKey);
    signature.addParameterType(targetTypeName);
    return signature;
  }

  private static char[] prepareChars(String input)
  {
    char[] chars = input.toCharArray();
    if (chars.length == 1) {
      int index = 0; char[] target = chars; target[index] = ((char)(target[index] ^ 'x'));
    }

    return chars;
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeString(char[] chars)
  {
    int stringSize = chars.length;

    for (int i = 0; i < stringSize; ++i) {
      int index = i; char[] target = chars; target[index] = ((char)(target[index] ^ (i % 5 == 0 ? '4' : (i % 5 == 1) ? '\177' : (i % 5 == 2) ? '"' : (i % 5 == 3) ? 'd' : 'x')));
    }

    return new String(chars).intern();
  }

  static
  {
    // strings[0] is the install-failure message suffix, and strings[1] is passed to the call-type
    // registration.
    strings = new String[] { decodeString(prepareChars("")), decodeString(prepareChars("")) };
    logger = Logger.getLogger(decodeString(prepareChars("")));
  }
}
