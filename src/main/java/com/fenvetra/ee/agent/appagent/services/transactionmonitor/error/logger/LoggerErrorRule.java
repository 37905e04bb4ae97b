/*
 * Marks a matching log message as an error rule, carrying the message identifier, the pattern, the
 * error name and a numeric match type. The constructor stores these. getDescription and
 * getCacheKey build strings from them, and the cache key is computed only once. matchesAny checks
 * the stored pattern against a set of configured string matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.NonThrowableMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Set;

public class LoggerErrorRule extends NonThrowableMarker {

	public static final String KEY;

	private final static String[] decodedStrings;
	static {
		KEY = new String("".toCharArray().clone()).intern();
		String[] strings = new String[2];
		strings[0] = new String("".toCharArray().clone()).intern();
		strings[1] = new String("".toCharArray().clone()).intern();
		decodedStrings = strings;
	}

	/**
	 * Instance of the logger message.
	 */
	private String message;

	/**
	 * The pattern goes both to the superclass constructor and into this.pattern. matchIdentifier
	 * becomes the message and matchType becomes the code.
	 */
	public LoggerErrorRule(String matchIdentifier, String pattern, String name, int matchType) {
		super(pattern);

		errorName = name;
		this.pattern = pattern;
		this.message = matchIdentifier;
		this.code = matchType;
	}

	public ErrorType getErrorType() {
		return ErrorType.LOGGER_MESSAGE;
	}

	public String getMessage() {
		return message;
	}

	private int code = 0;

	@Override
	public String getDescription() {
		// For code 3 and message "m", the result is "3", then decodedStrings[1], then "m".
		return code + decodedStrings[1] + message;
	}

	@Override
	public String getCacheKey() {
		// The key is built from the message, decodedStrings[0] and the pattern on the first call,
		// then reused on every later call.
		if (cacheKey == null) {
			cacheKey = new StringBuilder(128).append(message)
										.append(decodedStrings[0])
										.append(pattern)
										.toString();
		}
		return cacheKey;
	}

	/** The error metric the message counts in: the level it was logged at. */
	public String getEvent() {
		return errorName;
	}

	public boolean matchesAny(Set<StringMatch> mds) {
		// Returns true at the first StringMatch whose matchString accepts the pattern. An empty
		// set returns false.
		for (final StringMatch sm : mds) {
			if (sm.matchString(pattern)) {
				return true; // break early, no need to attempt to match config
								// again
			}
		}
		return false;
	}
}
