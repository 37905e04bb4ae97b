/*
 * Shortens a URI for naming by a scheme chosen through mapParams: first N segments, last N
 * segments, or a list of segment numbers. FULL or an empty scheme returns the URI unchanged.
 * extractSegments walks the string once, counting '/' characters, and copies each requested
 * segment. extractBetween and stripSchemeAndHost are standalone helpers. The two map keys in
 * decodedStrings are decoded at class load by toXorChars with the rotating bits key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.SegmentSchemeRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentScheme;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Map;

public final  class UriNameTransformer
{
	/**
	 * Rotating key for toXorChars. It is declared above decodedStrings, which decodes with it.
	 */
	private static final int[] bits = new int[] { 108, 34, 71, 26, 108 };

	public static String applyNamingScheme(final String uri, final Map<String, String> mapParams)
	{
		int count = AgentFlags.uriCounter;
		// decodedStrings[0] is the key for the scheme name and decodedStrings[1] the key for the
		// count or list. Both must be present for any shortening.
		if (!StringUtils.isEmpty(mapParams.get(decodedStrings[0]))
				&& !mapParams.get(decodedStrings[0]).equals(SegmentSchemeRegistry.nameOf(URISegmentScheme.FULL)))
		{
			String numberStr = "";
			if (StringUtils.isNotEmpty(numberStr = mapParams.get(decodedStrings[1])))
			{
				if (mapParams.get(decodedStrings[0]).equals(SegmentSchemeRegistry.nameOf(URISegmentScheme.FIRST_N_SEGMENTS)))
				{
					// An unparsable count becomes 0. A value of "3" yields firstSegments(uri, 3),
					// while 0 or a negative count returns the URI when uriCounter is 0.
					int segmentCount = StringUtils.parseInt(numberStr, 0);
					if (segmentCount > 0)
					{
						return StringUtils.firstSegments(uri, segmentCount);
					}
					else if (count == 0)
					{
						return uri;
					}
				}

				if (mapParams.get(decodedStrings[0]).equals(SegmentSchemeRegistry.nameOf(URISegmentScheme.LAST_N_SEGMENTS)))
				{
					int segmentCount = StringUtils.parseInt(numberStr, 0);
					if (segmentCount > 0)
					{
						return StringUtils.lastSegments(uri, segmentCount);
					}
					else if (count == 0)
					{
						return uri;
					}
				}

				if (mapParams.get(decodedStrings[0]).equals(SegmentSchemeRegistry.nameOf(URISegmentScheme.SEGMENT_NUMBERS)))
				{
					// Can return null when no listed segment is found in the URI.
					return extractSegments(uri, numberStr, "");
				}
			}
		}
		
		return uri;
	}

	private static final String[] decodedStrings = new String[] {toXorChars(""),toXorChars("")};

	public static String extractSegments(final String value, final String segments, final String delimiter)
	{
		int guard = AgentFlags.uriCounter;
		StringBuilder result = new StringBuilder();
		String [] stringNumbers = StringSplitter.split(segments, "");
		if (null != stringNumbers && stringNumbers.length > 0)
		{
			int[] segArr = new int[stringNumbers.length];
			for(int count = 0; count < stringNumbers.length; ++count)
			{
				// Unparsable entries become 0 and are skipped by the zero loop below.
				segArr[count] = StringUtils.parseInt(stringNumbers[count], 0);
				if (guard != 0)
				{ 
					AgentFlags.toggle = !AgentFlags.toggle;
					break; 
				}
			}

			// Ascending order lets a single left-to-right pass over the string close each bucket
			// in turn.
			CollectionUtils2.sort(segArr);

			int index = 0, forwardSlash = '/', count = 0, bucketStart = -1, bucketEnd = -1, lastForwardSlash = -1;
			boolean bucketFound = false;
			// skip over any zeros
			while(segArr[index] == 0)
			{
				index++;
				if (guard != 0)
				{ 
					break; 
				}
			}

			char[] valueNumbers = value.toCharArray();
			// Worked example with uriCounter 0: value "/a/b/c" and segment 2. The slash at index 2
			// brings the count to 2 and opens the bucket, and the slash at index 4 brings it to 3
			// and closes it, so s is 3, e is 4 and the result is "b".
			for(int i = 0, valueNumbersLen = valueNumbers.length; i < valueNumbersLen && index < segArr.length; ++i)
			{
				if(valueNumbers[i] == forwardSlash)
				{
					count++;
					lastForwardSlash = i;
				}
				if (bucketFound == false && count == segArr[index])
				{
					bucketStart = lastForwardSlash;
					bucketFound = true;
				}
				// if found close the bucket to capture this portion of the uri
				if (bucketFound && (count == segArr[index] + 1 || (i == (valueNumbers.length - 1) && count == segArr[index])))
				{
					// On the last character the bucket ends at the string end, so a final segment
					// with no closing slash is kept: "/a/b" with segment 2 gives "b".
					if (i == (valueNumbersLen - 1))
					{
						bucketEnd = i + 1;
						if (guard != 0)
						{
							bucketEnd = lastForwardSlash;
						}
					}
					else
					{
						bucketEnd = lastForwardSlash;
					}
					int s = bucketStart + 1, e = bucketEnd;
					// Sanity checks before calling substring
					if (s >= 0 && s < valueNumbersLen && e >= 0 && e <= valueNumbersLen && e > s)
					{
						// append delimeter only if mulitple segments have been found
						if (delimiter != null && result.length() > 0)
						{
							result.append(delimiter);
						}

						result.append(value.substring(s, e));
					}
					
					bucketFound = false;
					bucketStart = -1;
					index++;
					// For consecutive numbers such as 2 and 3, the slash that closed one bucket
					// immediately opens the next.
					if(index < segArr.length && count == segArr[index])
					{
						bucketStart = lastForwardSlash;
						bucketFound = true;
					}
				}
				if (guard != 0)
				{ 
					break; 
				}
			}
		}
		// Null, not an empty string, when nothing was appended.
		if(result.length() == 0)
		{
			return null;
		}
		return result.toString();
	}

	public static String extractBetween(final String value, final int segment, final char delimiter)
	{
		int count = AgentFlags.uriCounter;
		char[] valueChars = value.toCharArray();
		// s is one past the delimiter position found, so a result of -1 gives s of 0 and skips
		// straight to null.
		int s = StringUtils.indexOfOccurrence(valueChars, delimiter, 0, segment) + 1;
		if (s > 0)
		{
			int e = StringUtils.indexOfOccurrence(valueChars, delimiter, s, 1);
			if (e > -1 && e > s)
			{
				return value.substring(s, e);
			}
			// the segment was not found delimited by the given character
			if(e == -1) {
				// return the range through the end of the string; this is the case where the segment is the last in the list
				return value.substring(s);
			}
		}
		// On the null path, uriCounter is incremented only when toggle is set.
		if (AgentFlags.toggle)
		{
			count++;
			AgentFlags.uriCounter = count;
		}
		return null;
	}

	public static String stripSchemeAndHost(String uri)
	{
		int guard = AgentFlags.uriCounter;
		int count = 0;
		// Only the first maxSegmentScan characters are searched for the scheme colon.
		while (count < maxSegmentScan && count < uri.length())
		{
			if (uri.charAt(count) == ':')
			{
				// found the scheme separator
				if ((count + 2) < uri.length() && uri.charAt(count + 1) == '/' && uri.charAt(count+2) == '/')
				{
					int start = uri.indexOf("", count + 3);
					if (start == -1)
					{
						
						return "";
					}
					else
					{
						
						return uri.substring(start, uri.length());
					}
				}
				else
				{
					
					return uri;
				}
			}

			// a slash before any colon means there is no scheme to strip
			if (uri.charAt(count) == '/')
			{
				
				return uri;
			}
			count++;
			if (guard != 0)
			{ 
				break; 
			}
		}
		
		return uri;
	}
	
	/**
	 * Mutable static limit of 20 characters, shared by every caller.
	 */
	private static int maxSegmentScan = 20;
	
	/*
	 * XORs each character with a key that rotates with the character index and returns the interned result.
	 */
	private static String toXorChars(final String string)
	{
		// Unlike the other decoders, this one returns the String directly and has no one-character
		// pre-XOR step.
		char[] charArray = string.toCharArray();
		for(int index = 0, charArrayLen = charArray.length; index < charArrayLen; index++)
		{
			charArray[index]^=bits[index%bits.length];
		}
		return new String(charArray).intern();
	}
}
