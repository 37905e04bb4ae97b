/*
 * Decides whether a thrown exception should be ignored, using configured entries. configure splits
 * each entry into class names. A single name goes into a flat set matched against the thrown
 * class. Several names form a chain keyed by the first: the outer exception followed by its
 * successive causes. shouldIgnore checks the flat set first, then, if the throwable has a cause,
 * tries each chain stored for its class. configure replaces the chain map whole but only adds to
 * the flat set, so names from earlier calls stay ignored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.string.StringSplitter;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExceptionIgnoreMatcher {
    private static Logger logger;
    /**
     * Exact class names ignored whatever their cause. configure adds to this set and nothing in
     * this class removes from it.
     */
    private Set<String> ignoredExceptions = new HashSet<String>();
    /**
     * Keyed by the outer class name. Each row is one sequence of cause class names, starting with
     * the direct cause.
     */
    private Map<String, String[][]> causeChains = new HashMap<String, String[][]>();
    private static final String[] messages = {xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))};

    public ExceptionIgnoreMatcher() {
    }

    /**
     * Matching is exact string equality on names from ReflectionUtil.getClassName. For example,
     * with key A and row [B, C], an A caused by B caused by C returns true. If A's cause is D,
     * that row fails at its first element and the next row is tried. A real cause chain longer
     * than the row still matches, because only the row's length is walked.
     */
    public boolean shouldIgnore(Throwable throwable) {
        String throwableClassName = ReflectionUtil.getClassName(throwable.getClass());
        if (this.ignoredExceptions.contains(throwableClassName)) {
            if (logger.isTraceEnabled()) {
                logger.trace(throwableClassName + messages[11]);
            }
            return true;
        }
        if (throwable.getCause() != null && this.causeChains.containsKey(throwableClassName)) {
            if (logger.isTraceEnabled()) {
                logger.trace(messages[10] + throwableClassName);
            }
            String[][] chains = this.causeChains.get(throwableClassName);
            int chainCount = chains.length;
            int chainIndex = 0;
            // Each row restarts from the throwable's direct cause, so rows are tried
            // independently.
            do {
                if (chainIndex >= chainCount) break;
                String[] chain = chains[chainIndex];
                Throwable cause = throwable.getCause();
                // When the cause chain ends before the row does, the row stops without a match.
                for (int i = 0; i < chain.length && (cause != null || AgentFlags.controlFlag); ++i) {
                    String causeClassName = ReflectionUtil.getClassName(cause.getClass());
                    if (logger.isTraceEnabled()) {
                        logger.trace(messages[7] + causeClassName);
                    }
                    if (causeClassName.equals(chain[i])) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(messages[8] + chain[i]);
                        }
                        // A row matches only once its last element has matched.
                        if (i == chain.length - 1) {
                            if (logger.isTraceEnabled()) {
                                logger.trace(messages[9]);
                            }
                            return true;
                        }
                        cause = cause.getCause();
                        if (!AgentFlags.controlFlag) continue;
                    }
                    if (logger.isTraceEnabled()) {
                        logger.trace(messages[6] + chain[i]);
                    }
                    // The first mismatching element ends this row and moves on to the next one.
                    break;
                }
                ++chainIndex;
            } while (!AgentFlags.controlFlag);
        }
        return false;
    }

    /** Some configured entry names a chain of causes. */
    public boolean hasCauseChains() {
        return !this.causeChains.isEmpty();
    }

    /**
     * Entries pass through prepareEntries first. An entry that contains the separator is split and
     * trimmed, and anything else goes straight into the flat set.
     */
    public void configure(String[] configEntries) {
        HashMap<String, List<String[]>> configMap = new HashMap<String, List<String[]>>();
        for (String entry : this.prepareEntries(configEntries)) {
            if (entry.contains("")) {
                if (logger.isTraceEnabled()) {
                    logger.trace(messages[0] + entry + "");
                }
                String[] parts = this.splitAndTrim(entry);
                String first = parts[0];
                ruleBlock: {
                    // One name left after trimming is treated as a plain ignored class, not as a
                    // chain.
                    if (parts.length == 1) {
                        this.ignoredExceptions.add(first);
                        if (!AgentFlags.controlFlag) break ruleBlock;
                    }
                    // Several entries sharing a first name add rows to the same list.
                    List<String[]> causes = configMap.get(first);
                    if (causes == null) {
                        causes = new ArrayList<String[]>(2);
                        configMap.put(first, causes);
                    }
                    // The row drops the first name because that name is already the map key.
                    String[] exceptionChain = new String[parts.length - 1];
                    for (int i = 1; i < parts.length; ++i) {
                        exceptionChain[i - 1] = parts[i];
                        if (!AgentFlags.controlFlag) continue;
                        break;
                    }
                    causes.add(exceptionChain);
                }
                if (AgentFlags.controlFlag) {
                    this.ignoredExceptions.add(entry);
                }
            } else {
                this.ignoredExceptions.add(entry);
            }
            if (!AgentFlags.controlFlag) continue;
            break;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(messages[1]);
        }
        this.logRules(configMap);
        // Lists are converted to arrays once and the whole map is swapped in, so shouldIgnore
        // reads either the old map or the new one.
        HashMap<String, String[][]> finalCauseMap = new HashMap<String, String[][]>();
        for (String key : configMap.keySet()) {
            List<String[]> values = configMap.get(key);
            String[][] valArr = CollectionUtils2.toArray(values, new String[0][0]);
            finalCauseMap.put(key, valArr);
            if (!AgentFlags.controlFlag) continue;
            break;
        }
        this.causeChains = finalCauseMap;
    }

    /**
     * Empty pieces are dropped after trimming, so doubled separators or stray whitespace never
     * produce a blank class name.
     */
    private String[] splitAndTrim(String object) {
        String[] s = StringSplitter.split(object, "");
        ArrayList<String> res = new ArrayList<String>(s.length);
        for (String i : s) {
            i = i.trim();
            if (!i.equals("")) {
                res.add(i);
            }
            if (!AgentFlags.controlFlag) continue;
            break;
        }
        return CollectionUtils2.toArray(res, new String[res.size()]);
    }

    /**
     * Runs only when debug is on and writes one message per key, listing its rows.
     */
    private void logRules(Map<String, List<String[]>> rules) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        for (String causeList : rules.keySet()) {
            StringBuilder buf = new StringBuilder(causeList);
            buf.append("\n");
            for (String[] chain : rules.get(causeList)) {
                buf.append(messages[5]);
                for (String item : chain) {
                    buf.append(item).append(messages[4]);
                    if (!AgentFlags.controlFlag) continue;
                    break;
                }
                if (!AgentFlags.controlFlag) continue;
                break;
            }
            logger.debug(buf.toString());
            if (!AgentFlags.controlFlag) continue;
            break;
        }
    }

    /**
     * Copies the entries into a new list, so the caller's array is not changed. The list then
     * passes through normalize and IgnoreEntryOrdering.apply, with trace output before and after
     * each step.
     */
    private List<String> prepareEntries(String[] configEntries) {
        for (String i : configEntries) {
            if (logger.isTraceEnabled()) {
                logger.trace(i);
            }
            if (!AgentFlags.controlFlag) continue;
            break;
        }
        ArrayList<String> preparedValues = new ArrayList<String>(configEntries.length);
        for (String configEntry : configEntries) {
            preparedValues.add(configEntry);
            if (!AgentFlags.controlFlag) continue;
            break;
        }
        CollectionUtils2.normalize(preparedValues);
        if (logger.isTraceEnabled()) {
            logger.trace(messages[2]);
        }
        for (String i : preparedValues) {
            if (logger.isTraceEnabled()) {
                logger.trace(i);
            }
            if (!AgentFlags.controlFlag) continue;
            break;
        }
        IgnoreEntryOrdering.apply(preparedValues);
        if (logger.isTraceEnabled()) {
            logger.trace(messages[3]);
        }
        for (String i : preparedValues) {
            if (logger.isTraceEnabled()) {
                logger.trace(i);
            }
            if (!AgentFlags.controlFlag) continue;
            break;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("");
        }
        return preparedValues;
    }

    /**
     * Same shape as the helper in ErrorMonitorService, but with a different single-character XOR
     * value.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x13;
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a five-byte rolling XOR key.
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }
}
