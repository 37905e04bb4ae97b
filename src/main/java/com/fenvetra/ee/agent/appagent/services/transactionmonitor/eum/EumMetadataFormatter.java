/*
 * Turns EUM metadata entries into strings made of a key label followed by the value. formatEntry
 * builds one such string from getKeyLabel and the value, and formatAll applies it to every entry
 * of a map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EumMetadataFormatter {

    public EumMetadataFormatter(){

    }

    /**
     * Labels are emitted only when cleanEumSkip is true; otherwise each listed key gets an empty
     * label, so the entry is the bare value. A key outside the seven cases raises
     * IllegalArgumentException, and a null key raises NullPointerException from the enum switch.
     */
    public static String getKeyLabel(EUMMetadataKey key, boolean cleanEumSkip) {

        switch (key){

            case TIMESTAMP:
                return (cleanEumSkip ? strings[6] : "");
            case ENTRY:
                return (cleanEumSkip ? strings[1] : "");
            case METRIC_STATS:
                return (cleanEumSkip ? strings[0] : "");
            case CLEAR:
                return (cleanEumSkip ? strings[7] : "");
            case COOKIES:
                return (cleanEumSkip ? strings[5] : "");
            case SIZE:
                return (cleanEumSkip ? strings[3] : "");
            case CHECKSUM:
                return (cleanEumSkip ? strings[4] : "");
            default:
                throw new IllegalArgumentException(strings[2]);

        }
    }

    public static String formatEntry(EUMMetadataKey key, Object metadataValue, boolean
            cleanEumSkip) {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getKeyLabel(key, cleanEumSkip));
        // StringBuilder.append(Object) renders a null value as the text null.
        stringBuilder.append(metadataValue);
        return stringBuilder.toString();

    }

    public static List<String> formatAll(final Map<EUMMetadataKey, Object> metadataMap, final boolean
            cleanEumSkip) {

        // The list follows the map's keySet iteration order and is presized to the map's size.
        final List<String> formattedMetadataAttributes = new ArrayList<String>(metadataMap.size());

        for (final EUMMetadataKey eumMetadataKey : metadataMap.keySet()) {

            formattedMetadataAttributes.add(formatEntry(eumMetadataKey, metadataMap.get
                    (eumMetadataKey), cleanEumSkip));

        }

        return formattedMetadataAttributes;

    }

private static final String[] strings = { "", "", "", "", "", "", "", "" };

}
