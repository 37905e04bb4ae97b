/*
 * Turns protobuf call-graph data from a PHP agent into controller call elements and exit calls.
 * Each exit call's backend is resolved through AgentProxyService, and converted exit calls are
 * recorded into one ExitCallData collector, which callers read with getCollector.
 * convertCallElements maps the list given at construction. processSnapshot converts a snapshot's
 * top-level exit calls only for their effect on the collector. Database exit calls get bind values
 * attached or inlined according to their bound-parameter type and the raw SQL setting, then pass
 * through JdbcCallTracker; several loops and branches also depend on the static AgentFlags.flag,
 * which convertCallElement can flip.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.BackendIdentifier;
import appdynamics.pb.PHPAgentProtobufs.BoundParameters;
import appdynamics.pb.PHPAgentProtobufs.Snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.RawSqlConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SqlBindInliner;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElementUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcCallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcCallElementBTData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.javaspecific.CompatList;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;

public class CallElementMapper {

	@SuppressWarnings({"UnusedDeclaration"})
	static final Logger log = Logger.getLogger(decode(""));

	/**
	 * Created once per mapper, so every conversion made through one instance records into the same
	 * collector.
	 */
	private final ExitCallData collector;
	private final TransactionContext5 backendResolver;

	/**
	 * Kept by reference as passed in; only convertCallElements reads it.
	 */
	private final List<appdynamics.pb.PHPAgentProtobufs.CallElement> callElements;

	CallElementMapper(List<appdynamics.pb.PHPAgentProtobufs.CallElement> callElements, TransactionContext5 backendResolver) {
		this.callElements = callElements;
		collector = new ExitCallData();
		this.backendResolver = backendResolver;
	}

	public ExitCallData getCollector() {
		return collector;
	}

	/**
	 * The SnapshotExitCall results are discarded because convertExitCall already records them in
	 * the collector. A failure on one exit call is logged and the loop moves on; with
	 * AgentFlags.flag set, only the first exit call is processed.
	 */
	public void processSnapshot(Snapshot snapshot) {
		for (appdynamics.pb.PHPAgentProtobufs.SnapshotExitCall exitCall : snapshot.getExitCallsList()) {
			try {
				convertExitCall(exitCall);
			} catch (Exception e) {
				StringBuilder msg = new StringBuilder();
				msg.append(strings[3]);
				if (exitCall != null && exitCall.getDetailString() != null) {
					final String detail = exitCall.getDetailString().toStringUtf8();
					// Caps the logged detail: a 30-character detail is kept whole, while a 50- or
					// 80-character one is cut to its first 49 characters.
					final int length = detail.length() < 50 ? detail.length() : 49;
					msg.append(detail.substring(0, length));
				}
				log.error(msg.toString(), e);
			}
			if (AgentFlags.flag) {
				break;
			}
		}
	}

	/**
	 * Produces one controller element per stored protobuf element, in list order; with
	 * AgentFlags.flag set the loop stops after the first element.
	 */
	public CompatList<com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement> convertCallElements(boolean asProcCallElement) {

		CompatList<com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement> rv = new CompatList();
		for (appdynamics.pb.PHPAgentProtobufs.CallElement callElement : this.callElements) {
			rv.add(convertCallElement(callElement, asProcCallElement));
			if (AgentFlags.flag) {
				break;
			}
		}

		return rv;
	}

	/**
	 * Any framework type not listed maps to CallType.UNDEFINED rather than failing.
	 */
	private CallType toCallType(final appdynamics.pb.PHPAgentProtobufs.CallElement.Type source) {
		switch (source) {
			case CAKEPHP:
				return CallType.CAKEPHP;
			case CODEIGNITER:
				return CallType.CODEIGNITER;
			case DRUPAL:
				return CallType.DRUPAL;
			case FUELPHP:
				return CallType.FUELPHP;
			case JS:
				return CallType.JS;
			case PHP_INTERNAL:
				return CallType.PHP_INTERNAL;
			case PHP_HTTP:
				return CallType.PHP_HTTP;
			case POPO:
				return CallType.POPO;
			case PY:
				return CallType.PY;
			case SYMFONY:
				return CallType.SYMFONY;
			case WORDPRESS:
				return CallType.WORDPRESS;
			case ZEND:
				return CallType.ZEND;
			default:
				return CallType.UNDEFINED;
		}
	}

	/**
	 * Copies identity, timing and child count from the protobuf element and names it with
	 * describeElement. It then converts its BT data and exit calls, and finally calls rv.flatten()
	 * once all exit calls have been added; children themselves are left null.
	 */
	public CallElement convertCallElement(final appdynamics.pb.PHPAgentProtobufs.CallElement src, boolean asProcCallElement) {

		CallElement rv;
		if (asProcCallElement) {
			rv = new ProcCallElement();
		} else {
			rv = CallElementUtil.create();
		}

		rv.setClassName(src.getKlass().toStringUtf8());
		rv.setLineNumber(src.getLineNumber());
		rv.setMethodName(src.getMethod().toStringUtf8());
		rv.setType(toCallType(src.getType()));
		rv.setTimeSpentInMilliSec(src.getTimeTaken());
		String elementDescription = describeElement(src);
		rv.setNames(new String[] {elementDescription});
		rv.setChildren(null);
		rv.setNumOfChildren(src.getNumChildren());

		// The cast at the end requires rv to have been built as a ProcCallElement, so
		// asProcCallElement must be true whenever the source carries BT data.
		if (src.getProcCallElemBTDataCount() > 0) {
			ProcCallElementBTData[] procCallElementBTDataArr = new ProcCallElementBTData[src
					.getProcCallElemBTDataCount()];
			// i advances only on a successful copy, so a failed entry leaves no gap: with three
			// entries where the second throws, the array ends up as first, third, null.
			int i = 0;
			for (appdynamics.pb.PHPAgentProtobufs.ProcCallElemBTData dataProto : src.getProcCallElemBTDataList()) {
				try {
					ProcCallElementBTData data = new ProcCallElementBTData();
					data.setBtID(dataProto.getBtID());
					data.setBtSnapGUID(dataProto.getBtSnapGUID());
					data.setCount(dataProto.getCount());
					data.setTotalTime(dataProto.getTotalTimeTaken());
					procCallElementBTDataArr[i++] = data;
				} catch (Exception e) {
					log.error(strings[2] + dataProto, e);
				}
				if (AgentFlags.flag) break;
			}
			((ProcCallElement) rv).setProcCallElementBTDataArr(procCallElementBTDataArr);
		}

		// While AgentFlags.flag is clear, exit calls whose backend does not resolve are skipped.
		// The rest become SnapshotExitCall objects tied to this element through setCallingMethod
		// and attached with rv.addExitCall.
		for (appdynamics.pb.PHPAgentProtobufs.SnapshotExitCall protoExitCall : src.getExitCallsList()) {
			try {
				ResolvedBackend resolvedBackend = resolveBackend(protoExitCall.getBackendIdentifier());
				if (resolvedBackend == null && !AgentFlags.flag) {
					continue;
				}

				SnapshotExitCall exitCall = new SnapshotExitCall();
				TransactionExitPointType exitPointType = ExitCallHelper.toExitPointType(protoExitCall.getBackendIdentifier());
				exitCall.setType(exitPointType);
				exitCall.setExitPointName(ConfigKeys.keyFor(exitPointType, exitPointType));
				exitCall.setToComponentId(resolvedBackend.getComponentId());

				exitCall.setDetailString(protoExitCall.getDetailString().toStringUtf8());

				String errorDetails = protoExitCall.getErrorDetails().toStringUtf8();
				// A non-empty error text marks the call as having exactly one error.
				if (errorDetails != null && errorDetails.length() != 0) {
					exitCall.setErrorCount(1);
					exitCall.setErrorDetails(errorDetails);
				}

				exitCall.setTimeTakenInMillis(protoExitCall.getTimeTaken());
				exitCall.setProperties(ExitCallHelper.toProperties(protoExitCall.getPropertiesList()));
				exitCall.setSnapshotSequenceCounter(protoExitCall.getSequenceInfo());
				// Count is fixed at 1 and addedToCG is true here, unlike convertExitCall, which
				// copies the count from the protobuf and sets addedToCG false.
				exitCall.setCount(1);
				exitCall.setCallingMethod(elementDescription);
				exitCall.setAddedToCG(true);
				if (exitCall.getType() == TransactionExitPointType.DB) {
					if (protoExitCall.getBoundParameters() != null) {
						final BoundParameters boundParameters;
						boundParameters = protoExitCall.getBoundParameters();
						// With AgentFlags.flag clear, PREPARED_STATEMENT only marks values as
						// substituted, and RAW_SQL attaches positional bind variables if raw SQL
						// is enabled. With the flag set, each case falls through into the next, so
						// a prepared statement also gets its positional bind variables.
						switch (boundParameters.getType()) {
							case PREPARED_STATEMENT:
								exitCall.setPrepStmtValuesSubstituted(true);
								if (!AgentFlags.flag) {
									break;
								}
							case RAW_SQL:
								if (!RawSqlConfigListener.isRawSqlEnabled() && !AgentFlags.flag) {
									break;
								}
								exitCall.addBindVariables(ExitCallHelper
										.toBindVariables(boundParameters.getPosParametersList()));
								if (!AgentFlags.flag)
									break;
							case OCI_NAMED_PARAMETERS:
								// the setting is read, but named parameters are not inlined here
								RawSqlConfigListener.isRawSqlEnabled();
							default:
								break;
						}
					}

					// Database exit calls reach the collector here only when AgentFlags.flag is
					// set, while non-database calls are always recorded.
					JdbcCallTracker.process(exitCall, true);
					if (AgentFlags.flag) {
						collector.record(exitCall);
					}
				} else {
					collector.record(exitCall);
				}

				rv.addExitCall(exitCall);
			} catch (Exception e) {
				StringBuilder msg = new StringBuilder();
				// Same truncated-detail message as processSnapshot; a failed exit call is not
				// attached to rv.
				msg.append(strings[3]);
				if (protoExitCall != null && protoExitCall.getDetailString() != null) {
					String detail = protoExitCall.getDetailString().toStringUtf8();
					final int length = detail.length() < 50 ? detail.length() : 49;
					msg.append(detail.substring(0, length));
				}
				log.error(msg.toString(), e);
			}
			if (AgentFlags.flag) {
				break;
			}
		}

		rv.flatten();
		// Each call with AgentFlags.toggleFlag set inverts the shared static AgentFlags.flag, so
		// consecutive conversions alternate between the two behaviours that flag controls.
		if (AgentFlags.toggleFlag) {
			AgentFlags.flag = !AgentFlags.flag;
		}
		return rv;
	}

	/**
	 * Returns null and records nothing when the backend does not resolve. Otherwise it builds the
	 * exit call, applies bound parameters, runs JdbcCallTracker.process for every exit-point type,
	 * records the result in the collector and returns it.
	 */
	private SnapshotExitCall convertExitCall(final appdynamics.pb.PHPAgentProtobufs.SnapshotExitCall protoExitCall) {
		ResolvedBackend rb = resolveBackend(protoExitCall.getBackendIdentifier());
		if (rb == null) {
			return null;
		}
		SnapshotExitCall rv = new SnapshotExitCall();
		TransactionExitPointType exitPointType = ExitCallHelper.toExitPointType(protoExitCall.getBackendIdentifier());
		rv.setType(exitPointType);
		rv.setExitPointName(ConfigKeys.keyFor(exitPointType, exitPointType));
		final String componentId = rb.getComponentId();
		rv.setToComponentId(componentId);
		rv.setDetailString(protoExitCall.getDetailString().toStringUtf8());
		rv.setProperties(ExitCallHelper.toProperties(protoExitCall.getPropertiesList()));
		final String errorDetailStr = protoExitCall.getErrorDetails().toStringUtf8();
		if (errorDetailStr != null && errorDetailStr.length() != 0) {
			rv.setErrorCount(1);
			rv.setErrorDetails(errorDetailStr);
		}
		rv.setTimeTakenInMillis(protoExitCall.getTimeTaken());
		rv.setSnapshotSequenceCounter(protoExitCall.getSequenceInfo());
		rv.setCount(protoExitCall.getCount());
		rv.setAddedToCG(false);

		// Handle prepared statement bind parameters
		if (protoExitCall.getBoundParameters() != null) {
			BoundParameters boundParameters = protoExitCall.getBoundParameters();

			// Same fall-through pattern as convertCallElement, except that OCI named parameters
			// are gathered into a name-to-value map and inlined into the detail string by
			// SqlBindInliner when raw SQL is enabled or AgentFlags.flag is set.
			switch (boundParameters.getType()) {
				case PREPARED_STATEMENT:
					rv.setPrepStmtValuesSubstituted(true);
					if (!AgentFlags.flag) {
						break;
					}
				case RAW_SQL:
					if (!RawSqlConfigListener.isRawSqlEnabled() && !AgentFlags.flag) {
						break;
					}
					rv.addBindVariables(ExitCallHelper.toBindVariables(boundParameters.getPosParametersList()));
					if (!AgentFlags.flag) {
						break;
					}
				case OCI_NAMED_PARAMETERS:
					if (RawSqlConfigListener.isRawSqlEnabled() || AgentFlags.flag) {
						// A repeated parameter name overwrites the earlier value; with
						// AgentFlags.flag set, only the first parameter is collected.
						HashMap<String, String> namedValues = new HashMap<String, String>();
						for (BoundParameters.OCINamedParameter namedParameter : boundParameters
								.getOciNamedParametersList()) {

							namedValues.put(namedParameter.getName().toStringUtf8(), namedParameter.getValue()
									.toStringUtf8());
							if (AgentFlags.flag) {
								break;
							}
						}

						String detailStringWithBind = SqlBindInliner.inlineBindValues(protoExitCall.getDetailString()
								.toStringUtf8(), namedValues);

						rv.setDetailString(detailStringWithBind);
						rv.setPrepStmtValuesSubstituted(true);
					}
				default:
					break;
			}
		}

		JdbcCallTracker.process(rv, true);

		this.collector.record(rv);
		return rv;
	}

	/**
	 * REGISTERED backends are resolved from the identifier alone; any other type first converts
	 * the unregistered backend's exit-call info. Both callers treat a null result as a reason to
	 * skip the exit call.
	 */
	private ResolvedBackend resolveBackend(BackendIdentifier backendIdentifier) {
		boolean registered = (backendIdentifier.getType() == BackendIdentifier.Type.REGISTERED);
		ExitCallInfo exitCallInfo = null;
		if (!registered) {
			exitCallInfo = ExitCallHelper.toExitCallInfo(backendIdentifier.getUnregisteredBackend().getExitCallInfo());
		}
		return AgentProxyService.resolveBackend(registered, backendIdentifier, false, exitCallInfo);
	}

	/**
	 * Appends class plus strings[1], then method, then strings[0], then the formatted file name;
	 * each part depends on its field being set, except strings[0], which is always appended.
	 */
	private String describeElement(appdynamics.pb.PHPAgentProtobufs.CallElement ce) {
		StringBuilder b = new StringBuilder();
		if (ce.hasKlass()) {
			b.append(ce.getKlass().toStringUtf8()).append(strings[1]);
		}
		if (ce.hasMethod()) {
			b.append(ce.getMethod().toStringUtf8());
		}
		b.append(strings[0]);

		if (ce.hasFileName()) {
			b.append(ExitCallHelper.formatFileName(ce.getFileName().toStringUtf8()));
		}
		return b.toString();
	}

	/**
	 * Four constants: [0] and [1] are separators in describeElement, [2] prefixes BT-data errors
	 * and [3] prefixes exit-call errors.
	 */
	private static final String[] strings;

	static {
		final String[] strs = new String[4];
		strs[0] = decode("");
		strs[1] = decode("");
		strs[2] = decode("");
		strs[3] = decode("");
		strings = strs;
	}

	private static String decode(String source) {
		return decodeString2(decodeString1(source));
	}

	private static char[] decodeString1(String source) {
		char[] result = source.toCharArray();
		// Only one-character inputs get this extra XOR with 0x12. decodeString2 also uses 18
		// (0x12) at index 0, so the two cancel and a one-character input comes back unchanged.
		if (result.length == 1) {
			result[0] = (char) (0x12 ^ result[0]);
		}
		return result;
	}

	private static String decodeString2(char[] source) {
		int i = 0;
		int length = source.length;
		while (i < length) {
			int i3 = 18;
			// The key repeats every five positions: index 3 uses 119, and index 7 (7 % 5 = 2) uses
			// 16; the default branch is never reached because i is never negative.
			switch (i % 5) {
			case 0:
				i3 = 18;
				break;
			case 1:
				i3 = 31;
				break;
			case 2:
				i3 = 16;
				break;
			case 3:
				i3 = 119;
				break;
			case 4:
				i3 = 18;
				break;
			default:
				break;
			}
			source[i] = (char) (i3 ^ source[i]);
			i++;
		}
		return new String(source).intern();
	}
}
