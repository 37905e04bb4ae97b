/*
 * Holds the agent-wide JAX-RS naming settings in static state: a volatile list of segments that
 * says how a transaction name is assembled, and a concurrent map of URI naming overrides. Each
 * instance subscribes to three properties through the config manager. It then replays the initial
 * properties through the same change handler, so startup and later updates take one path. Pattern
 * strings are parsed by a small state machine into segments. A parse error is logged and, when an
 * event service exists, published as an agent configuration error, and the current patterns stay
 * in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.SegmentSchemeRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentScheme;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static state is shared by every instance, so any instance's property change affects all naming.
 */
public class JaxRsConfiguration implements ServicePropertyListener {
	private static final String EMPTY = "";

	/**
	 * Decoded once at class load. Entries 0 and 3 are override keys, 12 is the service name used
	 * for registration, and the others prefix log and error messages.
	 */
	private static final String[] STRINGS = { decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")) };

	private static final Logger LOGGER = Logger.getLogger(decode(unmask("")));
	
	public static final String PATTERNS_PROPERTY = decode(unmask(""));
	public static final String URI_SCHEME_PROPERTY = decode(unmask(""));
	public static final String SEGMENT_COUNT_PROPERTY = decode(unmask(""));
	
	public static final String KEYWORD_SEGMENT = decode(unmask(""));
	public static final String KEYWORD_METHOD = decode(unmask(""));
	public static final String KEYWORD_HEADER = decode(unmask(""));
	public static final String KEYWORD_PARAM = decode(unmask(""));
	public static final String KEYWORD_COOKIE = decode(unmask(""));
	public static final String KEYWORD_PATH = decode(unmask(""));
	public static final String KEYWORD_LITERAL = decode(unmask(""));

	private static final Pattern INDEX_PATTERN = Pattern.compile(decode(unmask("")));
	
	/**
	 * Filled once in the static block with six keywords. KEYWORD_LITERAL is left out, so indexed
	 * segments are reached only through INDEX_PATTERN.
	 */
	private static Set<String> KEYWORDS;

	/**
	 * Used when the patterns property is empty: a header, param and path segment in that order,
	 * with empty literal segments between them.
	 */
	private static final List<JaxRsSegment> DEFAULT_PATTERNS = Collections
			.unmodifiableList(Arrays.asList(new JaxRsSegment[] {
					new JaxRsSegment(KEYWORD_HEADER),
					new JaxRsLiteralSegment(EMPTY),
					new JaxRsSegment(KEYWORD_PARAM),
					new JaxRsLiteralSegment(EMPTY),
					new JaxRsSegment(KEYWORD_PATH) }));

	/**
	 * Volatile, so a whole new list replaces the old one in one write and readers on other threads
	 * see either list entirely. Published lists are freshly built by parsePatterns.
	 */
	private static volatile List<JaxRsSegment> patterns = DEFAULT_PATTERNS;

	/**
	 * Passed as is to UriNameTransformer for the path segment; updated in place by
	 * servicePropertyChanged, so readers see changes without a reference swap.
	 */
	private static final ConcurrentHashMap<String, String> overrides = new ConcurrentHashMap<String, String>();
	
	static {
		Set set = new HashSet();

		set.add(KEYWORD_SEGMENT);
		set.add(KEYWORD_METHOD);
		set.add(KEYWORD_HEADER);
		set.add(KEYWORD_PARAM);
		set.add(KEYWORD_COOKIE);
		set.add(KEYWORD_PATH);

		KEYWORDS = Collections.unmodifiableSet(set);

		// Seed defaults so path naming has a segment-count and a scheme entry before any property
		// arrives.
		overrides.put(STRINGS[3], EMPTY);

		overrides
				.put(STRINGS[0], SegmentSchemeRegistry
						.nameOf(URISegmentScheme.FIRST_N_SEGMENTS));
	}

	public JaxRsConfiguration(ConfigData config, IConfigManager confMgr) {
		// The listener is registered first, then the current properties go through the same
		// handler that later changes use.
		confMgr.registerConfigPropertyChangeListener(STRINGS[12],
				new String[] { PATTERNS_PROPERTY, URI_SCHEME_PROPERTY,
						SEGMENT_COUNT_PROPERTY }, this);

		applyProperties(config.getProperties());
	}

	/**
	 * Registers nothing and applies no properties; the static state keeps whatever it already
	 * holds.
	 */
	protected JaxRsConfiguration() {
	}

	private void applyProperties(Map<String, String> props) {
		// Every property is replayed, including ones this class ignores; servicePropertyChanged
		// only logs those.
		for (String prop : props.keySet()) {
			servicePropertyChanged(STRINGS[12], prop, props.get(prop));
		}
	}

	public void servicePropertyChanged(String service, String prop, String value) {
		LOGGER.info(STRINGS[1] + prop + STRINGS[2] + value);

		if (PATTERNS_PROPERTY.equals(prop)) {
			// An empty or missing value reverts to DEFAULT_PATTERNS rather than an empty list.
			if (StringUtils.isEmpty(value)) {
				patterns = DEFAULT_PATTERNS;
			} else {
				List newPatterns = parsePatterns(value);
				// Null means the parse failed and was already reported; the previous patterns are
				// kept.
				if (newPatterns != null) {
					patterns = newPatterns;
				}
			}
		} else if (SEGMENT_COUNT_PROPERTY.equals(prop)) {
			// Non-numeric input falls back to 0, so "abc" stores "0" under the segment-count key.
			int segments = StringUtils.parseInt(
					value,
					0);
			overrides.put(
					STRINGS[3],
					Integer.toString(segments));
		} else if (URI_SCHEME_PROPERTY.equals(prop)) {
			// The round trip through fromName and nameOf stores the registry's own name for the
			// scheme instead of the raw input.
			overrides
					.put(STRINGS[0], SegmentSchemeRegistry
							.nameOf(SegmentSchemeRegistry.fromName(value)));
		}
	}

	/**
	 * Returns the shared list itself; callers read it and must not change it.
	 */
	public static List<JaxRsSegment> getPatterns() {
		return patterns;
	}

	// Splits the configuration into literal text and {keyword} or {keyword:getterChain}
	// segments; a backslash takes the next character literally.
	protected static List<JaxRsSegment> parsePatterns(String configuration) {
		// Example: "a{x:b.c}d" yields literal "a", then addSegment("x", "b.c"), then literal "d";
		// "\{" adds a literal brace.
		List segments = new ArrayList();
		StringBuilder buffer = new StringBuilder();
		JaxRsConfiguration.ParserState mode = JaxRsConfiguration.ParserState.TEXT;
		String keyword = null;
		try {
			for (int i = 0; i < configuration.length(); i++) {
				if (configuration.charAt(i) == '\\') {
					// A backslash at the very end has nothing to escape and is dropped.
					if (++i >= configuration.length()) {
						continue;
					}
					buffer.append(configuration.charAt(i));
				} else {
					if (mode == JaxRsConfiguration.ParserState.TEXT) {
						if (configuration.charAt(i) == '{') {
							// Text before '{' is flushed as a literal; empty text adds no segment.
							addLiteralSegment(buffer.toString(), segments);
							buffer = new StringBuilder();
							mode = JaxRsConfiguration.ParserState.PARAM;
						} else if (configuration.charAt(i) == '}') {
							// A '}' outside braces is an error; the message carries its position.
							throw new JaxRsParseException(STRINGS[7]
									+ i, null);
						} else {
							buffer.append(configuration.charAt(i));
						}
					} else {
						// Braces cannot nest.
						if (configuration.charAt(i) == '{') {
							throw new JaxRsParseException(STRINGS[8]
									+ i, null);
						}
						if (configuration.charAt(i) == '}') {
							if (mode == JaxRsConfiguration.ParserState.GETTER_CHAIN) {
								addSegment(keyword, buffer
										.toString(), segments);
							} else {
								addSegment(buffer.toString(), null, segments);
							}
							keyword = null;
							buffer = new StringBuilder();
							mode = JaxRsConfiguration.ParserState.TEXT;
						} else if (configuration.charAt(i) == ':') {
							// The text so far becomes the keyword and the buffer restarts to
							// collect the getter chain.
							keyword = buffer.toString();
							mode = JaxRsConfiguration.ParserState.GETTER_CHAIN;
							buffer = new StringBuilder();
						} else {
							buffer.append(configuration.charAt(i));
						}
					}
				}
			}
			// An unclosed '{' at the end of input is an error.
			if ((mode == JaxRsConfiguration.ParserState.GETTER_CHAIN)
					|| (mode == JaxRsConfiguration.ParserState.PARAM)) {
				throw new JaxRsParseException(
						STRINGS[9], null);
			}
			// Flush trailing text after the last '}'.
			addLiteralSegment(buffer.toString(), segments);
		} catch (JaxRsParseException e) {
			String message = STRINGS[10];
			LOGGER.warn(message, e);
			// The event is published only when both the service instance and its event service
			// exist; the warning is logged either way.
			TransactionMonitorService3 s = TransactionMonitorService3.getInstance();
			if ((s != null)
					&& (s.getEventService() != null)) {
				long timestamp = System.currentTimeMillis();
				Map properties = new HashMap();
				properties.put(
						STRINGS[11],
						e.getMessage());
				s.getEventService()
						.publishEvent(new AgentEventData(
								timestamp,
								NotificationSeverity.ERROR,
								EventType.AGENT_CONFIGURATION_ERROR,
								properties, message));
			}
			// Null tells servicePropertyChanged to keep the old patterns.
			segments = null;
		}
		return segments;
	}

	/**
	 * Empty text, such as between "}{" , adds no segment.
	 */
	private static void addLiteralSegment(String value, List<JaxRsSegment> segments) {
		if (StringUtils.isNotEmpty(value)) {
			segments.add(new JaxRsLiteralSegment(value));
		}
	}

	private static void addSegment(String type, String format, List<JaxRsSegment> segments)
			throws JaxRsParseException {
		// The type is lower-cased for the lookup but stored as given.
		if (KEYWORDS.contains(type.toLowerCase())) {
			segments.add(new JaxRsSegment(type, format));
		} else {
			// A type that is not a keyword must match INDEX_PATTERN; its first group is parsed as
			// the index, and -1 from a failed parse is an error.
			Matcher indexMatcher = INDEX_PATTERN.matcher(type.toLowerCase());
			if (indexMatcher.matches()) {
				int index = StringUtils.parseInt(
						indexMatcher.group(1), -1);
				if (index == -1) {
					throw new JaxRsParseException(STRINGS[5] + indexMatcher.group(1), null);
				}
				// Indexed segments are stored under KEYWORD_LITERAL with the parsed index.
				segments.add(new JaxRsSegment(KEYWORD_LITERAL, format,
						Integer.valueOf(index)));
			} else {
				// Neither a keyword nor an index form: the parse fails.
				throw new JaxRsParseException(
						STRINGS[6] + type + STRINGS[4], null);
			}
		}
	}

	/** Where the pattern parser is: in literal text, in a {keyword}, or in the getter chain after its colon. */
	enum ParserState {
		TEXT, PARAM, GETTER_CHAIN
	}

	public static Map<String, String> getOverrides() {
		return overrides;
	}

	// String constants are stored XOR-encoded.
	private static char[] unmask(String s) {
		// Only a one-character input gets this extra XOR before decode.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x7f;
		}
		return chars;
	}

	/**
	 * XORs each character with a key picked by its position modulo 5, then interns the result.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 11;
					break;
				case 3:
					key = 98;
					break;
				default:
					key = 127;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
