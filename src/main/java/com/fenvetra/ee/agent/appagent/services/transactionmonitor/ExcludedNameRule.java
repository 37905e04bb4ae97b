/*
 * Matches methods by name like its base rule, but always rejects two fixed method names first.
 * Every instance is equal to every other and has the same hash, so a hash-based set keeps at most
 * one such rule whatever its name or owner.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodNameRule;

class ExcludedNameRule
  extends MethodNameRule
{
  final TransactionRuleSetup owner;
  private static final String[] excludedNames;

  static
  {
    excludedNames = new String[] { decrypt("".toCharArray()),
    decrypt("".toCharArray()) };
  }

  public ExcludedNameRule(TransactionRuleSetup ruleSetup,
      String name) {
    super(name);
    this.owner = ruleSetup;
  }
 
  @Override
  public boolean matchesMethod(String name, String descriptor, int access) {
 
    // excluded names never match
    if ((name.equals(excludedNames[0])) || (name.equals(excludedNames[1])))
    {
      return false;
    }

    return super.matchesMethod(name, descriptor, access);
  }

  @Override
  public int hashCode() {
    // The hash comes from the class alone, matching equals, which ignores name and owner.
    return ExcludedNameRule.class.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ExcludedNameRule;
  }

  // Decodes an obfuscated string literal with a repeating five-character XOR key
  private static String decrypt(char[] chars) {
    for (int i = 0; i < chars.length; i++)
      chars[i] = ((char) (chars[i] ^ "93T\025\006"
        .charAt(i % 5)));
    return new String(chars).intern();
  }
}
