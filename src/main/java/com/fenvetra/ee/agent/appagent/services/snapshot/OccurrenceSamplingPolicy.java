/*
 * Picks every nth occurrence of a business transaction for a snapshot. updateConfigurations
 * rebuilds a BatchCountHolder for each transaction whose collection policy enables occurrence
 * sampling. getDecision takes the interval from that holder, bumps a per-transaction sequence
 * counter, and approves when the count is a multiple of the interval. A single activeCounter
 * shared by all transactions caps approvals at MAX_CONCURRENT. A ResetTask is scheduled with this
 * policy every 60 seconds and can reach that counter through getActiveCounter.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BatchCountHolder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.SimpleCounter;
import com.fenvetra.ee.util.javaspecific.SimpleLongCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.EnvironmentInfo;

import java.util.Iterator;

/**
 * We need sequences of the following form.
 * For a nth occurrence interval of 5, we'd need this sequence 0,0,0,0,T
 * For a nth occurrence interval of 2, we'd need this sequence 0,T
 * For a nth occurrence interval of 10, we'd need this sequence 0,0,0,0,0,0,0,0,0,T
 */
public class OccurrenceSamplingPolicy implements SnapshotListener {
  /**
   * Cap on approvals counted by activeCounter; once it is reached, getDecision returns defaults
   * until the counter is lowered from outside this class.
   */
  public static final int MAX_CONCURRENT = 10;

  /**
   * Only transactions with occurrence sampling enabled have an entry; a missing entry means no
   * sampling.
   */
  private ActiveRequestMap<Long, BatchCountHolder> occurrenceCounters;
  /**
   * Sequence counters survive configuration updates, because updateConfigurations clears only
   * occurrenceCounters.
   */
  private ActiveRequestMap<Long, LongCounter> sequenceCounters;
  private Counter activeCounter;
  private static final String[] strings;

  static {
    String[] decoded = new String[3];
    String[] encoded = {"", "", ""};
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 73;
            break;
          case 1:
            key = 118;
            break;
          case 2:
            key = 7;
            break;
          case 3:
            key = 16;
            break;
          default:
            key = 124;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      decoded[n] = new String(chars).intern();
    }
    strings = decoded;
  }

  public OccurrenceSamplingPolicy(EnvironmentInfo environment) {
    occurrenceCounters = new ActiveRequestMap();
    sequenceCounters = new ActiveRequestMap();
    activeCounter = new SimpleCounter(0);
    // The reset task first runs after 60 seconds and then every 60 seconds.
    environment.schedule(new ResetTask(this), 60L, 60L, AgentTimeUnit.SECONDS);
  }

  public SnapshotPolicy getSnapshotPolicy() {
    return SnapshotPolicy.OCCURRENCE_SAMPLING;
  }

  public void updateConfigurations(BTConfigurations configurations) {
    boolean debug = AgentFlags.debugFlag;
    // Clearing first drops transactions whose occurrence sampling was switched off or that are no
    // longer in the configuration.
    this.occurrenceCounters.clear();
    Iterator iterator = configurations.getConfigurations().keySet().iterator();

    while (iterator.hasNext()) {
      Long i = (Long) iterator.next();
      BTConfiguration btConfig = configurations.getConfigurations().get(i);
      SnapshotCollectionPolicy snapshotCollectionPolicy = btConfig.getPolicy();
      if (snapshotCollectionPolicy.isOccuranceSnapshotCollectionEnabled()) {
        this.occurrenceCounters
            .put(i, new BatchCountHolder(snapshotCollectionPolicy.getNthOccurance()));
      }

      // With the debug flag set, the loop stops after the first configuration entry.
      if (debug) {
        break;
      }
    }

  }

  public SnapshotSettings getDecision(TransactionContext5 tx, long btId) {
    BatchCountHolder btCounter = this.occurrenceCounters.get(btId);
    // -1 marks a transaction without occurrence sampling; any other value is the interval used as
    // the modulus below.
    int occurrences = btCounter == null ? -1 : btCounter.next();
    if (occurrences != -1) {
      LongCounter sequenceCounter = this.sequenceCounters.get(btId);
      if (sequenceCounter == null) {
        sequenceCounter = new SimpleLongCounter(0L);
        // putIfAbsent keeps one counter per id when two threads create one at once; the losing
        // thread adopts the stored counter.
        LongCounter current = this.sequenceCounters.putIfAbsent(btId, sequenceCounter);
        if (current != null) {
          sequenceCounter = current;
        }
      }

      sequenceCounter.incrementAndGet();
      // With interval 5, counts 1 to 4 are rejected and count 5 is approved (5 % 5 == 0), then 10,
      // 15 and so on; each approval also needs fewer than 10 active snapshots.
      if (sequenceCounter.get() % occurrences == 0L &&
          this.activeCounter.get() < MAX_CONCURRENT) {
        this.activeCounter.incrementAndGet();
        return new SnapshotSettings(true, DecisionReason.occurrenceReason(occurrences));
      }
    }

    return SnapshotSettings.defaults;
  }

  @Override
  public String toString() {
    return strings[2] + this.occurrenceCounters +
        strings[1] + this.sequenceCounters + strings[0] +
        this.activeCounter + '}';
  }

  // Accessor for the counter of snapshots taken in the current period.
  static Counter getActiveCounter(OccurrenceSamplingPolicy policy) {
    return policy.activeCounter;
  }
}
