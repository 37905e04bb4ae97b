/*
 * CounterMetric carries one business-transaction counter, made of a value, a counter type and an
 * optional name, and turns it into a metric spec. toMetric builds a MetricNode through buildEvent,
 * wraps it in a MetricDefinition named after the counter type, and asks MetricFactory for the spec
 * at that definition's path. hashCode and equals let instances serve as lookup keys. The pooled
 * flag and clearFields support reuse by subclasses, while release does nothing in this class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.proto.MetricConstants;
import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DiscoveryFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointPolicyFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.util.MetricProvider;
import com.fenvetra.ee.util.ConfigKeys;
import org.apache.log4j.Logger;

public class CounterMetric implements MetricProvider {

    /**
     * The logger name is built by this class's own string helpers rather than written as a
     * literal.
     */
    private static final Logger logger = Logger.getLogger(decodeString(decodeBytes("")));
    /**
     * One shared zero-length array is returned by getFields, so no array is allocated on each
     * call.
     */
    private static final MetricSpec[] EMPTY_FIELDS = new MetricSpec[0];

    protected long value = 0L;
    protected BTPerformanceCounterType counterType = null;
    /**
     * Marks an instance that release may hand back to a per-thread pool; this class only stores
     * and resets it, and subclasses read it.
     */
    protected boolean pooled = false;
    protected String name = null;
    /**
     * Holds the path element, property keys and log prefixes used below, built once at class load
     * through decodeStrings in the order they appear.
     */
    static private final String[] strings = decodeStrings(new String[]{"",
                                                                    "","","",
                                                                    ""});
    /**
     * The shared exit-point policy instance, taken once in the constructor; subclasses ask it
     * which exit points are tracked by name.
     */
    protected final DiscoveryFilter registry;
    
    public CounterMetric(long value, String name, BTPerformanceCounterType counterType) {
        this.value = value;
        this.counterType = counterType;
        this.name = name;
        this.registry = ExitPointPolicyFactory.getInstance();
    }

    public long getValue() {
        return value;
    }

    public BTPerformanceCounterType getCounterType() {
        return counterType;
    }

    /**
     * The node sits under BUSINESS_TRANSACTION with one path element and the value as a property;
     * the name becomes a property only when it is non-null. Subclasses add their own properties on
     * top of this node.
     */
    protected MetricNode buildEvent()
    {
        MetricNode metricNode = new MetricNode(MetricConstants.BUSINESS_TRANSACTION);
        metricNode.append(strings[0]);


        // The value is stored as its decimal text, so 42 becomes "42".
        metricNode.addProperty(strings[2], String.valueOf(value));

        if (null != name)
        {
            boolean dataCollectionEnabled = TransactionMonitorService3.dataCollectionEnabled;
            if (name != null)
            {
                metricNode.addProperty(strings[1], name);
            }
        }

        return metricNode;
    }

    public MetricSpec[] getFields()
    {
        return EMPTY_FIELDS;
    }

    /**
     * The definition takes its name from the counter type, and the spec is then created from the
     * definition's full path together with that same type.
     */
    public MetricSpec toMetric()
    {
        MetricNode metricNode = buildEvent();
        MetricDefinition metricDef =
                new MetricDefinition(metricNode,
                        MetricKeys.nameOf(counterType));
        // The guard keeps the string concatenation from running when trace logging is off.
        if(logger.isTraceEnabled())
        {
            logger.trace(
                    strings[4] +
                    metricDef + "");
        }

        return MetricFactory.create(metricDef.getPath(), counterType);
    }

    /**
     * Starts from the counter type's hash and, when a name is set, folds it in as 37 * hash +
     * name.hashCode(). The value is left out, which keeps hashing consistent because equals
     * compares the value as well.
     */
    @Override
    public int hashCode() {
        int hashCode =  ConfigKeys.hashOf(counterType);
        if(null != name)
        {
            hashCode = 37 * hashCode + name.hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CounterMetric)) return false;
        CounterMetric m = (CounterMetric) o;

        // test each field
        if (value != m.getValue()) return false;
        if (counterType != m.getCounterType()) return false;
        if (!StringUtils.areEqual(name, m.name)) return false;

        return true;
    }

    @Override
    public String toString() {
        return strings[3] + ConfigKeys.keyFor(counterType, counterType) + "";
    }
    /**
     * Does nothing here; ExitPointMetric overrides it to return instances to its pool.
     */
    public void release()
    {
    }

    /**
     * Puts value, type, name and the pooled flag back to their defaults before an instance is
     * reused; registry is final and is kept.
     */
    protected void clearFields()
    {
        value = 0L;
        counterType = null;
        name = null;
        pooled = false;
    }

    public void setPooled(boolean pooled) {
        this.pooled = pooled;
    }

    public boolean isPooled() {
        return pooled;
    }

    /**
     * Runs each entry through decodeBytes and then decodeString, keeping the order, so result
     * index i matches input index i.
     */
    static private String[] decodeStrings(String[] encoded){
        String[] strings = new String[encoded.length];
        for(int i =0; i < encoded.length;i++)
        {
                strings[i] = decodeString(decodeBytes(encoded[i]));
        }
        return strings;
    }

    /**
     * A one-char input gets an extra XOR with 29 on that char; longer or empty inputs pass through
     * unchanged.
     */
    static private char [] decodeBytes(String bytestring){
        char[] sarray = bytestring.toCharArray();
        if(sarray.length == 1)
        sarray[0] ^= 29;
        return sarray;
    }

    /**
     * Rewrites the given array in place, XORing each char with a key picked by its index modulo 5,
     * so indexes 0, 5 and 10 share the first key. The resulting string is interned, so equal
     * results share one instance.
     */
    static private String decodeString(char[] tab){
        char [] bytes = tab;
        for (int i = 0, len = bytes.length; i < len; i++) {
            switch (i % 5) {
            case 0: bytes[i] = (char) (bytes[i] ^ 8); break;
            case 1: bytes[i] = (char) (bytes[i] ^ 20); break;
            case 2: bytes[i] = (char) (bytes[i] ^ 24); break;
            case 3: bytes[i] = (char) (bytes[i] ^ 84); break;
            default: bytes[i] = (char) (bytes[i] ^ 29);
        }
    }
        return new String(bytes).intern();
    }
}
