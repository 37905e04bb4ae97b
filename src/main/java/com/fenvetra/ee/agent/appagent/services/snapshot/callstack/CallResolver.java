/*
 * Turns an exit call's identifier, together with the called class and method, into a ResolvedCall.
 * resolve tries four steps in order: an exact lookup in SnapshotService, ColdFusion parsing, JRuby
 * parsing and a lookup by identifier prefix. If none succeeds, it builds a default from the
 * identifier and class with a call type that depends on the platform. AgentFlags.controlFlag
 * decides whether a failed ColdFusion or JRuby attempt lets the later steps run or jumps straight
 * to the default. The static initializer unmasks every text constant once, through prepare and
 * decode.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.CallInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallTracker;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class CallResolver
{
	/**
	 * Number of characters skipped past the marker's start index to reach the ColdFusion function
	 * name.
	 */
	private static final int markerLength = 5;

    private static final String emptyString = "";

    private static final String separator;

    private static final String marker;

    private static final Logger logger;

    private static final AgentLogger agentLogger;
    
    private static final String stripToken;
    
    public ResolvedCall resolve(String exitCallIdentifier, String calledClass, String calledMethod
    		, boolean cfCall, boolean jrubyCall)
    {
    	// Read once per call. When false, a ColdFusion or JRuby call that cannot be parsed leaves
    	// the labelled block and goes straight to the default result.
    	boolean controlFlag = AgentFlags.controlFlag ? true : !true;

        // Check for explicit resolution 
        String resolvedIdentifier = "";
        // An entry whose call type is set wins over all parsing. An entry found without a call
        // type is kept, and because it is non-null it steers the default step at the end.
        CallInfo callSiteInfo = SnapshotService.findCallInfo(exitCallIdentifier);
        if (callSiteInfo != null && callSiteInfo.getCallType() != null) {
            resolvedIdentifier = callSiteInfo.getIdentifier();
            return ResolvedCallTracker.create(resolvedIdentifier, emptyString, calledClass, callSiteInfo.getCallType());
        }

        resolution:
        {
            // Cold fusion resolution
            if (cfCall)
            {
                ResolvedCall resolved = resolveColdFusionCall(exitCallIdentifier, calledClass);
                if (resolved != null)
                {
                    return resolved;
                }

                if (!controlFlag)
                {
                    break resolution;
                }
            }

            // JRuby resolution        
            if (jrubyCall)
            {
                ResolvedCall resolved = resolveJRubyCall(exitCallIdentifier, calledMethod);
                if (resolved != null)
                {
                    return resolved;
                }

                if (!controlFlag)
                {
                    break resolution;
                }
            }

            // Resolution by the identifier's prefix
            if (exitCallIdentifier.contains(emptyString))
            {
            	// Looks up the part of the identifier before the first occurrence of emptyString.
            	// The result replaces callSiteInfo even when it is null, so the default step tests
            	// this lookup and not the first one.
            	callSiteInfo = SnapshotService.findCallInfo(exitCallIdentifier.substring(0, exitCallIdentifier.indexOf(emptyString)));
                if (callSiteInfo != null && callSiteInfo.getCallType() != null)
                {
                    return ResolvedCallTracker.create(strings[10], callSiteInfo.getIdentifier(), emptyString, calledClass, callSiteInfo.getCallType());
                }
            }
        }

        // Default behavior
        if (callSiteInfo == null && calledClass.contains(strings[9]))
        {
            // Reached only when no lookup returned an entry and calledClass contains strings[9].
            // The identifier then goes in the second position, with strings[8] first.
            return ResolvedCallTracker.create(strings[8], exitCallIdentifier, resolveDefaultCallType());
        }
        // Every other fall-through ends here, including a lookup that found an entry without a
        // call type. It keeps the identifier and class and uses the platform default type.
        return ResolvedCallTracker.create(exitCallIdentifier, emptyString, calledClass, resolveDefaultCallType());
    }

    private CallType resolveDefaultCallType()
    {
        if (AgentContext.getInstance().isDotNet())
        {
            return CallType.POCO;
        }
        else
        {
            return CallType.POJO;
        }
    }

    /**
     * Returns a JRUBY call with shortName first and the method name extracted from source third.
     * It returns null, which tells resolve to go on, when source lacks the strings[7] prefix,
     * shortName is null or no method name is extracted.
     */
    private ResolvedCall resolveJRubyCall(String source, String shortName)
    {
        if (source.startsWith(CallResolver.strings[7]) && shortName != null)
        {
            String methodName = StringUtils.extractMethodName(source, agentLogger);
            if (methodName != null)
            {
                return ResolvedCallTracker.create(shortName, emptyString, methodName, CallType.JRUBY);
            }
        }
        return null;
    }

    /**
	 * Parses a cold fusion identifier to extract the script and function names.
	 */
	private ResolvedCall resolveColdFusionCall(String source,
			String shortName)
	{
		if (!source.startsWith(CallResolver.strings[4])) return null;
		if (!source.contains(CallResolver.marker)
				|| (!shortName.equals(CallResolver.strings[6]) && !shortName
						.equals(CallResolver.strings[5])))
		{
			// Script case, taken when the marker is absent or shortName matches neither strings[5]
			// nor strings[6]. The first two characters are dropped, stripToken is removed, and the
			// text before the first separator becomes the name.
			String functionName = StringSplitter.split(source.substring(2)
					.replace(CallResolver.stripToken, ""), CallResolver.separator)[0];

			if (logger.isTraceEnabled())
			{
				logger.trace(strings[2] + source + strings[3]
						+ shortName + strings[0] + functionName);
			}

			return ResolvedCallTracker.create(functionName,
					com.fenvetra.ee.controller.api.constants.CallType.COLD_FUSION_SCRIPT);
		}

		int markerIndex = source.indexOf(CallResolver.marker);
		// Function case: the script name is the text between index 2 and the marker, with
		// stripToken removed, cut at the first separator. The function name starts markerLength
		// characters after the marker's index, so a marker at index 12 gives a name starting at
		// index 17.
		String className = source.substring(2, markerIndex).replace(CallResolver.stripToken,
				"");
		String scriptName = StringSplitter.split(className,
				CallResolver.separator)[0];
		String functionName = source
				.substring(markerIndex + CallResolver.markerLength);

		if (logger.isTraceEnabled())
		{
			logger.trace(strings[2] + source + strings[3]
					+ shortName + strings[0] + scriptName + strings[1]
					+ functionName);
		}

		return ResolvedCallTracker.create(scriptName, emptyString, functionName,
				com.fenvetra.ee.controller.api.constants.CallType.COLD_FUSION_FUNCTION);
	}
    private static final String[] strings;

    
    static {
        String tmp[] = new String[11];
        separator = decode(prepare(""));
        stripToken = decode(prepare(""));
        marker = decode(prepare(""));
        tmp[0] = decode(prepare(""));
        tmp[1] = decode(prepare(""));
        tmp[2] = decode(prepare(""));
        tmp[3] = decode(prepare(""));
        tmp[4] = decode(prepare(""));
        tmp[5] = decode(prepare(""));
        tmp[6] = decode(prepare(""));
        tmp[7] = decode(prepare(""));
        tmp[8] = decode(prepare(""));
        tmp[9] = decode(prepare(""));
        tmp[10] = decode(prepare(""));
        strings = tmp;
        logger = Logger.getLogger(decode(prepare("")));
        agentLogger = new ConfigLogListener(logger);
    }

    // Masks the first character of strings shorter than two characters
    private static char[] prepare(String value)
    {
        // toCharArray gives a fresh array, which decode then changes in place. Only an input of
        // exactly one character is XORed here; longer inputs pass through unchanged.
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x4a;
        }
        return chars;
    }

    // Unmasks the characters with a repeating five-character key
    private static String decode(char[] chars)
    {
        // XORs each character with a key character chosen by its index modulo 5, so index 5 reuses
        // the key of index 0. Applying the same key twice restores the input. Interning makes
        // equal constants share one instance.
        int len = chars.length;
        char[] encodeds = chars;
        for (int i = 0; ((len = len) > i) ? true : false; i++)
        {
            char[] chars2 = encodeds;
            int i2 = i;
            char c = chars2[i2];
            char mask = '\0';
            switch (i % 5)
            {
                case 0:
                    mask = '+';
                    break;
                case 1:
                    mask = '\025';
                    break;
                case 2:
                    mask = '\027';
                    break;
                case 3:
                    mask = 'y';
                    break;
                default:
                    mask = 'J';
                    break;
            }
            chars2[i2] = (char) (c ^ mask);
        }
        return new String(encodeds).intern();
    }
}
