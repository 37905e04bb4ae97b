/*
 * Holds a transaction entry point's name, type, start time and an optional list of exit point
 * steps as a mutable value object. Equality compares name, type and start time, and compares steps
 * only when both sides have them. The hash uses just the first three fields, so equal objects
 * share a hash.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.ConfigKeys;

import java.util.List;

/**
 * Information about a Transaction Entry Point.
 *
 *
 */
public class TransactionEntryPointInfo {

	private String name;
	private TransactionEntryPointType entryPointType;
	private long startTime;
	private List<ExitPointDescriptor> steps;
	private static final String[] strings;
	
	private static String decodeString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		}
		return new String(chars).intern();
	}
	/**
	 * The mask must stay declared above the static block, since static initializers run in textual
	 * order and decodeString reads it.
	 */
	private static final int[] mask = new int[] { 22, 123, 18, 23, 126 };
	static {
		strings = new String[] {decodeString("".toCharArray()),
								decodeString("".toCharArray()),
								decodeString("".toCharArray())
								};
	}
	public TransactionEntryPointInfo(String name,
			TransactionEntryPointType entryPointType, long startTime) {
		this.name = name;
		this.entryPointType = entryPointType;
		this.startTime = startTime;
	}

	/**
	 * The list is stored as given, so later changes the caller makes to it show through getSteps.
	 */
	public TransactionEntryPointInfo(String name,
			TransactionEntryPointType entryPointType, long startTime,
			List<ExitPointDescriptor> steps) {
		this.name = name;
		this.entryPointType = entryPointType;
		this.startTime = startTime;
		this.steps = steps;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TransactionEntryPointType getEntryPointType() {
		return entryPointType;
	}

	public void setEntryPointType(TransactionEntryPointType entryPointType) {
		this.entryPointType = entryPointType;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public List<ExitPointDescriptor> getSteps() {
		return steps;
	}

	public void setSteps(List<ExitPointDescriptor> steps) {
		this.steps = steps;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TransactionEntryPointInfo)) {
			return false;
		}
		TransactionEntryPointInfo other = (TransactionEntryPointInfo) obj;

		// The name must be non-null here; a null name makes this call throw NullPointerException.
		if (!name.equals(other.getName())) {
			return false;
		}

		// Enum values are compared by identity, which is exact for enum constants.
		if (entryPointType != other.getEntryPointType()) {
			return false;
		}

		if (startTime != other.getStartTime()) {
			return false;
		}

		// Steps count only when both sides have them. For example, an object with steps [a] equals
		// one with null steps if name, type and start time match.
		if (steps != null && other.getSteps() != null) {
			if (!StringUtils.areEqual(steps, other.getSteps())) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Steps are left out of the hash because equals can ignore them when one side's list is
		// null, and equal objects must hash alike.
		return java.util.Objects.hash(name, entryPointType, startTime);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Only name, type and start time are printed; the steps never appear in the text.
		builder.append(strings[0]).append(name).append(strings[2])
				.append(ConfigKeys.keyFor(entryPointType, entryPointType)).append(strings[1]).append(startTime)
				.append("");
		return builder.toString();
	}
}
