/*
 * Pairs a destination name with a StringMatch rule that decides whether a given destination name
 * passes the filter. Equality and hashing use only the name, so two filters with the same name but
 * different match rules count as equal in hash-based collections.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class DestinationFilter {
  private String name;
  /**
   * Default rule, so a filter whose match type was never set accepts whatever matches ALWAYS_MATCH
   * accepts, until setMatchType replaces it.
   */
  private StringMatch matchType = StringMatch.ALWAYS_MATCH;

  public DestinationFilter(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setMatchType(StringMatch matchType) {
    this.matchType = matchType;
  }

  /**
   * Delegates entirely to the current match rule; the filter's own name takes no part in the test.
   */
  public boolean matches(String destinationName) {
    return this.matchType.matchString(destinationName);
  }

  @Override
  public String toString() {
    int guard = AgentFlags.auxGuard;
    final StringBuilder sb = new StringBuilder();
    // Output is three decoded constants placed around the name and the match type, with a single
    // quote after the name and a closing brace at the end.
    sb.append(strings[1]);
    sb.append(strings[2]).append(name).append('\'');
    sb.append(strings[0]).append(matchType);
    sb.append('}');
    String result = sb.toString();
    if (guard != 0) {
      AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
     if (this == o) return true;
     if (o == null || getClass() != o.getClass()) return false;

     DestinationFilter that = (DestinationFilter) o;

     // Only name is compared, which keeps equals consistent with hashCode; a filter built with a
     // null name throws NullPointerException here and in hashCode.
     if (!name.equals(that.name)) return false;

     return true;
  }

  @Override
  public int hashCode() {
     return name.hashCode();
  }
  private static final String[] strings;
  static {
    String[] values = new String[3];
    values[0] = decode("");
    values[1] = decode("");
    values[2] = decode("");
    strings = values;
  }

  // Removes the XOR mask from an obfuscated string constant.
  private static String decode(String s) {
    // Each character is XORed with one of five keys chosen by its index modulo 5, e.g. index 7
    // uses the key for case 2; the result is interned.
    char[] cs = s.toCharArray();
    for (int i = 0; i < cs.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 2;
          break;
        case 1:
          key = 100;
          break;
        case 2:
          key = 3;
          break;
        case 3:
          key = 113;
          break;
        default:
          key = 98;
          break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs).intern();
  }
}
