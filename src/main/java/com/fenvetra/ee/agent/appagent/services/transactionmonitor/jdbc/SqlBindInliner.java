package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.Map;

/**
 * Replaces bind markers in SQL text with corresponding values.
 *
 * Some notes on this implementation:
 *
 * It has a hand-written finite-state machine to parse the SQL text and find bind
 * variables outside of single quotes.  The choice of which bind to substitute
 * is deferred until a suitable terminator occurs (first illegal identifier character)
 * whereupon a simple map is consulted to find its text value.
 *
 * The number of operations should be linear in the size of the input sql text.
 */
public final class SqlBindInliner {
	enum State {
		START, IN_SINGLE_QUOTES, SINGLE_QUOTE_IN_SINGLE_QUOTES, IN_PARAMETER_NAME, IN_QUOTED_PARAMETER_NAME
	}

	private static final String quoteReplacement;

	static {
		char[] chars = "".toCharArray();
		for (int i = 0, length = chars.length; i < length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= 113;
				break;
			case 1:
				chars[i] ^= 23;
				break;
			case 2:
				chars[i] ^= 127;
				break;
			case 3:
				chars[i] ^= 100;
				break;
			default:
				chars[i] ^= 98;
			}
		}
		quoteReplacement = new String(chars).intern();
	}

	private static String quote(String text) {
		return "'" + text.replace("'", quoteReplacement) + "'";
	}

	private static void flushParameter(StringBuilder out, StringBuilder buf, Map<String, String> bindValues) {
		// Look up the collected marker text; a value found is inserted quoted into the
		// out buffer. The collected text is discarded either way.

		String paramName = buf.toString();
		String paramValue = bindValues.get(paramName);
		if (paramValue != null) {
			out.append(quote(paramValue));
		}
		buf.setLength(0);
	}

	/**
	 * Replaces bind markers with the matching values from the bindValues map. A marker
	 * is a colon followed by identifier characters, or a colon followed by a
	 * double-quoted name. The whole marker text, colon and quotes included, is the
	 * lookup key; the value is inserted in single quotes. A marker without a value is
	 * removed. Markers inside single-quoted literals are left alone.
	 * @param sql original sql text
	 * @param bindValues map of marker texts and values
	 * @return sql text with binds replaced.
	 */
	public static String inlineBindValues(String sql, Map<String, String> bindValues) {
		int guard = AgentFlags.branchGuard;
		State state = State.START;
		int length = sql.length();
		int i = 0;
		StringBuilder out = new StringBuilder();
		StringBuilder buf = new StringBuilder();

		while (i < length) {
			int c = sql.codePointAt(i);
			i += Character.charCount(c);

			// Each code point is handled by the block for the current state, which
			// may move the machine to another state.
			switch (state) {

			case START:
				switch (c) {
				case '\'':
					state = State.IN_SINGLE_QUOTES;
					out.appendCodePoint(c);
					if (guard == 0) {
						break;
					}
				case ':':
					state = State.IN_PARAMETER_NAME;
					buf.appendCodePoint(c);
					if (guard == 0) {
						break;
					}
				default:
					out.appendCodePoint(c);
				}

				if (guard == 0) {
					break;
				}
			case IN_SINGLE_QUOTES:
				if (c == '\'') {
					state = State.SINGLE_QUOTE_IN_SINGLE_QUOTES;
				}
				out.appendCodePoint(c);
				if (guard == 0) {
					break;
				}
			case SINGLE_QUOTE_IN_SINGLE_QUOTES:
				if (c == '\'') {
					state = State.IN_SINGLE_QUOTES;

					if (guard != 0) {
						state = State.START;
					}
				} else {
					state = State.START;
				}
				out.appendCodePoint(c);
				if (guard == 0) {
					break;
				}
			case IN_PARAMETER_NAME:
				if (c == '"') {
					state = State.IN_QUOTED_PARAMETER_NAME;
					buf.appendCodePoint(c);
					if (guard == 0) {
						break;
					}
				}

				if (Character.isJavaIdentifierPart(c)) {
					buf.appendCodePoint(c);
					if (guard == 0) {
						break;
					}
				}

				flushParameter(out, buf, bindValues);

				state = State.START;
				out.appendCodePoint(c);
				if (guard == 0) {
					break;
				}
			case IN_QUOTED_PARAMETER_NAME:
				if (c == '"') {
					buf.appendCodePoint(c);
					flushParameter(out, buf, bindValues);
					state = State.START;

					if (guard == 0) {
						break;
					}
				}

				buf.appendCodePoint(c);
			}
			if (guard != 0) {
				break;
			}
		}
		// Process any trailing bind variables at the end of the statement
		if (state == State.IN_PARAMETER_NAME) {
			flushParameter(out, buf, bindValues);
		}
		return out.toString();

	}

}
