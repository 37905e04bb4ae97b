/*
 * One piece of a transaction name. It holds a name that chooses which request value to read, an
 * optional getter chain and an optional argument index. appendTo compares the name with seven
 * constants and reads the path, user name, method name, signature, descriptor, class name or one
 * indexed element of the invocation result. A null value appends nothing. With a chain, the value
 * is passed through reflective getter calls first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.UriNameTransformer;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class JaxRsSegment {
	private static final String[] STRINGS = { decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")) };

	private static final Logger LOGGER = Logger.getLogger(decode(unmask("")));
	
	private final String name;
	private final String format;
	/**
	 * Null unless the three-argument constructor was used; getIndex and the indexed branch of
	 * appendTo unbox it, so they need a segment built with an index.
	 */
	private final Integer index;

	public JaxRsSegment(String name, String format, Integer index) {
		super();
		this.name = name;
		this.format = format;
		this.index = index;
	}

	public JaxRsSegment(String name, String format) {
		this(name, format, null);
	}

	public JaxRsSegment(String name) {
		this(name, null, null);
	}

	public String getName() {
		return this.name;
	}

	public String getFormat() {
		return this.format;
	}

	public int getIndex() {
		return this.index.intValue();
	}

	public void appendTo(JaxRsRequestInfo input, StringBuilder output) {
		Object value = null;

		if (this.name.equals(STRINGS[4])) {
			// The path is reduced by the URI naming scheme, using the shared overrides from
			// JaxRsConfiguration.
			value = UriNameTransformer.applyNamingScheme(input.getPath(),
					JaxRsConfiguration.getOverrides());
		} else if (this.name.equals(STRINGS[5])) {
			value = input.getUserName();
		} else if (this.name.equals(STRINGS[3])) {
			value = input.getMethodName();
		} else if (this.name.equals(STRINGS[9])) {
			value = input.getSignature();
		} else if (this.name.equals(STRINGS[0])) {
			value = input.getDescriptor();
		} else if (this.name.equals(STRINGS[6])) {
			value = input.getClassName();
		} else if (this.name.equals(STRINGS[7])) {
			Object[] params = input.getInvocationResult();
			// Example: index 2 with a two-element array appends nothing and only logs at debug
			// level.
			if ((params != null)
					&& (this.index.intValue() < params.length)) {
				value = params[this.index.intValue()];
			} else if (LOGGER.isDebugEnabled()) {
				if (params == null) {
					LOGGER.debug(STRINGS[8]);
				} else {
					LOGGER.debug(STRINGS[1] + this.index + STRINGS[2]
							+ CollectionUtils2.toDisplayString(params));
				}
			}
		}

		// A name matching no branch also leaves value null, so it appends nothing.
		if (value == null) {
			return;
		}

		// Example: format "a.b" calls a on the value, then b on that result.
		if (!StringUtils.isEmpty(this.format))
			output.append(applyFormat(value, this.format));
		else
			output.append(value);
	}

	/**
	 * On a reflection failure it logs at info and returns "", so nothing visible is appended.
	 */
	private Object applyFormat(Object value, String format) {
		try {
			return ReflectionUtil.invokeMethodChain(value,
					format.split("\\."));
		} catch (ReflectionException2 e) {
			LOGGER.info(STRINGS[10], e);
		}
		return "";
	}

	// String constants are stored XOR-encoded.
	private static char[] unmask(String s) {
		// Only a one-character input gets this extra XOR.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x51;
		}
		return chars;
	}

	/**
	 * XORs each character with a key picked by its position modulo 5 and interns the result.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 5;
					break;
				case 1:
					key = 124;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 50;
					break;
				default:
					key = 81;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
