/*
 * Holds a key and a value. Equality and hashing use only the key, and toString joins both around a
 * separator built once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

class KeyValuePair {
  private String key;
  private String value;
  private static final String SEPARATOR;

  static {
    char[] cs = "".toCharArray();
    for (int i = 0, len = cs.length; i < len; cs[i] = (char) (cs[i] ^ hash(i++))) ;
    SEPARATOR = new String(cs).intern();
  }

  KeyValuePair(String keyMessage, String valueMessage) {
    this.key = keyMessage;
    this.value = valueMessage;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public String toString() {
    return key + SEPARATOR + value;
  }

  /**
   * Two pairs with the same key and different values are equal. A null key in this pair throws
   * NullPointerException here and in hashCode.
   */
  public boolean equals(Object obj) {
    if (obj instanceof KeyValuePair) {
      KeyValuePair kv = (KeyValuePair) obj;
      return this.key.equals(kv.getKey());
    }
    return false;
  }

  public int hashCode() {
    return key.hashCode();
  }

  private static int hash(int i) {
    switch (i % 5) {
      case 0:
        return 81;
      case 1:
        return 100;
      case 2:
        return 6;
      case 3:
        return 90;
      default:
        return 15;
    }
  }
}
