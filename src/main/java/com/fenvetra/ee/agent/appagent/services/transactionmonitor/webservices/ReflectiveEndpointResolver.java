/*
 * Reads a web-service operation name and an action string from runtime objects by reflection,
 * once, when the object is built. The constructor stores an optional primary object and a source,
 * then resolveName walks the source's endpoint list. For each endpoint it reads a map from a field
 * declared two classes up its hierarchy, and picks the first key whose string form occurs in the
 * primary's field value. When there is no primary, any key is accepted. The getters return the
 * cached results, the endpoint URL adds a fixed suffix to the name, and the other three accessors
 * throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReflectiveEndpointResolver
		implements ReflectiveNameSource {
	private static final String ENTRY_FIELD;
	private static final String NAME_SUFFIX;
	private static final String ENTRY_NAME_FIELD;
	private static final String DESCRIPTION_FIELD;
	private static final String LIST_FIELD;
	private static final String NAME_FIELD;
	private static final String MAP_FIELD;
	private static final String PRIMARY_FIELD;
	private static final Logger LOG =
			Logger.getLogger(charArrayToString(stringToCharArray("")));
	private static final String MESSAGE_PREFIX =
			charArrayToString(stringToCharArray(""));
	/**
	 * Optional; when null, no filtering by primary value takes place during resolution.
	 */
	private final Object primary;
	private final Object source;
	private String name;
	private String description;

	public ReflectiveEndpointResolver(Object source) {
		this(null, source);
	}

	public ReflectiveEndpointResolver(Object primary, Object source) {
		this.primary = primary;
		this.source = source;

		// Resolution runs only here, so name and description are fixed for the life of the
		// instance and stay null when nothing matches or reflection fails.
		resolveName();
	}

	private void resolveName() {
		// Read once before the loops; when true, each loop stops after its first pass, so only the
		// first key of the first endpoint is ever tried.
		boolean bfValue = AgentFlags.stopLoops;

		try {
			Object primaryObject = null;
			
			if (primary != null) {
				primaryObject = ReflectionUtil.getFieldValue(primary, PRIMARY_FIELD);
			}
			List endpoints = (List) ReflectionUtil.invokeMethod(source, LIST_FIELD);
			for (Iterator iter = endpoints.iterator(); iter.hasNext(); ) {
				Object endpoint = iter.next();
				// The field is looked up on the endpoint class's grandparent, so this depends on
				// the endpoint's class having at least two superclasses above it.
				Object serverEndpointInterceptor =
						ReflectionUtil.getFieldValue(
								endpoint.getClass().getSuperclass().getSuperclass(),
								endpoint,
								MAP_FIELD);

				// Endpoints with an empty map are skipped without any reflective calls.
				if (((Map) serverEndpointInterceptor).size() > 0) {
					for (Iterator iter2 =
							((Map) serverEndpointInterceptor).keySet().iterator();
							iter2.hasNext(); ) {
						Object serviceInfo = iter2.next();
						String validationName = StringUtils.toStringValue(serviceInfo);
						
						// Matching is substring containment: a primary value "OrderService#place"
						// matches a key rendered as "OrderService".
						if (primaryObject == null || primaryObject.toString().indexOf(validationName)>-1) {
							Object ei =
								ReflectionUtil.invokeMethod(
									((Map)serverEndpointInterceptor).get(serviceInfo),
									ENTRY_FIELD);
							Object edi = ReflectionUtil.getFieldValue(ei, ENTRY_NAME_FIELD);
							name = (String)ReflectionUtil.getFieldValue(edi, NAME_FIELD);
							description =
									(String)ReflectionUtil.invokeMethod(ei, DESCRIPTION_FIELD);
							// The first match wins, and the remaining keys and endpoints are not
							// visited.
							return;
						}
						
						if (bfValue)
							break;
					}
				}
				
				if (bfValue)
					break;
			}
		}
		catch (ReflectionException2 ex) {
			// Suppressed reflection failures leave the fields unset without logging.
			if (!ex.isSuppressed())
				LOG.warn(MESSAGE_PREFIX + ex.getMessage(), ex);
		}
	}

	public String getOperation() {
		return this.name;
	}

	public String getEndpointUrl() {
		String partialName = getOperation();

		// With no resolved name, Java string concatenation yields "null" followed by the suffix.
		return partialName + NAME_SUFFIX;
	}

	public String getSoapAction() {
		return this.description;
	}

	public String getWsdlLocation() {
		// This source supplies no WSDL location, namespace or payload, so these three accessors
		// throw instead of returning null.
		throw new UnsupportedOperationException();
	}

	public String getOperationNamespace() {
		throw new UnsupportedOperationException();
	}

	public String getPayload() {
		throw new UnsupportedOperationException();
	}

	// Decodes an obfuscated string constant (first step).
	private static char[] stringToCharArray(String value) {
		// Only one-character input is changed here; longer input passes through unchanged to the
		// second step.
		char[] chars = value.toCharArray();
		if (chars.length == 1)
			chars[0] = (char) (chars[0] ^ 98);
		return chars;
	}

	// Decodes an obfuscated string constant (second step).
	private static String charArrayToString(char[] chars) {
		// Each character is XORed with one of five keys, chosen by its index modulo 5, so index 7
		// uses the key for case 2.
		for (int i = 0, len = chars.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				chars[i] = (char) (chars[i] ^ 38);
				break;
			case 1:
				chars[i] = (char) (chars[i] ^ 71);
				break;
			case 2:
				chars[i] = (char) (chars[i] ^ 2);
				break;
			case 3:
				chars[i] = (char) (chars[i] ^ 44);
				break;
			default:
				chars[i] = (char) (chars[i] ^ 98);
			}
		}

		// Interning makes equal constants share one String instance.
		return new String(chars).intern();
	}

	static {
		// Runs once at class initialisation, before any constructor can call resolveName.
		LIST_FIELD = charArrayToString(stringToCharArray(""));
		MAP_FIELD = charArrayToString(stringToCharArray(""));
		NAME_FIELD = charArrayToString(stringToCharArray(""));
		DESCRIPTION_FIELD = charArrayToString(stringToCharArray(""));
		ENTRY_FIELD = charArrayToString(stringToCharArray(""));
		ENTRY_NAME_FIELD = charArrayToString(stringToCharArray(""));
		NAME_SUFFIX = charArrayToString(stringToCharArray(""));
		PRIMARY_FIELD = charArrayToString(stringToCharArray(""));
	}
}
