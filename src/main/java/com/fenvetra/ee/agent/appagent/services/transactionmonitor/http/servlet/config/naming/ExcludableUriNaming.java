/*
 * Names a transaction for an HTTP request, or returns null when the request should not be named. A
 * null comes back for a blank URI, for a URI matched by the static exclusion arrays, or, when the
 * agent is not case-sensitive, for a URI matched by an error redirect rule; that last match also
 * records an error. Other URIs go to RequestNameResolver, first trimmed to their first or last N
 * segments when the options under segmentSchemeKey and segmentCountKey ask for it. The exclusion
 * arrays are filled once by the static block and shared by all instances. The constructors set the
 * per-instance services.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.RedirectPageRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExcludableUriNaming implements NamingScheme
{
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars(""))); 
    
    /**
     * The other two exclusion arrays start as this empty array and are replaced in the static
     * block, so neither is null when isExcluded reads them.
     */
    private static String[] exactExclusions = {};

    private static String[] containsExclusions = exactExclusions;

    private static String[] suffixExclusions = exactExclusions;

    /**
     * A rule matches a URI that is at least minLength characters long and contains the rule's
     * substring.
     */
    private static IgnoreRule[] lengthAndSubstringRules = new IgnoreRule[]{};
    
    /**
     * Built from the same TransactionMonitor whose error service fills errorConfig.
     */
    private final RequestNameResolver uriStrategy;

    /**
     * Null when the constructor got a null monitor; matchesErrorRule then returns false.
     */
    private final ErrorMonitorService errorConfig;
    private final AgentContext agentConfig;

    /**
     * Configuration for segment length and scheme.
     */
    public static final String segmentCountKey = decodeString(decodeChars(""));

    public static final String segmentSchemeKey = decodeString(decodeChars(""));

    /**
     * Indexes 0 and 1 frame the warning logged in applyNamingRules, and index 2 is the substring
     * of the single IgnoreRule.
     */
    private static final String[] debugMessages =
    { 
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
    };

    static
    {
        // Going through HashSets drops duplicate values, and the resulting arrays follow hash
        // iteration order rather than the order of the add calls.
        Set contains = new HashSet<>();
        contains.add(decodeString(decodeChars("")));
        contains.add(decodeString(decodeChars("")));
        contains.add(decodeString(decodeChars("")));
        contains.add(decodeString(decodeChars("")));
        contains.add(decodeString(decodeChars("")));
        contains.add(decodeString(decodeChars("")));
        contains.add(decodeString(decodeChars("")));
        containsExclusions = CollectionUtils2.toArray(contains, new String[contains.size()]);

        Set suffixes = new HashSet<>();
        suffixes.add(decodeString(decodeChars("")));
        suffixes.add(decodeString(decodeChars("")));
        suffixExclusions = CollectionUtils2.toArray(suffixes, new String[suffixes.size()]);

        Set rules = new HashSet<>();
        // With minimum length 43, a 50-character URI that contains the substring is excluded,
        // while a 42-character URI is not, even if it contains it.
        rules.add(new IgnoreRule(43, debugMessages[2]));
        lengthAndSubstringRules = CollectionUtils2.toArray(rules, new IgnoreRule[rules.size()]);
    }
    
    public ExcludableUriNaming()
    {
        // Takes the monitor from TransactionMonitorService3 and the context from
        // AgentContext.getInstance().
        this(TransactionMonitorService3.getTransactionMonitor());
    }

    public ExcludableUriNaming(TransactionMonitor agentConfig)
    {
        this(agentConfig, AgentContext.getInstance());
    }

    public ExcludableUriNaming(TransactionMonitor agentConfig, AgentContext agentContext)
    {
        // A null monitor is tolerated here, and it is still handed to RequestNameResolver.
        errorConfig = agentConfig == null ? null : agentConfig.getErrorService();
        this.agentConfig = agentContext;
        uriStrategy = new RequestNameResolver(agentConfig);
    }

    @Override
    public String resolveName(TransactionContext2 transactionData, Map<String, String> options)
    {
        // The cast fails with ClassCastException for any context that is not HttpRequestData.
        HttpRequestData requestContext = (HttpRequestData)transactionData;
        return applyNamingRules(requestContext, requestContext.getRequestUrl(), options);
    }

    /**
     * The checks run in a fixed order: blank, static exclusions, error rules, then naming. Any
     * earlier null wins over a later naming rule.
     */
    private String applyNamingRules(HttpRequestData requestContext, String uri, Map<String, String> options)
    {
        // Empty request
        if (StringUtils.isBlank(uri))
        {
            return null;
        }
        // Use contains, etc
        if (isExcluded(uri))
        {
            return null;
        }
        // Because of the short-circuit, error rules are checked and errors recorded only when the
        // agent is not case-sensitive.
        if (!agentConfig.isCaseSensitive() && matchesErrorRule(uri))
        {
            return null;
        }

        // Configured naming scheme?
        if (options == null || options.isEmpty())
        {
            // With no options, the resolver gets the full URI, true, and no Flag.
            return uriStrategy.resolve(requestContext, uri, true, options, null);
        }

        // Segment naming scheme?
        String schemeValue = options.get(segmentSchemeKey);
        if (StringUtils.isBlank(schemeValue))
        {
            return uriStrategy.resolve(requestContext, uri, true, options, null);
        }

        // Segment naming scheme length
        String lengthValue = options.get(segmentCountKey);
        if (StringUtils.isBlank(lengthValue))
        {
            // value not found, default to full request name
            return uriStrategy.resolve(requestContext, uri, true, options, null);
        }

        try
        {
            // A non-numeric count throws NumberFormatException, which the catch below turns into
            // the raw URI.
            int length = Integer.parseInt(lengthValue);
            if (length == 0)
            {
                // A count of 0 returns the URI untouched and skips the resolver.
                return uri;
            }

            // The resolver may set this Flag. A null result with the Flag set means the request is
            // dropped instead of falling back.
            Flag flag = new Flag(false);

            // Scheme -> Naming
            String resolveUri = null;
            // When the scheme matches neither registered name, resolveUri stays null and is passed
            // to the resolver as null.
            if (schemeValue.equals(SegmentSchemeRegistry.nameOf(URISegmentScheme.FIRST_N_SEGMENTS)))
            {
                resolveUri = StringUtils.firstSegments(uri, length);
            }
            else if (schemeValue.equals(SegmentSchemeRegistry.nameOf(URISegmentScheme.LAST_N_SEGMENTS)))
            {
                resolveUri = StringUtils.lastSegments(uri, length);
            }

            String resolved = uriStrategy.resolve(requestContext, resolveUri, false, options, flag);
            if (resolved != null)
            {
                return resolved;
            }
            else if (flag.get())
            {
                return null;
            }

            // The fallback is the trimmed URI, which is null when the scheme was unrecognised.
            return resolveUri;
        }
        catch (Exception e)
        {
            // Any failure in this block is logged with the URI and the options, and the untrimmed
            // URI is used as the name.
            logger.warn(debugMessages[1] + uri + debugMessages[0] + options, e);
            return uri;
        }
    }

    /**
     * Null rules are skipped. A match counts only when ErrorRecorder builds a non-null record,
     * which is then passed to errorConfig.record before returning true.
     */
    public boolean matchesErrorRule(String uri)
    {
    	int counter = AgentFlags.flagCounter;

        // Exclude error pages
        if (errorConfig != null)
        {
            RedirectPageRule[] errorPageRules = errorConfig.getRedirectPages();
            if (errorPageRules != null && errorPageRules.length > 0)
            {
                for (RedirectPageRule errorPageRule : errorPageRules)
                {
                    if (errorPageRule != null && errorPageRule.matches(uri))
                    {
                        ErrorRecord error = ErrorRecorder.createErrorInfo(errorPageRule, uri);
                        if (error != null)
                        {
                            errorConfig.record(error);
                            return true;
                        }
                    }

                    if(counter != 0)
                    {
                    	break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs three passes: contains, suffix, then length plus substring. The first two honour the
     * agent's case-sensitivity setting, but the third uses indexOf and so is always
     * case-sensitive.
     */
    public boolean isExcluded(String uri)
    {
    	int counter = AgentFlags.flagCounter;
    	
        // Check the URI against the list of excluded URIs
        for (String uriToExclude : containsExclusions)
        {
            if (StringSplitter.matchesContains(uri, uriToExclude, agentConfig.isCaseSensitive()))
            {
                return true;
            }

            if(counter != 0)
            {
            	break;
            }
        }

        for (String uriToExclude : suffixExclusions)
        {
            if (StringSplitter.matchesSuffix(uri, uriToExclude, agentConfig.isCaseSensitive()))
            {
                return true;
            }

            if(counter != 0)
            {
            	break;
            }
        }

        for (IgnoreRule rule : lengthAndSubstringRules)
        {
            if ((uri.length() >= rule.minLength) && uri.indexOf(rule.substring) >= 0)
            {
                return true;
            }

            if(counter != 0)
            {
            	break;
            }
        }
        
        if(AgentFlags.flagState)
    		AgentFlags.flagCounter = counter + 1;
        
        return false;
    }

    // string decoder 
    private static char[] decodeChars(String str) 
    {
        // Only a one-character string is changed here, by XOR of its single character. Longer
        // strings come back as plain character arrays.
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 'H';
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, repeating every
     * five characters, then interns the result.
     */
    private static String decodeString(char[] caesarCiphered) 
    {
        int len = caesarCiphered.length;
        for (int i = 0; i < len; i++) 
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 122; break;
                case 1: key = 43; break;
                case 2: key = 39; break;
                case 3: key = 95; break;
                default: key = 72; break;
            }
            caesarCiphered[i] = (char)(caesarCiphered[i] ^ key);
        }
        return new String(caesarCiphered).intern();
    }
}
