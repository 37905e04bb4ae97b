/*
 * Keeps known service endpoints in three bounded in-memory indexes: by name key, by registered id,
 * and by type to a set of name keys. It also registers each new endpoint with a WarningCounter
 * store that issues its id. store() checks per-type throttling, then registers, then indexes the
 * endpoint. remove() looks the endpoint up by id, drops it from the indexes and unregisters it.
 * Thresholds, queue limit and minimum call count are volatile settings read on each call, and
 * changing either threshold clears every index.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EndpointRegistration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.WarningCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.ConcurrentSet;
import com.fenvetra.ee.agent.util.BoundedCacheMap;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class ServiceEndpointCache
  implements ServiceEndpointStore
{
  private static final Logger logger  = Logger.getLogger(decode(toChars("")));
  public static final String mapKeyName = decode(toChars(""));
  public static final String countKeyName = decode(toChars(""));
  public static final String idCacheKey = decode(toChars(""));
  public static final String nameCacheKey = decode(toChars(""));
  public static final String typeCacheKey = decode(toChars(""));
  private static final String[] messages = {
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
  public static final int DEFAULT_SYNC_THRESHOLD = 25;
  public static final int DEFAULT_ASYNC_THRESHOLD = 40;
  public static final int DEFAULT_MIN_CALL_COUNT = 1;
  public static final int DEFAULT_QUEUE_LIMIT = 100;
  public static final int MAX_CACHE_SIZE = 2000;
  private volatile int syncThreshold = DEFAULT_SYNC_THRESHOLD;
  private volatile int asyncThreshold = DEFAULT_ASYNC_THRESHOLD;
  private volatile int minCallCount = DEFAULT_MIN_CALL_COUNT;
  private volatile int queueLimit = DEFAULT_QUEUE_LIMIT;
  private volatile boolean enabled = true;
  /**
   * Count of distinct name keys added since the last clear. It rises only when a name key is new
   * and falls on remove.
   */
  private volatile int size = 0;
  private final BoundedCacheMap<String, ServiceEndpoint> endpointsByName;
  private final BoundedCacheMap<Long, ServiceEndpoint> endpointsById;
  /**
   * Per-type sets of name keys; their sizes are what isThrottled compares against the thresholds.
   */
  private final BoundedCacheMap<ServiceEndpointType, ConcurrentSet<String>> endpointsByType;
  /**
   * Issues endpoint ids on register, and its limit flag decides whether a just-registered endpoint
   * is cached locally.
   */
  private final WarningCounter store;
  private final TransactionMonitor listener;

  public ServiceEndpointCache(WarningCounter store, TransactionMonitor agentContext, AgentConfiguration agentConfig)
  {
    int flag = AgentFlags.guardFlag ? 1 : 0;
    this.store = store;
    this.listener = agentContext;

    this.size = 0;
    // All three indexes are capped at 2000 entries and report to the transaction monitor. The name
    // index uses a different bounds policy from the id and type indexes.
    this.endpointsByName = new BoundedCacheMap(2000, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, messages[0], messages[2], this.listener);

    this.endpointsById = new BoundedCacheMap(2000, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, messages[0], messages[1], this.listener);

    this.endpointsByType = new BoundedCacheMap(2000, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, messages[0], messages[3], this.listener);

    this.endpointsByName.setReportingEnabled(true);
    this.endpointsByType.setReportingEnabled(true);
    this.endpointsById.setReportingEnabled(true);

    if (flag != 0) AgentFlags.toggled = !AgentFlags.toggled;
  }

  /**
   * Clearing first empties every index, so throttling counts start again from zero under the new
   * threshold.
   */
  public void setSyncThreshold(int threshold) {
    clear();
    this.syncThreshold = threshold;
  }

  public void setAsyncThreshold(int threshold) {
    clear();
    this.asyncThreshold = threshold;
  }

  /**
   * Unlike the thresholds, changing the queue limit leaves the indexes intact. In this class the
   * value is only used in the log message when the store's limit is reached.
   */
  public void setQueueLimit(int limit) {
    this.queueLimit = limit;
  }

  public void setMinCallCount(int minCallCount) {
    this.minCallCount = minCallCount;
  }

  public int getSyncThreshold() {
    return this.syncThreshold;
  }

  public int getAsyncThreshold() {
    return this.asyncThreshold;
  }

  public int getQueueLimit() {
    return this.queueLimit;
  }

  public int getMinCallCount() {
    return this.minCallCount;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public WarningCounter getStore()
  {
    return this.store;
  }

  /**
   * Returns the new id, or null when the endpoint is throttled or the store's limit is reached.
   * Example: with 25 SYNC names indexed and the default threshold, a new SYNC key is refused
   * without registering. A key that is already indexed passes the check and is registered again.
   */
  public Long store(ServiceEndpoint endpoint) {
    if ( shouldSkip( endpoint ) ) return null;

    Map attrMap = new HashMap(1);
    attrMap.put(messages[7], endpoint.getTypeName());

    String displayName = endpoint.getKey();
    Long key = this.store.register(new EndpointRegistration(displayName, endpoint.getName(), endpoint.getName(), attrMap));

    // The limit is checked after register has run. In that case the endpoint is registered with
    // the store but stays out of the local indexes and gets no id.
    if ( this.store.isLimitReached() ) {
        if (logger.isInfoEnabled())
            logger.info(String.format(messages[8], new Object[] { Integer.valueOf(getQueueLimit()) }));
        return null;
    }

    // The id must be set before addEndpoint, because the id index is only written when getId() is
    // non-null.
    endpoint.setId(key);
    addEndpoint(endpoint);
    if (logger.isDebugEnabled()) logger.debug(String.format(messages[6] + key, new Object[0])); 
    return key;
  }

  public void remove(Long endpointKey) {
    // lookupById also removes the key from its type set, and remove relies on that for the type
    // index. An unknown id leaves everything unchanged.
    ServiceEndpoint endpoint = lookupById(endpointKey);
    if (endpoint == null) return;

    this.endpointsById.remove(endpointKey);
    this.store.unregister(new EndpointRegistration(endpoint.getKey(), endpoint.getKey(), endpoint.getTypeName(), null));
    this.endpointsByName.remove(endpoint.getKey());
    this.size -= 1;
  }

  public int size() {
    return this.size;
  }

  public void clear() {
    this.size = 0;
    this.endpointsByName.clear();
    this.endpointsById.clear();
    this.endpointsByType.clear();
  }

  public boolean isEligible(TransactionContext3 endpointContext) {
    // Example: with minCallCount 1, a context with call count 0 is not eligible and one with call
    // count 1 is.
    boolean result = endpointContext.getCallCount() >= this.minCallCount;
    if ((logger.isDebugEnabled()) && (result))
      logger.debug(messages[11] + this.minCallCount + messages[14] + messages[15] + messages[16]);
    return result;
  }

  /**
   * An endpoint is never throttled when its type has no set yet or its name key is already
   * indexed, so known endpoints always pass. Otherwise it is throttled once its type's set has
   * reached the threshold. Example: with asyncThreshold 40, the 41st distinct ASYNC key is
   * refused.
   */
  public boolean isThrottled(ServiceEndpoint endpoint) {
    ConcurrentSet names = (ConcurrentSet)this.endpointsByType.get(endpoint.getType());
    if (names == null) return false;
    if (this.endpointsByName.containsKey(endpoint.getKey())) return false;
    int threshold = 0;
    boolean result = names.size() >= (threshold = thresholdFor(endpoint.getType()));
    if ((logger.isDebugEnabled()) && (result)) {
      logger.debug(messages[11] + threshold + messages[10] + endpoint.getTypeName() + messages[13] + messages[9] + messages[12]);
    }
    return result;
  }

  private int thresholdFor(ServiceEndpointType endpointType)
  {
    // Only ASYNC uses the async threshold; every other type falls back to the sync threshold.
    if (endpointType.equals(ServiceEndpointType.ASYNC)) return this.asyncThreshold;

    return this.syncThreshold;
  }

  private boolean shouldSkip(ServiceEndpoint endpoint) {
    if ( isThrottled( endpoint ) ) return true;

    return false;
  }

  private void addEndpoint(ServiceEndpoint endpoint) {
    // The code treats a null from put as a new key, so re-adding a known key replaces the entry
    // without counting it twice.
    if (this.endpointsByName.put(endpoint.getKey(), endpoint) == null) { this.size += 1;
    }
    indexByType(endpoint);
    // Endpoints without an id are indexed only by name and type.
    if (endpoint.getId() != null) {
      this.endpointsById.put(endpoint.getId(), endpoint);
    }
    if (logger.isDebugEnabled())
      logger.debug(messages[4] + endpoint.getId() + messages[5] + endpoint.getName() + messages[5] + endpoint.getType());
  }

  private void indexByType(ServiceEndpoint endpoint)
  {
    // Handles two threads creating a type's set at once. A non-null return from putIfAbsent is the
    // set already stored and is used instead. After a null return, the stored set is read back
    // from the map.
    ConcurrentSet names = (ConcurrentSet)this.endpointsByType.get(endpoint.getType());
    if (names == null)
    {
      names = this.endpointsByType.putIfAbsent(endpoint.getType(), new ConcurrentSet());
      if (names == null)
      {
        names = (ConcurrentSet)this.endpointsByType.get(endpoint.getType());
      }
    }
    names.add(endpoint.getKey());
    if (logger.isDebugEnabled())
      logger.debug(messages[18] + endpoint.getKey() + messages[19] + endpoint.getId());
  }

  private ServiceEndpoint lookupById(Long endpointKey)
  {
    ServiceEndpoint endpoint = this.endpointsById.get(endpointKey);
    // Removing the key here, during lookup, lowers that type's count used by isThrottled.
    if (endpoint != null)
    {
      ((ConcurrentSet)this.endpointsByType.get(endpoint.getType())).remove(endpoint.getKey());
    }
    if (logger.isDebugEnabled())
      logger.debug(messages[17] + endpointKey + (endpoint == null ? "" : new StringBuilder().append(messages[5]).append(endpoint).toString()));
    return endpoint;
  }

  // Decodes the obfuscated string constants.
  private static char[] toChars(String s) {
    // Only a one-char string is changed here, by XOR with 0x6d, before decode runs.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x6d;
    }
    return chars;
  }

  /**
   * Each char is XORed with a key picked by index modulo 5: 5, 119, 122, 44, then 109, repeating.
   * The decoded String is interned.
   */
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 5;
          break;
        case 1:
          key = 119;
          break;
        case 2:
          key = 122;
          break;
        case 3:
          key = 44;
          break;
        default:
          key = 109;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
