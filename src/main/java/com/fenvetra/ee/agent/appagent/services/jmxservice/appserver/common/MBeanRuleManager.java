/*
 * Holds JMX metric rules by rule id in two maps, one for active rules and one for exclusion rules,
 * and matches MBean object names against them. registerRules sorts incoming rules: an exclusion
 * rule is stored and any active rule with the same id is dropped, and any other rule replaces the
 * active entry. Replacing builds an ObjectName from the rule's pattern, and one domain value sends
 * the pattern through buildPattern first. getEnabledRulesByDomain and isExcluded filter the active
 * rules against enabled exclusions, comparing domains and key properties with a glob match that
 * supports '*' and '?'. One ReentrantLock, reachable through lock, tryAcquire and release, is held
 * by removeRule, refresh and disableDomainRules, and outside callers can hold it across several
 * calls.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class MBeanRuleManager {

    private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
    private NodeRegistry registry;
    /**
     * Replaced as a whole by setServerMap, and volatile so other threads see the new map. With the
     * one-argument constructor it starts as an empty map, so hasDefaultServers returns false until
     * a map is set.
     */
    private volatile Map<String,Set<MBeanServer>> serverMap = new HashMap<String,Set<MBeanServer>>(1);
    /**
     * Maps rule id to its context. registerRules removes an id from excludedRules once it is
     * stored here, and removes it from here when it is stored as an exclusion, so after
     * registerRules an id sits in at most one of the two maps.
     */
    private ConcurrentMap<Long,BeanContext> activeRules = new ConcurrentHashMap<Long,BeanContext>(6);
    private ConcurrentMap<Long,BeanContext> excludedRules = new ConcurrentHashMap<Long,BeanContext>(1);
    /**
     * Reentrant, so removeRule can take it again while a caller that already called lock() still
     * holds it.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Static and shared by every instance. It is replaced as a whole list rather than changed in
     * place, and its empty default makes matchesFilter return false.
     */
    public static volatile List<RuleFilter> filters = Collections.emptyList();
    /**
     * Built once when the class loads. The indices are used as log message parts, exception texts
     * and fixed keys in the methods below.
     */
    private static final String[] encodedStrings = new String[]{
/*  0 */decodeString(toXorChars("")),
/*  1 */decodeString(toXorChars("")),
/*  2 */decodeString(toXorChars("")),
/*  3 */decodeString(toXorChars("")),
/*  4 */decodeString(toXorChars("")),
/*  5 */decodeString(toXorChars("")),
/*  6 */decodeString(toXorChars("")),
/*  7 */decodeString(toXorChars("")),
/*  8 */decodeString(toXorChars("")),
/*  9 */decodeString(toXorChars("")),
/* 10 */decodeString(toXorChars("")),
/* 11 */decodeString(toXorChars("")),
/* 12 */decodeString(toXorChars("")),
/* 13 */decodeString(toXorChars("")),
/* 14 */decodeString(toXorChars("")),
/* 15 */decodeString(toXorChars("")),
/* 16 */decodeString(toXorChars("")),
/* 17 */decodeString(toXorChars("")),
/* 18 */decodeString(toXorChars("")),
/* 19 */decodeString(toXorChars("")),
/* 20 */decodeString(toXorChars("")),
/* 21 */decodeString(toXorChars("")),
/* 22 */decodeString(toXorChars("")),
/* 23 */decodeString(toXorChars("")),
/* 24 */decodeString(toXorChars("")),
/* 25 */decodeString(toXorChars("")),
/* 26 */decodeString(toXorChars("")),
/* 27 */decodeString(toXorChars("")),
    };

    public MBeanRuleManager(Map<String, Set<MBeanServer>> serverMap, NodeRegistry registry) {
        this.serverMap = serverMap;
        this.registry = registry;
    }

    public MBeanRuleManager(NodeRegistry registry) {
        this.registry = registry;
    }

    public void setServerMap(Map<String, Set<MBeanServer>> serverMap) {
        this.serverMap = serverMap;
    }

    /**
     * Returns the live map, not a copy, so callers see later additions and removals.
     */
    public ConcurrentMap getActiveRules() {
        return activeRules;
    }

    public Map<String, Set<MBeanServer>> getServerMap() {
        return serverMap;
    }

    /**
     * Entry 4 is also the domain value that makes addRule rewrite a pattern through buildPattern.
     */
    public boolean hasDefaultServers() {
        return serverMap.containsKey(encodedStrings[3]) || serverMap.containsKey(encodedStrings[4]);
    }

    /**
     * A single filter must satisfy both tests: its matcher accepts the name and its own server map
     * contains filterKey. Matching one filter's name and another filter's server does not count.
     */
    public static boolean matchesFilter(ObjectName nameIn, String filterKey) {
        for (RuleFilter filter : filters) {
            if (filter.getMatcher().apply(nameIn) && filter.getServers().containsKey(filterKey)) {
                return true;
            }
        }
        return false;
    }

    public void lock() {
        lock.lock();
    }

    /**
     * Returns false at once, without waiting, if another thread holds the lock. Call release only
     * after this returned true.
     */
    public boolean tryAcquire() {
        return lock.tryLock();
    }

    public void release() {
        lock.unlock();
    }

    public void registerRules(JMXMetricRule[] rules) {
        // A null or empty array changes nothing.
        if (null == rules || rules.length <= 0) {
            return;
        }
        for (JMXMetricRule rule : rules) {
            // Each rule has its own try block, so a malformed pattern in one rule is logged and
            // the rest are still registered.
            try {
                if (log.isTraceEnabled()) {
                    log.trace(encodedStrings[27] + rule + encodedStrings[25]);
                }
                if (rule.isExclude()) {
                    // The exclusion's name is built directly from the raw pattern, without
                    // normalizePattern or buildPattern. A MalformedObjectNameException goes to the
                    // catch, and then neither map changes for this rule.
                    BeanContext excludedRule = new BeanContext(rule, new ObjectName(rule.getMbeanQuery().getMbeanPattern()));
                    excludedRules.put(rule.getId(), excludedRule);
                    log.info(encodedStrings[23] + rule + "");
                    // Drops any active rule with the same id, together with its metric definitions
                    // in the registry.
                    removeRule(rule.getId());
                    continue;
                }
                BeanContext activeRule = activeRules.get(rule.getId());
                if (null == activeRule) {
                    addRule(rule);
                } else {
                    // The old context is removed first so that its definitions leave the registry
                    // before activeRules.put stores the new context under the same id.
                    removeRule(rule.getId());
                    addRule(rule);
                }
                // Runs only after addRule succeeded. If addRule throws, an older exclusion with
                // this id stays in place.
                excludedRules.remove(rule.getId());
            } catch (Exception e) {
                log.error(encodedStrings[26] + rule + encodedStrings[24], e);
            }
        }
    }

    /**
     * Groups the enabled, active and not excluded rules by a key property value of their object name.
     */
    public Map<String, List<BeanContext>> getEnabledRulesByDomain() {
        // Rules whose object name lacks the grouping property are collected under a null key,
        // which HashMap allows.
        Map<String, List<BeanContext>> enabledRules = new HashMap<String, List<BeanContext>>();
        for (BeanContext rule : activeRules.values()) {
            // A rule is grouped only when three things hold: the controller enabled it,
            // disableDomainRules has not deactivated it, and no enabled exclusion matches its
            // name.
            if (rule.getMetricRule().isEnabled() && rule.isActive() && !isExcluded(rule.getObjectName())) {
                String domain = rule.getObjectName().getKeyPropertyList().get(encodedStrings[21]);
                List<BeanContext> rules = enabledRules.get(domain);
                if (null == rules) {
                    rules = new ArrayList<BeanContext>();
                    enabledRules.put(domain, rules);
                }
                rules.add(rule);
            }
        }
        return enabledRules;
    }

    /**
     * For each id, an exclusion is dropped and logged. Any other id is passed to removeRule, which
     * does nothing if the id is not active either.
     */
    public void removeExcludedRules(Set<Long> ruleIds) {
        for (Long ruleId : ruleIds) {
            BeanContext removed = excludedRules.remove(ruleId);
            if (removed == null) {
                removeRule(ruleId);
            } else {
                log.info(encodedStrings[19] + removed.getMetricRule() + "");
            }
        }
    }

    /**
     * Takes the lock itself, so rule removal never overlaps refresh or disableDomainRules. Because
     * the lock is reentrant, this is also safe to call while the caller already holds it.
     */
    private void removeRule(long ruleId) {
        try {
            lock();
            BeanContext rule = activeRules.remove(ruleId);
            if (rule != null) {
                log.info(encodedStrings[2] + rule.getMetricRule() + "");
                for (JmxMetricDefinition definition : rule.getAttributes()) {
                    registry.removeDefinition(definition);
                }
            }
        } finally {
            release();
        }
    }

    /**
     * Disabled exclusion rules are skipped, so they exclude nothing until they are enabled again.
     */
    public boolean isExcluded(ObjectName objectName) {
        for (BeanContext excluded : excludedRules.values()) {
            if (excluded.getMetricRule().isEnabled() && propertiesMatch(objectName, excluded.getObjectName())) {
                return true;
            }
        }
        return false;
    }

    /** Has the metrics of every active rule read again at the next poll. */
    public void refresh() {
        try {
            lock();
            // Only clears each definition's cached flag. The rules stay active and in the map.
            for (BeanContext rule : activeRules.values()) {
                for (JmxMetricDefinition definition : rule.getAttributes()) {
                    definition.setCached(false);
                }
            }
        } finally {
            release();
        }
    }

    /**
     * Deactivates every active rule whose domain equals entry 22, ignoring case, and clears its
     * definitions' cached flags. getEnabledRulesByDomain then leaves these rules out, but they
     * stay in activeRules.
     */
    public void disableDomainRules() {
        try {
            lock();
            for (BeanContext rule : activeRules.values()) {
                if (encodedStrings[22].equalsIgnoreCase(rule.getDomain())) {
                    rule.setActive(false);
                    List<JmxMetricDefinition> metricDefinitions = rule.getAttributes();
                    if (null != metricDefinitions) {
                        for (JmxMetricDefinition definition : metricDefinitions) {
                            definition.setCached(false);
                        }
                    }
                }
            }
        } finally {
            release();
        }
    }

    /**
     * normalizePattern also acts as a validation pass: a pattern it rejects throws before any map
     * changes. Only when its result equals entry 4 is the pattern rewritten by buildPattern.
     */
    private void addRule(JMXMetricRule rule) throws MalformedObjectNameException {
        String pattern = rule.getMbeanQuery().getMbeanPattern();
        String onlyDomain = normalizePattern(pattern);

        ObjectName name;
        if(encodedStrings[4].equals(onlyDomain)) {
            pattern = buildPattern(pattern);
            name = new ObjectName(pattern);
        } else {
            name = new ObjectName(pattern);
        }

        BeanContext mbeanRule = new BeanContext(rule,name);

        // put replaces any context already stored under this id.
        activeRules.put(rule.getId(), mbeanRule);

        log.info(encodedStrings[20] + rule + "");
    }

    /**
     * Returns the characters before the first ':' unchanged, wildcards included, or the whole
     * pattern if there is no colon, so the result is always a prefix of the input. For example,
     * "a*:type=x" yields "a*". A newline before the colon throws.
     */
    private String normalizePattern(String pattern) throws MalformedObjectNameException {
        StringBuilder result = new StringBuilder();
        char[] arr = pattern.toCharArray();
        int pos, len = arr.length;
        for (int i = 0; i < len; ) {
            char ch = arr[i];
            switch (ch) {
                case '\n':
                    throw new MalformedObjectNameException(encodedStrings[1]);
                case '*':
                case '?':
                    i++;
                    break;
                case ':':
                    return result.toString();
                case '=':
                    i++;
                    pos = i;
                    // A '=' met before any colon needs a ':' somewhere after it. "d=x" throws once
                    // the scan reaches the end, while a '=' as the very last character ends the
                    // loop without throwing.
                    while (pos < len && arr[pos++] != ':') {
                        if (pos == len) {
                            throw new MalformedObjectNameException(encodedStrings[0]);
                        }
                    }
                    break;
                default:
                    i++;
                    break;
            }
            result.append(ch);
        }
        return result.toString();
    }


    /**
     * Strips one pair of surrounding double quotes and leaves escapes inside untouched. "\"a\""
     * becomes "a", while "\"" and "a\"" come back unchanged.
     */
    public static String unquote(String s) {
        int len = s.length();
        if (len < 2 || s.charAt(0) != '"' || s.charAt(len - 1) != '"') {
            return s;
        } else {
            return s.substring(1, len - 1);
        }
    }

    // Rebuilds the pattern, checking its key properties and wrapping unquoted values in quotes
    private String buildPattern(String pattern) throws MalformedObjectNameException {
        // The first phase copies the domain up to and including the first ':', with the same '='
        // and newline checks as normalizePattern. If nothing follows the colon, or there is no
        // colon, the i == len test throws, so "d:" and "d" are both rejected.
        int len;

        StringBuilder result = new StringBuilder();
        char[] arr = (pattern).toCharArray();
        int i = 0;
        len = arr.length;
        while (i < len) {
            char ch = arr[i];
            switch (ch) {
                case '\n':
                    throw new MalformedObjectNameException(encodedStrings[1]);
                case '*':
                case '?':
                    i++;
                    result.append(ch);
                    continue;
                case ':':
                    i++;
                    result.append(ch);
                    break;
                case '=': {
                    i++;
                    int pos = i;
                    while (pos < len && arr[pos++] != ':') {
                        if (pos == len) {
                            throw new MalformedObjectNameException(encodedStrings[0]);
                        }
                    }
                    result.append(ch);
                    continue;
                }
                default:
                    i++;
                    result.append(ch);
                    continue;
            }
            break;
        }
        if (i == len)
            throw new MalformedObjectNameException(encodedStrings[14]);

        // The key-property phase. A bare '*' may appear only once, and only at the end or just
        // before a comma.
        boolean seen_asterisk = false;
        while (i < len) {
            char ch = arr[i];
            if (ch == '*') {
                if (seen_asterisk)
                    throw new MalformedObjectNameException(encodedStrings[18]);
                seen_asterisk = true;
                i++;
                if (i < len && arr[i] != ',')
                    throw new MalformedObjectNameException(encodedStrings[11]);
                if (i == len) {
                    result.append(ch);
                    break;
                }
                i++;
                result.append(ch);
                continue;
            }

            // a key must not be empty
            int equals_pos = i;
            // A key must not be empty. Its characters are then copied up to '='. Any of * ? , : or
            // a newline inside the key throws, and reaching the end without a '=' throws.
            if (arr[equals_pos] == '=') {
                throw new MalformedObjectNameException(encodedStrings[7]);
            }
            while (i < len) {
                ch = arr[i++];
                if (ch == '=')
                    break;
                switch (ch) {
                    case '*':
                    case '?':
                    case ',':
                    case ':':
                    case '\n':
                        String illstr = (ch == '\n') ? encodedStrings[5] : "" + ch;
                        throw new MalformedObjectNameException(encodedStrings[8] + illstr + encodedStrings[17]);
                }
                result.append(ch);
            }

            if (arr[i - 1] == '=') {
                result.append("");
            }
            if (arr[i - 1] != '=')
                throw new MalformedObjectNameException(encodedStrings[12]);
            int pos = i;
            int equals_len = pos - equals_pos - 1;

            boolean quoted_value = false;
            boolean saw_pattern = false;
            // For a quoted value, only \n, \\, \*, \? and \" escapes are accepted, an unescaped
            // newline throws, and a value with no closing quote throws. Escaped or bare '*' and
            // '?' set saw_pattern.
            if (pos < len && arr[pos] == '"') {
                quoted_value = true;
                while (++pos < len) {
                    ch = arr[pos];
                    if (ch == '"') {
                        break;
                    }
                    if (ch == '\\') {
                        if (++pos == len)
                            throw new MalformedObjectNameException(encodedStrings[16]);
                        ch = arr[pos];
                        switch (ch) {
                            case 'n':
                                break;
                            case '\\':
                            case '*':
                            case '?':
                            case '"':
                                saw_pattern = true;
                                break;
                            default:
                                throw new MalformedObjectNameException(encodedStrings[10] + ch + encodedStrings[9]);
                        }
                    } else if (ch == '\n')
                        throw new MalformedObjectNameException(encodedStrings[13]);
                    switch (ch) {
                        case '*':
                        case '?':
                            saw_pattern = true;
                            break;
                    }
                    result.append(ch);
                }

                if (pos == len)
                    throw new MalformedObjectNameException(encodedStrings[16]);
                pos++;
                int value_len = pos - i;
            } else {
                // An unquoted value runs to the next comma or the end. It is written between added
                // double quotes, followed by the comma if one was found.
                result.append('"');
                while (pos < len && (ch = arr[pos]) != ',') {
                    switch (ch) {
                        case '*':
                        case '?':
                            saw_pattern = true;
                            pos++;
                            break;
                        default:
                            pos++;
                            break;
                    }
                    result.append(ch);
                }

                if (pos <= len) {
                    result.append('"');
                }
                if (pos < len && arr[pos] == ',') {
                    result.append(arr[pos]);
                }

                int value_len = pos - i;
            }

            // pos == len - 1 means one character is left over. For an unquoted value this is a
            // trailing comma: "d:k=v," stops at the comma at index 5 of length 6 and throws. For a
            // quoted value it is a single character after the closing quote. Otherwise pos++ steps
            // past the separator and the next property starts there.
            if (pos == len - 1) {
                if (quoted_value)
                    throw new MalformedObjectNameException(encodedStrings[15] + arr[pos] + "");
                throw new MalformedObjectNameException(encodedStrings[6]);
            }
            pos++;
            i = pos;
        }

        return result.toString();
    }



    /**
     * Recursive glob match from the given indices, where '?' matches exactly one character, '*'
     * matches any run including an empty one, and every other character must match exactly. For
     * example, "a*c" against "abbc" matches 'a', then retries the rest of the pattern from string
     * index 1 and 2, which fail, and from 3, where 'c' ends both arrays, so it returns true.
     */
    private boolean wildcardMatch(char[] str, char[] pat, int str_idx, int pat_idx) {
        int str_len = str.length;
        int pat_len = pat.length;
        char pc;
        while (pat_idx < pat_len) {
            pc = pat[pat_idx++];
            switch (pc) {
                case '?':
                    //Fail if we're at the end of the string
                    if (++str_idx > str_len) {
                        return false;
                    }
                    break;
                case '*':
                    // A trailing '*' accepts whatever is left of the string without scanning it.
                    if (pat_idx >= pat_len) {
                        return true;
                    }
                    do {
                        if (wildcardMatch(str, pat, str_idx, pat_idx)) {
                            return true;
                        }
                    } while (++str_idx < str_len);
                    return false;
                default:
                    if (str_idx >= str_len || pc != str[str_idx++]) {
                        return false;
                    }
                    break;
            }
        }
        return (str_idx == str_len);
    }

    /**
     * If either name has a wildcard domain, the pattern's domain is glob-matched against the
     * MBean's domain text. Otherwise the two domains must be equal exactly.
     */
    private boolean domainMatches(ObjectName mbeanName, ObjectName pattern) {
        String sourceDomain = mbeanName.getDomain();
        String patternDomain = pattern.getDomain();
        boolean sourcePatternDomain = mbeanName.isDomainPattern();
        boolean targetPatternDomain = pattern.isDomainPattern();

        if (sourcePatternDomain || targetPatternDomain) {
            return wildcardMatch(sourceDomain.toCharArray(), patternDomain.toCharArray(), 0, 0);
        } else {
            return patternDomain.equals(sourceDomain);
        }

    }

    /**
     * Every key property of the pattern must exist on the MBean name and glob-match after both
     * values are unquoted. Extra properties on the name are ignored, so a pattern with no key
     * properties matches on domain alone.
     */
    private boolean propertiesMatch(ObjectName mbeanName, ObjectName pattern) {
        if (domainMatches(mbeanName, pattern)) {

            Map<String, String> desiredProps = pattern.getKeyPropertyList();
            Map<String, String> sourceRules = mbeanName.getKeyPropertyList();

            for (Map.Entry<String, String> entry : desiredProps.entrySet()) {
                String sourceValue = sourceRules.get(entry.getKey());
                if (null == sourceValue) {
                    return false;
                }

                if (!wildcardMatch(unquote(sourceValue).toCharArray(), unquote(entry.getValue()).toCharArray(), 0, 0)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only a one-character input is XORed here. Longer or empty inputs are returned as their plain
     * char arrays.
     */
    private static char[] toXorChars(String encodedString) {
        int xor = 45;
        char[] chars = encodedString.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= xor;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key that cycles with period five, then interns the
     * result, so equal decoded strings share one instance.
     */
    private static String decodeString(char[] base) {
        char[] src = base;

        for (int i = 0, len = src.length; len > i; i++) {
            int xor;
            switch (i % 5) {
                case 0:
                    xor = 46;
                    break;
                case 1:
                    xor = 93;
                    break;
                case 2:
                    xor = 102;
                    break;
                case 3:
                    xor = 110;
                    break;
                default:
                    xor = 45;
                    break;
            }
            src[i] = (char) (src[i] ^ xor);
        }
        return new String(src).intern();
    }
}
