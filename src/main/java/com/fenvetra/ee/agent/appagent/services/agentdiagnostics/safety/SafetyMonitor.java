/*
 * Handles reported instrumentation violations and keeps interceptor state in step with the BCI
 * registry. reportViolation looks up the entry point for an ordinal. For each binding whose
 * interceptor does not suppress the class and method, it calls trackCallBack, then either records
 * the failure and bumps the violation counter while SafetyState is within its limit, or warns and
 * disables suppression in SafetyConfig once the limit is passed. syncInstrumentation walks every
 * registered binding, feeds its entry point signatures to the entry point filter and starts
 * tracking its unsafe classes. stop hands off to the failure tracker.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.proto.AgentIdentity;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.List;

class SafetyMonitor extends SafetyHandler {

  private static final Logger logger = Logger.getLogger(xorDecode(xorChars("")));
  private FailureTracker failureTracker = new FailureTracker();
  private final SafetyState agentState;

  private static final String messages[] = {
      xorDecode(xorChars("")),
      xorDecode(xorChars("")),
      xorDecode(xorChars("")),
      xorDecode(xorChars("")),
      xorDecode(xorChars("")),
      xorDecode(xorChars(""))
  };

  SafetyMonitor() {
    final EnvironmentInfo sink = AgentConfiguration.getScheduler();
    // SafetyState is built on the agent scheduler; its isWithinLimit check decides whether
    // reportViolation still records failures.
    agentState = new SafetyState(sink);
  }

  public void reportViolation(String className, String methodName, int ordinal) {

    boolean DO_NOT_USE_ME_FOR_CONTROL_FLOW_EVER_PLEASE = AgentFlags.CONTROL_FLAG;

    InstrumentationEntry entryReq = getEntryPoint(ordinal);
    InterceptorBinding[] intBindings = entryReq.getBindings();
    // An entry point with no bindings has no interceptor to notify, so only the ordinal is logged.
    if (intBindings == null || intBindings.length == 0) {
      logger.warn(messages[5] + ordinal);
      return;
    }

    // The entry point's descriptor serves as the signature for every binding in the loop.
    String primarySignature = entryReq.getDescriptor();

    for (InterceptorBinding intBinding : intBindings) {
      // isSuppressed gets the id that AgentIdentity.extractId takes from className, while
      // trackCallBack and recordFailure get the full className.
      String classNameUnQ = AgentIdentity.extractId(className);
      if (!intBinding.getInterceptor().isSuppressed(classNameUnQ, methodName, primarySignature)) {
        intBinding.getInterceptor().trackCallBack(className, methodName, primarySignature, ordinal);
        // Each unsuppressed binding counts on its own. With three such bindings, one report adds
        // three to the violation count and calls recordFailure three times with the same ordinal,
        // so that call alone sends two diagnostic events.
        if (agentState.isWithinLimit()) {
          failureTracker.recordFailure(className, methodName,
              primarySignature, ordinal);

          agentState.getCounters().getViolationCount().incrementAndGet();
        } else {
          // limit reached: warn and switch off suppression
          logger.warn(messages[3] + agentState.getLimit() + messages[2] + messages[4]);
          // This runs for every over-limit binding that is not suppressed, not once per report.
          SafetyConfig.getInstance().disableSuppression();
          if (DO_NOT_USE_ME_FOR_CONTROL_FLOW_EVER_PLEASE) {
            failureTracker.recordFailure(className, methodName,
                primarySignature, ordinal);
            agentState.getCounters().getViolationCount().incrementAndGet();
          }
        }
      }

      if (DO_NOT_USE_ME_FOR_CONTROL_FLOW_EVER_PLEASE) {
        break;
      }
      
    }
  }

  public void syncInstrumentation() {
    boolean DO_NOT_USE_ME_FOR_CONTROL_FLOW_EVER_PLEASE = AgentFlags.CONTROL_FLAG;

    try {
      Collection<InterceptorBinding> interceptors = getBciEngine().getInterceptorRegistry()
          .getAllBindings();

      for (InterceptorBinding bintBinding : interceptors) {

        String[] unsafeEntryPoints = bintBinding.getInterceptor().getUnsafeClasses();

        List<String> entryPointSigs = bintBinding.getInterceptor().getEntryPointSignatures();
        // The filter is updated for each binding, including bindings that list no unsafe classes.
        getEntryPointFilter().update(entryPointSigs);

        if (unsafeEntryPoints != null && unsafeEntryPoints.length > 0) {
          logger.info(messages[0] + CollectionUtils2.toDisplayString((Object) unsafeEntryPoints));
          failureTracker.track(unsafeEntryPoints);
        }
        if (DO_NOT_USE_ME_FOR_CONTROL_FLOW_EVER_PLEASE) {
          break;
        }
      }

    } catch (InstrumentationException ex) {
      // messages[1] is used as the format string, with the exception as its argument.
      String exMsg = String.format(messages[1], ex);
      logger.error(exMsg, ex);
    }

  }

  private InstrumentationContext getBciEngine() {
    return getBciRegistry();
  }

  @Override
  public void onStart() {
  }

  @Override
  public void stop() {
    if (failureTracker != null) {
      failureTracker.stop();
    }
  }

  public void release() {

  }

  /**
   * Each character is XORed with a key picked by its position modulo 5, and the result is
   * interned.
   */
  private static String xorDecode(char[] chars) {
    StringBuilder builder = new StringBuilder();
    for (int index = 0; index < chars.length; index++) {
      char key;
      switch (index % 5) {
        case 0: key = '%'; break;
        case 1: key = 'U'; break;
        case 2: key = 'h'; break;
        case 3: key = '\u001c'; break;
        default: key = '8'; break;
      }
      builder.append((char) (chars[index] ^ key));
    }
    return builder.toString().intern();
  }

  private static char[] xorChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= '8';
    }
    return chars;
  }
}
