/*
 * Registers, through an instrumentation session, a binding that attaches
 * GlassfishLifecycleInterceptor to methods matched by an EQUALS rule on decoded values. Loading
 * the class also hands a shared interceptor instance to FastInterceptorClassRegistryBoot before
 * install can run.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

public class GlassfishLifecycleInstaller
{
  private static final Logger logger;
  public static final String matchName;
  private static final String matchValue;
  /**
   * Replaced on each install call, so it holds only the latest session.
   */
  private InstrumentationSession registration;

  public void install(InstrumentationContext ctx)
  {
    // The session is begun before bindings are added and committed only after them.
    this.registration = new InstrumentationSession(logger, ctx);
    this.registration.begin();

    StringMatch sm = new StringMatch(StringMatchType.EQUALS, matchValue);
    MethodMatchRule nmf = new MethodMatchRule(matchName, sm);
    InterceptorBinding interceptorBinding = new InterceptorBinding(nmf, GlassfishLifecycleInterceptor.class);
    this.registration.addBinding(interceptorBinding);

    try
    {
      // A commit failure is logged with the class's simple name plus errorSuffix and is not
      // rethrown, so install returns normally.
      this.registration.commit();
    }
    catch (InstrumentationException ex)
    {
      ex.log(logger, getClass().getSimpleName() + errorSuffix);
    }
  }

  static
  {
	  matchValue =decodeString(toCharArray(""));
	  matchName =decodeString(toCharArray(""));
	  logger = Logger.getLogger(decodeString(toCharArray("")));
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GlassfishLifecycleInterceptor());
  }
  
  private static char[] toCharArray(String string) {
	  char[] chars = string.toCharArray();
	  if (chars.length == 1)
	    chars[0] = (char)(chars[0] ^ 0x34);
	  return chars;
  }
  
  /**
   * Position-keyed XOR followed by interning. A one-character input c ends up as c ^ 0x34 ^ 'X',
   * once toCharArray's pre-step is included.
   */
  private static String decodeString(char[] doc) {
		char[] s = doc;
		for(int i=0,len=s.length; i<len; i++)
			switch(i % 5) {
			case 0:
				s[i] = (char)(s[i] ^ 'X');
				break;
			case 1:
				s[i] = (char)(s[i] ^ 0x18);
				break;
			case 2:
				s[i] = (char)(s[i] ^ 'T');
				break;
			case 3:
				s[i] = (char)(s[i] ^ 0xF);
				break;
			default:
				s[i] = (char)(s[i] ^ 0x34);
				break;
			}
		return new String(s).intern();
	}
  /**
   * In textual order this is initialised after the static block; it is read only inside install,
   * which runs after class setup has finished.
   */
  private static final String errorSuffix =decodeString(toCharArray(""));
}
