/*
 * Stateless static converters, each taking one protobuf message or list from the language agents
 * and returning the Java agent's object. One method instead goes the other way, from the
 * controller's Python error configuration into the agents' ErrorConfig. Enum values arrive as
 * strings and are mapped with valueOf, so an unknown name throws IllegalArgumentException. Lists
 * keep their order when converted to arrays, maps or lists.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorCodeException;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.PythonErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcCallElementBTData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.javaspecific.CompatList;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the language agents' protobuf messages into the Java agent's own types, and the controller's error
 * configuration into the message the agents get.
 */
public final class ExitCallHelper {
    private ExitCallHelper() {
    }

    /** The exit call an unregistered backend was seen with. */
    public static ExitCallInfo toExitCallInfo(PHPAgentProtobufs.ExitCallInfo info) {
        // Both property lists become insertion-ordered maps keyed by name. The display name is set
        // only when the message carries one.
        ExitCallInfo exitCallInfo = new ExitCallInfo(TransactionExitPointType.valueOf(info.getExitPointType()),
                toMap(info.getIdentifyingPropertiesList()), toMap(info.getOptionalPropertiesList()));
        if (info.hasDisplayName()) {
            exitCallInfo.setDisplayName(info.getDisplayName());
        }
        return exitCallInfo;
    }

    /** The exit point type of a backend, registered (the controller's type) or not (the type it was seen as). */
    public static TransactionExitPointType toExitPointType(PHPAgentProtobufs.BackendIdentifier backend) {
        // REGISTERED reads the registered backend's type. Any other Type reads the type from the
        // unregistered backend's exit call info.
        String type = backend.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED
                ? backend.getRegisteredBackend().getExitPointType()
                : backend.getUnregisteredBackend().getExitCallInfo().getExitPointType();
        return TransactionExitPointType.valueOf(type);
    }

    public static NameValuePair[] toProperties(List<Common.NameValuePair> properties) {
        // The array is filled in list order, and an empty list gives an empty array.
        NameValuePair[] result = new NameValuePair[properties.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new NameValuePair(properties.get(i).getName(), properties.get(i).getValue());
        }
        return result;
    }

    /** The positional parameters of a prepared statement, as text. */
    public static Object[] toBindVariables(List<ByteString> parameters) {
        Object[] result = new Object[parameters.size()];
        for (int i = 0; i < result.length; i++) {
            // Each parameter's bytes are decoded as UTF-8, with invalid sequences becoming
            // replacement characters rather than errors.
            result[i] = parameters.get(i).toStringUtf8();
        }
        return result;
    }

    /** The file's name without its directories. */
    public static String formatFileName(String path) {
        // Whichever separator comes last counts, so "/var/www/index.php" gives "index.php" and
        // "C:\app\x.py" gives "x.py". A path with no separator is returned whole, and one ending
        // in a separator gives "".
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** The exits of the upstream tiers of a cross-tier call, the first tier first. */
    public static CompatList<ExitPointDescriptor> toCorrelationList(PHPAgentProtobufs.Correlation correlation) {
        CompatList<ExitPointDescriptor> links = new CompatList<ExitPointDescriptor>();
        for (PHPAgentProtobufs.CorrelationLink link : correlation.getLinksList()) {
            // The link's name is passed as both the second and the fourth constructor argument.
            links.add(new ExitPointDescriptor(link.getComponentID(), link.getName(),
                    TransactionExitPointType.valueOf(link.getExitPointType()), link.getName()));
        }
        return links;
    }

    public static TransactionEntryPointType toEntryPointType(EPType.EntryPointType type) {
        // This relies on the two enums sharing constant names, and throws IllegalArgumentException
        // for any EPType constant missing from TransactionEntryPointType.
        return TransactionEntryPointType.valueOf(type.name());
    }

    /** What a Python agent needs of the controller's error detection configuration. */
    public static PHPAgentProtobufs.ErrorConfig.Builder toErrorConfigBuilder(PythonErrorConfiguration config) {
        // The mark flag is always set. Each of the four lists is null-checked, and a null list
        // leaves its repeated field empty.
        PHPAgentProtobufs.ErrorConfig.Builder builder = PHPAgentProtobufs.ErrorConfig.newBuilder()
                .setMarkTransactionAsErrorOnErrorMessageLog(config.isMarkTransactionAsErrorOnErrorMessageLog());
        if (config.getIgnoreExceptions() != null) {
            for (String name : config.getIgnoreExceptions()) {
                builder.addIgnoredExceptions(name);
            }
        }
        if (config.getIgnoreExceptionMsgPatterns() != null) {
            for (StringMatch match : config.getIgnoreExceptionMsgPatterns()) {
                // Message patterns go through StringMatchConverter. Logger and exception names are
                // copied as they are.
                builder.addIgnoredExceptionMessages(StringMatchConverter.convert(match));
            }
        }
        if (config.getIgnoreLoggerNames() != null) {
            for (String name : config.getIgnoreLoggerNames()) {
                builder.addIgnoredLoggerNames(name);
            }
        }
        if (config.getIgnoreLoggerMsgPatterns() != null) {
            for (StringMatch match : config.getIgnoreLoggerMsgPatterns()) {
                builder.addIgnoredLoggerMessages(StringMatchConverter.convert(match));
            }
        }
        return builder;
    }

    /** The business transactions a process snapshot's calls belong to. */
    public static ProcCallElementBTData[] convertBtCalls(List<PHPAgentProtobufs.ProcCallElemBTData> btCalls) {
        // One fresh DTO per entry, with totalTimeTaken stored as totalTime.
        ProcCallElementBTData[] result = new ProcCallElementBTData[btCalls.size()];
        for (int i = 0; i < result.length; i++) {
            PHPAgentProtobufs.ProcCallElemBTData call = btCalls.get(i);
            result[i] = new ProcCallElementBTData();
            result[i].setBtID(call.getBtID());
            result[i].setBtSnapGUID(call.getBtSnapGUID());
            result[i].setCount(call.getCount());
            result[i].setTotalTime(call.getTotalTimeTaken());
        }
        return result;
    }

    /** Each exception a language agent reported, as the error the Java agent records. */
    public static List<ErrorCodeException> convertExceptionInfo(PHPAgentProtobufs.ExceptionInfo info) {
        // Presized to the exception count. Each Thrown's klass, message and line fill the same
        // constructor slots that ErrorMessageHandler fills with level, message and line.
        List<ErrorCodeException> result = new ArrayList<ErrorCodeException>(info.getExceptionsCount());
        for (PHPAgentProtobufs.ExceptionInfo.Thrown thrown : info.getExceptionsList()) {
            result.add(new ErrorCodeException(thrown.getKlass(), null, thrown.getMessage(), thrown.getLineNumber()));
        }
        return result;
    }

    private static Map<String, String> toMap(List<Common.NameValuePair> pairs) {
        // A duplicate name keeps its first position in the map but ends up with the last value
        // seen.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Common.NameValuePair pair : pairs) {
            map.put(pair.getName(), pair.getValue());
        }
        return map;
    }
}
