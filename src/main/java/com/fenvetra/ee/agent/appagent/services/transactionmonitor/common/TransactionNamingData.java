/*
 * Holds how one transaction is named, plus the header and exit-call data it carries. Getters for
 * pattern, prefix, suffix, delimiter and path turn null into an empty string. Name, header, match
 * points and the exit-call fields come back exactly as stored, possibly null. enable and
 * markFlagged only ever set their flags to true; nothing here clears them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.apache.log4j.Logger;

import java.util.List;

public class TransactionNamingData
{
  private static final String[] strings;
  private static final Logger logger;
  private String name;
  private String pattern;
  private String prefix;
  private String suffix;
  private String delimiter;
  private boolean enabled;
  /**
   * Set only together with pattern, through setMatchPointsAndPattern, and stored as given without
   * a copy.
   */
  private List<String> matchPoints;
  private String path;
  private String header;
  private boolean flagged;
  private List<String> exitCalls;
  private String exitCallNames;
  private String exitMethodNames;
  private String exitPointLabels;
  private String exitPointTypes;
  private String exitPointMatching;

  static
  {
    strings = new String[] { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };

    logger = Logger.getLogger(decode(toChars("")));
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    // The debug line uses toString(), so it shows the state after the new name is stored.
    this.name = name;

    if (logger.isDebugEnabled())
      logger.debug(strings[2] + toString() + strings[0] + (name != null ? name : strings[1]));
  }

  /**
   * Lets callers concatenate the text fields without null checks; an unset field reads as "".
   */
  private String orEmpty(String field)
  {
    return field != null ? field : "";
  }

  public String getPattern() {
    return orEmpty(this.pattern);
  }

  /**
   * Keeps the match points and their pattern in step, since neither has a setter of its own.
   */
  public void setMatchPointsAndPattern(List<String> mpoints, String pattern) {
    this.matchPoints = mpoints;
    this.pattern = pattern;
  }

  public String getPrefix() {
    return orEmpty(this.prefix);
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getDelimiter() {
    return orEmpty(this.delimiter);
  }

  public void setDelimiter(String delimiter) {
    this.delimiter = delimiter;
  }

  public String getSuffix() {
    return orEmpty(this.suffix);
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public void enable() {
    this.enabled = true;
  }

  public List<String> getMatchPoints() {
    return this.matchPoints;
  }

  @Override
  public String toString() {
    // Prints raw field values, so unset fields show as null rather than "". Header, flagged and
    // the exit-call fields are left out.
    return strings[10] + this.name + '\'' + strings[9] + this.pattern + '\'' + strings[6] + this.prefix + '\'' + strings[7] + this.suffix + '\'' + strings[4] + this.delimiter + '\'' + strings[3] + this.enabled + strings[8] + this.matchPoints + 
      strings[5] + this.path + '\'' + 
      '}';
  }

  public String getPath()
  {
    return orEmpty(this.path);
  }

  public void setPath(String path)
  {
    this.path = path;
  }

  // Applies the extra mask used for strings shorter than two characters.
  /** The correlation header this transaction sends downstream, without the fields of each exit call. */
  public String getHeader() {
    return header;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  /** Whether the header already carries the transaction's flag. */
  public boolean isFlagged() {
    return flagged;
  }

  public void markFlagged() {
    flagged = true;
  }

  /** The exit calls of the path so far, and the same joined as they go in the header. */
  public void setExitCalls(List<String> exitCalls, String exitCallNames) {
    // Both values are stored as given, and the caller keeps the list joined in exitCallNames
    // consistent with exitCalls.
    this.exitCalls = exitCalls;
    this.exitCallNames = exitCallNames;
  }

  public List<String> getExitCalls() {
    return exitCalls;
  }

  public String getExitCallNames() {
    return exitCallNames;
  }

  public String getExitMethodNames() {
    return exitMethodNames;
  }

  public void setExitMethodNames(String exitMethodNames) {
    this.exitMethodNames = exitMethodNames;
  }

  public String getExitPointLabels() {
    return exitPointLabels;
  }

  public void setExitPointLabels(String exitPointLabels) {
    this.exitPointLabels = exitPointLabels;
  }

  public String getExitPointTypes() {
    return exitPointTypes;
  }

  public void setExitPointTypes(String exitPointTypes) {
    this.exitPointTypes = exitPointTypes;
  }

  public String getExitPointMatching() {
    return exitPointMatching;
  }

  public void setExitPointMatching(String exitPointMatching) {
    this.exitPointMatching = exitPointMatching;
  }

  private static char[] toChars(String s)
  {
    char[] chars = s.toCharArray();
    // A one-character string gets this mask before decode XORs position 0 with 70, so its net mask
    // is 7 ^ 70 = 65.
    if (chars.length == 1) {
      chars[0] ^= 7;
    }
    return chars;
  }

  // Reverses the XOR masking applied to the string constants.
  private static String decode(char[] chars)
  {
    int cl = chars.length;
    for (int c = 0;
      cl > c;
      c++)
    {
      int key;
      // The key cycles by position modulo 5, so positions 0, 5, 10 and so on use 70.
      switch (c % 5) {
        case 0:
          key = 70;
          break;
        case 1:
          key = 122;
          break;
        case 2:
          key = 56;
          break;
        case 3:
          key = 41;
          break;
        default:
          key = 7;
          break;
      }
      chars[c] = (char)(chars[c] ^ key);
    }
    // Each decoded constant is interned, so equal texts share one instance.
    return new String(chars).intern();
  }
}
