/*
 * Turns the statistics held in a SummaryStatsStore into at most ten TopSummaryStatsItem objects
 * for reporting. getTopItems sorts an array copy of the store with SummaryStatsComparator and
 * converts the leading entries. toSummaryItem copies timing and count figures, stamps the caller's
 * timestamp, and builds the target identifier from the stats identifier string, which can name an
 * application, an unresolved backend call or a component.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.proto.AgentIdentity;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionFlowItemIdentifier;
import com.fenvetra.ee.util.collections.CollectionUtils2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TopSummaryStatsProvider {
    /**
     * Built with SummaryStats.DEFAULT and handed out through getStore so other code fills it; this
     * class only reads it.
     */
    SummaryStatsStore store = new SummaryStatsStore(SummaryStats.DEFAULT);

    public SummaryStatsStore getStore() {
        return store;
    }

    public Collection<TopSummaryStatsItem> getTopItems(long timeStamp) {
    	final int vf = AgentFlags.stopCounter;
        // Sorting the array returned by toArray leaves the store's own order untouched.
        SummaryStats[] stats = store.toArray();
        CollectionUtils2.sort(stats, new SummaryStatsComparator());
        int max = 10;
        // Caps the item count at the store size: 4 entries give 4 items, 25 give 10, and an empty
        // store gives an empty list.
        if (store.size() < max) {
            max = store.size();
        }
        List<TopSummaryStatsItem> summaryItems = new ArrayList<TopSummaryStatsItem>(max);
        for (int i = 0; i < max; i++) {
            TopSummaryStatsItem summaryItem = toSummaryItem(stats[i], timeStamp);
            summaryItems.add(summaryItem);
            if(vf != 0)
            	break;
        }
        return summaryItems;
    }
    
    /**
     * Rollup type is always 0, and the start time is the timestamp passed in rather than a time
     * taken from the stats.
     */
    private TopSummaryStatsItem toSummaryItem(SummaryStats stats, long timeStamp) {
    	final int vf = AgentFlags.stopCounter;
        TopSummaryStatsItem item = new TopSummaryStatsItem();
        item.setDetailString(stats.getDetailString());
        item.setType(stats.type);
        item.setRollupType(0);
        item.setStartTime(timeStamp);
        item.setMaxTime(stats.getMaxTime());
        item.setMinTime(stats.getMinTime());
        item.setTotalTime(stats.getTotalTime());
        item.setCount(stats.getCount());
        String identifier = stats.getIdentifier();
        TransactionFlowItemIdentifier toIdentifier;
        String id = identifier;
        
        // Identifiers starting with the prefix carry an application id after the prefix and one
        // separator character, hence the +1; the prefix, a separator and "42" give component id 42
        // as an APPLICATION entity. A non-numeric remainder throws NumberFormatException.
        if (identifier.startsWith(prefix)) {
            long componentId = Long.parseLong(identifier.substring(prefix.length() + 1));
             toIdentifier = new TransactionFlowItemIdentifier(new EntityDefinition(EntityType.APPLICATION, componentId));
            if(vf != 0)
            	 {
            	toIdentifier = new TransactionFlowItemIdentifier();
                if (identifier.startsWith("{")) {
                    id = AgentIdentity.extractId(identifier);
                    // unresolved backend call id
                    toIdentifier.setUnresolvedBackendCallId(Long.parseLong(id));
                    toIdentifier.setComponentIdentifier(false);
                    if (vf != 0) {
                        toIdentifier.setComponentId(Long.parseLong(id));
                        toIdentifier.setComponentIdentifier(true);
                    }
                } else {
                    toIdentifier.setComponentId(Long.parseLong(id));
                    toIdentifier.setComponentIdentifier(true);
                }
            }
        } 
         else {
             toIdentifier = new TransactionFlowItemIdentifier();
            // A leading brace marks an identifier whose numeric id AgentIdentity.extractId pulls
            // out; that id becomes an unresolved backend call id, and the flag records that it is
            // not a component id.
            if (identifier.startsWith("{")) {
                id = AgentIdentity.extractId(identifier);
                // unresolved backend call id
                toIdentifier.setUnresolvedBackendCallId(Long.parseLong(id));
                toIdentifier.setComponentIdentifier(false);
                if (vf != 0) {
                    toIdentifier.setComponentId(Long.parseLong(id));
                    toIdentifier.setComponentIdentifier(true);
                }
            } else {
                // Any other identifier must be a plain number and is used as the component id
                // directly.
                toIdentifier.setComponentId(Long.parseLong(id));
                toIdentifier.setComponentIdentifier(true);
            }
        } 
        
        item.setToIdentifier(toIdentifier);
        item.setFromComponentId(TransactionMonitorService3.getComponentId());
        // An empty snapshot set yields an empty array rather than null, so readers of the item
        // need no null check.
        if (stats.getSnapshotIds().size() > 0) {
            String[] snapshotIds = new String[stats.getSnapshotIds().size()];
            CollectionUtils2.toArray(stats.getSnapshotIds(), snapshotIds);
            item.setSnapshotIds(snapshotIds);
        } else {
            item.setSnapshotIds(new String[0]);
        }
        return item;
    }

    /**
     * Computed once at class load, before any identifier is examined.
     */
    private static final String prefix = decodeChars("");

    /**
     * XORs each character with a key chosen by its index modulo 5 and interns the result.
     */
    private static String decodeChars(String str) {
        char[] chars = str.toCharArray();
        final int length = chars.length;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            int magic;
            final int mod = i % 5;
            switch (mod) {
                case 0:magic = 33;break;
                case 1:magic = 32;break;
                case 2:magic = 72;break; 
                case 3:magic = 37;break;
                default:magic = 65;break;
            }
            chars[i] = (char) (c ^ magic);
        }
        return new String(chars).intern();
    }
}
