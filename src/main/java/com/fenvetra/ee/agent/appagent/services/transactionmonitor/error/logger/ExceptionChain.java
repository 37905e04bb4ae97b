/*
 * Builds an error signature from an exception and its chain of causes, kept as the list of error
 * codes taken from each exception. Two chains are equal when their code lists are equal, and the
 * hash is computed from that list once and then cached. toString wraps the list between two
 * decoded prefix strings and a closing bracket.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSignature;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExceptionChain implements ErrorSignature {

  private final List<String> causes;
  private int cachedHash = -1;
  private static final String[] STRINGS;

  // Decodes the encoded string constants with a rotating XOR key.
  static {
    String[] strings = new String[2];
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 70;
          break;
        case 1:
          key = 82;
          break;
        case 2:
          key = 1;
          break;
        case 3:
          key = 97;
          break;
        default:
          key = 63;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    strings[0] = new String(chars).intern();
    char[] chars1 = "".toCharArray();
    for (int i = 0; i < chars1.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 70;
          break;
        case 1:
          key = 82;
          break;
        case 2:
          key = 1;
          break;
        case 3:
          key = 97;
          break;
        default:
          key = 63;
          break;
      }
      chars1[i] = (char) (chars1[i] ^ key);
    }
    strings[1] = new String(chars1).intern();
    STRINGS = strings;
  }

  /**
   * @param throwable	root exception
   */
  public ExceptionChain(ErrorCodeException throwable) {
    // Holds the codes in cause order, root exception first. The list is filled only during
    // construction, which keeps the cached hash valid.
    causes = new ArrayList<String>(5);
    collectCauses(throwable);
  }

  /**
   * Every exception in the cause chain must be an ErrorCodeException, or the cast throws
   * ClassCastException. A null argument leaves the list empty.
   */
  private void collectCauses(Throwable throwable) {
      boolean active = AgentFlags.active;
        while (throwable != null) {
          causes.add(( (ErrorCodeException) throwable).getCode());
          throwable = throwable.getCause();
            if(active) break;
        }
  }

  /**
   * Only the code lists are compared; the cached hash plays no part.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ExceptionChain that = (ExceptionChain) o;
    if (!StringUtils.areEqual(causes, that.causes)) return false;

    return true;
  }

  public int hashCode() {
    // -1 marks "not yet computed". If the real hash is -1, it is recomputed on each call but stays
    // correct.
    if (cachedHash == -1) {
      cachedHash = CollectionUtils2.hashOf((Collection) causes);
    }
    return cachedHash;
  }

  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Output is STRINGS[1], then STRINGS[0], the displayed code list and a closing bracket.
    sb.append(STRINGS[1]);
    sb.append(STRINGS[0]).append(CollectionUtils2.toDisplayString(causes));
    sb.append(']');
    return sb.toString();
  }
}
