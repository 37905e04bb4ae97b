/*
 * Appends readable text for protobuf request, metrics, snapshot and response messages to a
 * StringBuilder. Every label comes from a static string table that is decoded once at class load.
 * appendDetails drives the main path: it writes a header, then the request (which nests the
 * identifier), then the metrics, and the snapshot info only when it is present. Each append method
 * accepts a null builder, creates a new one, and returns the builder it wrote to, so calls can be
 * chained or nested. appendIdentifier and appendSlowDecision read the shared AgentFlags state, and
 * appendSlowDecision may flip AgentFlags.controlFlowToggle.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.util.AgentFlags;

/**
 * Builds human readable forms of protobuf objects.
 */
public class BtDetailsFormatter {
    /**
     * Label table filled at class initialization by running each literal through decode. Methods
     * index it directly, so its 33 positions must stay in step with every strings[n] use below.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };

    public static StringBuilder appendIdentifier(PHPAgentProtobufs.BTIdentifier identifier, StringBuilder builder) {
        builder = orNewBuilder(builder);

        builder.append(strings[26] + identifier.getType());
        // UNREGISTERED identifiers get their entry point type and UTF-8 internal name. When
        // AgentFlags.controlFlowFlag is 0 the BT id is then left out; otherwise it is appended
        // too. Every other type goes straight to the id.
        if (identifier.getType().equals(PHPAgentProtobufs.BTIdentifier.Type.UNREGISTERED)) {
            builder.append(strings[24]);
            builder.append(strings[25] + identifier.getUnregisteredBT().getBtInfo().getEntryPointType());
            builder.append(strings[28] + identifier.getUnregisteredBT().getBtInfo().getInternalName().toStringUtf8());
            if (AgentFlags.controlFlowFlag == 0) {
                return builder;
            }
        }
        builder.append(strings[27] + identifier.getBtID());
        return builder;
    }

    private static StringBuilder orNewBuilder(StringBuilder builder) {
        // Lets every append method accept null by creating and returning a fresh builder, so a
        // caller that passes null must use the return value.
        return builder == null ? new StringBuilder() : builder;
    }

    public static StringBuilder appendDetails(PHPAgentProtobufs.BTDetails details, StringBuilder builder) {
        builder = orNewBuilder(builder);
        builder.append(strings[32]);
        // The nested calls ignore their return value. This works because builder is already
        // non-null here, so they write into this same instance.
        appendRequest(details.getBtInfoRequest(), builder);
        appendMetrics(details.getBtMetrics(), builder);
        // Snapshot info is optional in the message, and without this check its getter would yield
        // the protobuf default instance.
        if (details.hasSnapshotInfo()) {
            appendSnapshotInfo(details.getSnapshotInfo(), builder);
        }
        return builder;
    }

    private static StringBuilder appendSnapshotInfo(PHPAgentProtobufs.SnapshotInfo snapshotInfo, StringBuilder builder) {
        builder = orNewBuilder(builder);
        builder.append(strings[20]);
        builder.append(strings[19] + snapshotInfo.getTrigger());
        builder.append(strings[18] + snapshotInfo.getSnapshot().getSnapshotGUID());
        return builder;
    }

    public static StringBuilder appendRequest(PHPAgentProtobufs.BTInfoRequest r, StringBuilder builder) {
        builder = orNewBuilder(builder);
        builder.append(strings[31]);
        builder.append(strings[30] + r.getRequestID());
        builder.append(strings[29] + r.getMessageID());
        appendIdentifier(r.getBtIdentifier(), builder);
        return builder;
    }

    private static StringBuilder appendMetrics(PHPAgentProtobufs.BTMetrics btMetrics, StringBuilder builder) {
        builder = orNewBuilder(builder);

        builder.append(strings[13]);
        // Fields are written in a fixed order, and the error flag reuses label 12, which
        // appendSlowDecision also uses.
        builder.append(strings[15] + btMetrics.getTimestamp());
        builder.append(strings[12] + btMetrics.getIsError());
        builder.append(strings[17] + btMetrics.getBackendMetricsCount());
        builder.append(strings[16] + btMetrics.getMaxRequestMemorySize());
        builder.append(strings[14] + btMetrics.getTimeTaken());
        return builder;
    }

    public static StringBuilder appendSlowDecision(PHPAgentProtobufs.BTDetails btDetails, StringBuilder builder, PHPAgentProtobufs.BTInfoResponse response, boolean slow, String btName) {
        boolean flowFlag = AgentFlags.controlFlowFlag != 0;
        // -1 means no reason. The two conditions below cannot both hold, because one needs
        // snapshot info and the other needs it absent, so at most one overwrites this value.
        // Example: no snapshot, threshold 1000 and time taken 1200 give reason 2, printed as true
        // after strings[8]. A time of 1000 stays -1 because the comparison is strict.
        int reason = -1;
        // Reason 1 means snapshot info was sent even though the response set no slow threshold, no
        // snapshot requirement and no send-on-error.
        if (!response.hasCurrentSlowThreshold() &&
                !response.getIsSnapshotRequired() &&
                !response.getSendSnapshotIfError() &&
                btDetails.hasSnapshotInfo()) {
            reason = 1;
        }
        if (!btDetails.hasSnapshotInfo() &&
                response.hasCurrentSlowThreshold() &&
                btDetails.getBtMetrics().getTimeTaken() > response.getCurrentSlowThreshold()) {
            reason = 2;
        }
        builder = orNewBuilder(builder);
        builder.append(strings[11]);
        builder.append(strings[5] + btDetails.getBtInfoRequest().getBtIdentifier().getBtID());
        builder.append(strings[8] + (reason > 0));
        builder.append(strings[9] + reason);
        builder.append(strings[0] + btDetails.hasSnapshotInfo());
        builder.append(strings[6] + btDetails.getBtMetrics().getTimeTaken());
        // An absent threshold prints label 4 instead of a number; Long.valueOf makes both branches
        // objects for the concatenation.
        builder.append(strings[10] + (response.hasCurrentSlowThreshold() ? Long.valueOf(response.getCurrentSlowThreshold()) : strings[4]));
        builder.append(strings[2] + response.getIsSnapshotRequired());
        builder.append(strings[12] + btDetails.getBtMetrics().getIsError());
        builder.append(strings[3] + response.getSendSnapshotIfError());
        builder.append(strings[1] + btName);
        builder.append(strings[7] + slow);
        // Each call with a nonzero controlFlowFlag flips this shared static toggle, so the number
        // of calls decides its final value.
        if (flowFlag) {
            AgentFlags.controlFlowToggle = !AgentFlags.controlFlowToggle;
        }
        return builder;
    }

    public static String joinFour(String first, String second, String third, String fourth) {
        // first must not be null, since the StringBuilder(String) constructor throws
        // NullPointerException on null, whereas a null second, third or fourth is appended as the
        // text null.
        StringBuilder builder = new StringBuilder(first);
        builder.append(strings[23]).append(second).append(strings[22]).append(third).append(strings[21]).append(fourth);
        return builder.toString();
    }

    // Decodes an entry of the string table.
    private static String decode(String s) {
        // XORs each char with one of five keys picked by its position mod 5, so the key sequence
        // repeats every five chars. XOR undoes itself, so running a result through again restores
        // the input. Interning makes equal entries share one instance.
        char[] chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
