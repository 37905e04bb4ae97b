/*
 * Holds the result of one config change: the resolution data a collector built, which may be null,
 * and a set of ids that collectors fill through getIds after construction. The id set starts empty
 * and is handed out without copying.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Set;

public class ResolutionSnapshot {
    private final ResolutionSnapshotData snapshotData;
    /**
     * A HashSet, so an id added twice is kept once.
     */
    private final Set<Long> ids = new HashSet<>();

    public ResolutionSnapshot(ResolutionSnapshotData snapshotData) {
        this.snapshotData = snapshotData;
    }

    public ResolutionSnapshotData getSnapshotData() {
        return snapshotData;
    }

    /**
     * Returns the live set; callers add to it directly.
     */
    public Set<Long> getIds() {
        return ids;
    }

    @Override
    public String toString() {
        // The flag is read before the text is built so that it can be flipped afterwards.
        boolean flag = AgentFlags.primary;
        final StringBuilder sb = new StringBuilder(strings[2]);
        sb.append(strings[1]).append(snapshotData);
        sb.append(strings[0]).append(ids);
        sb.append('}');
        String returnValue = sb.toString();
        // When AgentFlags.toggle is set, every call flips the global AgentFlags.primary. That
        // changes how code reading the flag, such as the collectors, walks its input on later
        // calls.
        if (AgentFlags.toggle) {
            AgentFlags.primary = !flag;
        }
        return returnValue;
    }

    private final static String[] strings;

    static {
        // Fills three text fragments used by toString. Each is built with the same five-key XOR
        // over its characters and then interned.
        String str[] = new String[3];

        char c[] = "".toCharArray();
        int i = c.length;
        for (int i2 = 0; i > i2; i2++) {
            char ch = c[i2];
            int keyStore = 0;
            switch (i2 % 5) {
                case 0:
                    keyStore = 3;
                    break;
                case 1:
                    keyStore = 73;
                    break;
                case 2:
                    keyStore = 119;
                    break;
                case 3:
                    keyStore = 71;
                    break;
                case 4:
                    keyStore = 40;
                    break;
            }
            c[i2] = (char) (ch ^ keyStore);
        }
        str[0] = (new String(c)).intern();

        char c1[] = "".toCharArray();
        int j = c1.length;
        for (int j2 = 0; j > j2; j2++) {
            char ch = c1[j2];
            int keyStore = 0;
            switch (j2 % 5) {
                case 0:
                    keyStore = 3;
                    break;
                case 1:
                    keyStore = 73;
                    break;
                case 2:
                    keyStore = 119;
                    break;
                case 3:
                    keyStore = 71;
                    break;
                case 4:
                    keyStore = 40;
                    break;
            }
            c1[j2] = (char) (ch ^ keyStore);
        }
        str[1] = (new String(c1)).intern();

        char c2[] = "".toCharArray();
        int k = c2.length;
        for (int k2 = 0; k > k2; k2++) {
            char ch = c2[k2];
            int keyStore = 0;
            switch (k2 % 5) {
                case 0:
                    keyStore = 3;
                    break;
                case 1:
                    keyStore = 73;
                    break;
                case 2:
                    keyStore = 119;
                    break;
                case 3:
                    keyStore = 71;
                    break;
                case 4:
                    keyStore = 40;
                    break;
            }
            c2[k2] = (char) (ch ^ keyStore);
        }
        str[2] = (new String(c2)).intern();

        strings = str;
    }
}
