/*
 * Approves snapshots for business transactions that have a controller-supplied occurrence
 * threshold, up to that many per transaction, or for every request while the enabled flag is on.
 * updateRules replaces thresholds and names from a ConfigChangeEvent and resets the counts.
 * servicePropertyChanged sets the flag from a service property. As an Observer of the transaction
 * monitor, update reacts to development-mode changes. While controllerEnabled is true the flag is
 * forced on and the property value is parked in savedEnabled until development mode turns off. The
 * methods that change the flag are synchronized, but getDecision reads it without a lock.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.util.javaspecific.JavaLazyInit;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.LazyHolder;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class OnDemandSnapshotPolicy implements SnapshotListener, ConfigListener, ServicePropertyListener, Observer {
    private static final Logger logger;
    private static final String[] strings;
    /**
     * When true, getDecision approves every request whatever the thresholds say.
     */
    private final BooleanFlag enabled = new Flag(false);
    /**
     * Threshold per BT id, where 0 stands for DEFAULT_OCCURRENCE; updateRules replaces the whole
     * map instead of editing it.
     */
    private final LazyHolder<Map<Long, Integer>> occurrenceThresholds;
    /**
     * Approvals per BT id since the last updateRules call.
     */
    private final ActiveRequestMap<Long, Counter> counterByBt;
    /**
     * Name per BT id from the rules, attached to the settings of an approved snapshot.
     */
    private final ActiveRequestMap<Long, String> nameByBt;
    /**
     * Property value held back while development mode forces the flag on; restoreEnabledState
     * applies it later.
     */
    private boolean savedEnabled;
    /**
     * Last development-mode value received through update.
     */
    private boolean controllerEnabled;
    public static final int DEFAULT_OCCURRENCE = 3;

    public OnDemandSnapshotPolicy(String enabled) {
        this.occurrenceThresholds = (LazyHolder) new JavaLazyInit(new HashMap());
        this.counterByBt = new ActiveRequestMap();
        this.nameByBt = new ActiveRequestMap();
        // Feeds the constructor argument through the property-change path, so the flag starts from
        // configuration.
        this.servicePropertyChanged(strings[5], strings[2], enabled);
        // If the monitor already reports development mode, the flag is forced on before
        // registering; later changes arrive through update.
        boolean isControllerEnabled = TransactionMonitorService3.getTransactionMonitor().isDevelopmentMode();
        if (isControllerEnabled) {
            this.update((Observable) null, Boolean.valueOf(isControllerEnabled));
        }

        TransactionMonitorService3.getTransactionMonitor().registerObserver(this);
    }

    public SnapshotPolicy getSnapshotPolicy() {
        return SnapshotPolicy.ON_DEMAND;
    }

    public void updateBusinessTransactions(Collection<BusinessTransaction> txns) {
    }

    public void updateConfigurations(BTConfigurations configurations) {
    }

    public void applyRequestOptions(ConfigChangeEvent changeEvent) {
    }

    public SnapshotSettings getDecision(TransactionContext5 tx, long btId) {
        if (this.enabled.get()) {
            return new SnapshotSettings(true, DecisionReason.disabledReason());
        } else {
            Map<Long, Integer> thresholds = (Map) this.occurrenceThresholds.get();
            Integer occurrenceLimit = thresholds.get(Long.valueOf(btId));
            if (occurrenceLimit != null) {
                // A threshold of 0 falls back to 3 approvals.
                if (occurrenceLimit.intValue() == 0) {
                    occurrenceLimit = Integer.valueOf(DEFAULT_OCCURRENCE);
                }

                Counter counter = this.counterByBt.get(Long.valueOf(btId));
                if (counter == null) {
                    counter = new SimpleCounter(0);
                    Counter current = this.counterByBt.putIfAbsent(Long.valueOf(btId), counter);
                    if (current != null) {
                        counter = current;
                    }
                }

                // The get() check stops the counter from climbing once the limit is reached, and
                // the incrementAndGet check keeps concurrent callers that both passed the first
                // test from going over it. With limit 3, calls one to three are approved and every
                // later call is rejected until updateRules resets the counters.
                if (counter.get() < occurrenceLimit.intValue() &&
                        counter.incrementAndGet() <= occurrenceLimit.intValue()) {
                    // The rule's name is attached only when the rules supplied one for this id.
                    return this.nameByBt.get(Long.valueOf(btId)) == null ?
                            new SnapshotSettings(true, DecisionReason.thresholdReason()) :
                            new SnapshotSettings(true, DecisionReason.thresholdReason(), this.nameByBt.get(Long.valueOf(btId)));
                }
            }

            return SnapshotSettings.defaults;
        }
    }

    boolean hasThreshold(long btId) {
        return ((Map) this.occurrenceThresholds.get()).get(Long.valueOf(btId)) != null;
    }

    public synchronized void servicePropertyChanged(String serviceName, String event, String newValue) {
        boolean debug = AgentFlags.debugFlag;
        if (event.equals(strings[2])) {
            boolean oldValue;
            // A missing or empty value gives false; parseBoolean also gives false for any text
            // other than "true", ignoring case.
            if (StringUtils.isEmpty(newValue)) {
                oldValue = false;
                if (debug) {
                    oldValue = Boolean.parseBoolean(newValue);
                }
            } else {
                oldValue = Boolean.parseBoolean(newValue);
            }

            // In development mode the new value is only remembered, and the flag stays forced on
            // unless the debug flag is set.
            if (this.controllerEnabled) {
                this.savedEnabled = oldValue;
                if (debug) {
                    this.enabled.set(oldValue);
                }
            } else {
                this.enabled.set(oldValue);
            }

            if (logger.isDebugEnabled()) {
                logger.debug(strings[1] + Boolean.valueOf(oldValue).toString() + "");
            }
        }
    }

    public void updateRules(ConfigChangeEvent changeEvent) {
        boolean debug = AgentFlags.debugFlag;
        // Clearing first means an event without thresholds leaves no BT eligible, and every BT's
        // approval count starts over.
        this.nameByBt.clear();
        this.counterByBt.clear();
        this.occurrenceThresholds.set(new HashMap());
        Map rsp = changeEvent.getThresholds();
        if (rsp != null && rsp.size() > 0) {
            Map<Long, Integer> thresholds = new HashMap<>();
            for (Long key : (Set<Long>) rsp.keySet()) {
                // Element 0 of each value array is the name and element 1 is the threshold; a
                // non-numeric threshold throws NumberFormatException after the maps were already
                // cleared.
                Object[] val = (Object[]) rsp.get(key);
                thresholds.put(key, Integer.parseInt(val[1].toString()));
                this.nameByBt.put(key, (String) val[0]);
                if (debug) {
                    break;
                }
            }

            // The map is filled locally before it is installed in the holder.
            this.occurrenceThresholds.set(thresholds);
        }
    }

    public int parseTrailingNumber(String valueToParse) {
        // Parses the text starting two characters after the last occurrence of the marker; no
        // marker gives 0, and non-numeric text throws NumberFormatException.
        int lastIndex = valueToParse.lastIndexOf(strings[3]);
        return lastIndex != -1 ? Integer.parseInt(valueToParse.substring(lastIndex + 2)) : 0;
    }

    public static String stripSuffix(String valueToParse) {
        try {
            return valueToParse.substring(0, valueToParse.indexOf(""));
        } catch (Exception e) {
            // On any failure the input comes back unchanged after a warning.
            logger.warn(strings[0], e);
            return valueToParse;
        }
    }

    String getNameById(long btId) {
        return this.nameByBt.get(Long.valueOf(btId));
    }

    public synchronized void update(Observable observable, Object o) {
        if (o instanceof Boolean) {
            // Turning development mode on saves the current flag and forces it on; turning it off,
            // or the debug flag, restores the saved value.
            this.controllerEnabled = ((Boolean) o).booleanValue();
            logger.info(String.format(strings[4], Boolean.toString(this.controllerEnabled)));
            if (this.controllerEnabled) {
                this.saveEnabledState();
                if (!AgentFlags.debugFlag) {
                    return;
                }
            }
            this.restoreEnabledState();
        }

    }

    private void saveEnabledState() {
        // The current value must be saved before the flag is forced to true, or the saved value
        // would always be true.
        this.savedEnabled = this.enabled.get();
        this.enabled.set(true);
    }

    private void restoreEnabledState() {
        this.enabled.set(this.savedEnabled);
    }

    // Decoding of the obfuscated string constants.
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xe;
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        strings = new String[]{xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }
}
