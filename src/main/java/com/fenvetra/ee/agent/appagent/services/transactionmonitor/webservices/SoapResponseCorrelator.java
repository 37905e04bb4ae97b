/*
 * Gives BaseExitCallResolver the default name for the response-side exit call. Everything else is
 * inherited, and tag is fixed once at class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class SoapResponseCorrelator extends BaseExitCallResolver
{
  private static final String tag;

  @Override
  protected String getDefaultName()
  {
    return tag;
  }

  public SoapResponseCorrelator(MethodExecutionEnvironment env, CallContext context) {
    super(env, context);
  }

  // Decodes the obfuscated name constant with a repeating five-character XOR key.
  static {
    // The key characters differ from the request-side class, and the result is interned before
    // being assigned to tag.
    char[] chars = "".toCharArray(); int i = chars.length;

    for (int j = 0; j < i; ++j)
    {
      int index = j; char[] target = chars; target[index] = ((char)(target[index] ^ (j % 5 == 0 ? '\f' : (j % 5 == 1) ? '\017' : (j % 5 == 2) ? '"' : (j % 5 == 3) ? ')' : '\013')));
    }tag = new String(chars).intern();
  }
}
