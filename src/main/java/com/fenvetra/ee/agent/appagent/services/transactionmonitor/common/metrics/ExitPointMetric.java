/*
 * ExitPointMetric extends the transaction counter with the exit point it measures: its type, its
 * name, a value name, an optional sub-name and a verbose flag. getFields builds one spec under an
 * EXIT_POINT node. toMetric starts from CounterMetric.buildEvent and adds exit-point properties in
 * buildExitPointTags. obtain and release share one instance per thread through POOL: obtain takes
 * the waiting instance out and refills it, and release clears an instance and puts it back only
 * when it is marked pooled and the slot is empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.proto.MetricConstants;
import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConfigKeys;
import org.apache.log4j.Logger;

public class ExitPointMetric extends CounterMetric {

    /**
     * This logger is not final, unlike the parent's; its name comes from this class's own helpers.
     */
    private static Logger logger = Logger.getLogger(decodeString(decodeBytes("")));
    
    protected TransactionExitPointType exitPointType = null;
    /**
     * Passed to the registry to decide whether this exit point is tracked by name, and in that
     * case written as the exit-point property.
     */
    protected String exitPointName = null;
    protected String valueName = null;
    /**
     * Only the eight-argument constructor sets this; when it is non-null, buildExitPointTags
     * writes it in place of the name or type key.
     */
    protected String subName = null;
    protected boolean verbose = false;
    /**
     * One slot per thread; null means no instance is waiting to be reused.
     */
    static final ThreadLocalHolder<ExitPointMetric> POOL = new ThreadLocalHolder<ExitPointMetric>();
    /**
     * Holds path prefixes, property keys, a format pattern and log prefixes for the methods below,
     * built once through decodeStrings.
     */
    static private final String[] strings = decodeStrings(new String[]{"",
                                                        "","",
                                                        "","",
                                                        "","","",
                                                        ""});
    

    /**
     * subName stays null here, so buildExitPointTags takes the name-or-type branch.
     */
    public ExitPointMetric(long value, String name, BTPerformanceCounterType counterType,
                                TransactionExitPointType exitPointType, String exitPointName, String valueName,
                                    boolean verbose){
        super(value, name, counterType);
        this.exitPointType = exitPointType;
        this.exitPointName = exitPointName;
        this.valueName = valueName;
        this.verbose = verbose;
    }

    /**
     * value2 is stored as valueName, and subName is set, so it later replaces the name or type key
     * as the exit-point property.
     */
    public ExitPointMetric(long value, String name, BTPerformanceCounterType counterType,
                                TransactionExitPointType exitPointType, String exitPointName, String value2, String subName,
                                    boolean verbose){
        super(value, name, counterType);
        this.exitPointType = exitPointType;
        this.exitPointName = exitPointName;
        this.valueName = value2;
        this.subName = subName;
        this.verbose = verbose;
    }


    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public String getValueName() {
        return valueName;
    }

    @Override
    public MetricSpec[] getFields()
    {
        // The spec path is this node's path plus the counter type's suffix. Verbose appends the
        // strings[7] element and, when controlFlag is set, also the strings[6] element;
        // non-verbose appends only the strings[6] element. Each element ends with valueName.
        MetricNode metricNode = new MetricNode(MetricConstants.EXIT_POINT);

        if (verbose )
        {
            metricNode.append(strings[7] + valueName);
            if(AgentFlags.controlFlag)
            {
                metricNode.append(strings[6] + valueName);
            }
        }
        else
            metricNode.append(strings[6] + valueName);

        return
                new MetricSpec[]{
                                MetricFactory.create(metricNode.getPath()+MetricKeys.suffixOf(counterType),
                                counterType)
                                };
    }

    @Override
    public MetricSpec toMetric()
    {
        // Same steps as CounterMetric.toMetric, except the node comes from buildExitPointTags, so
        // the exit-point properties become part of the definition path.
        MetricNode metricNode = buildExitPointTags();
        MetricDefinition metricDef =
                new MetricDefinition(metricNode,
                        MetricKeys.nameOf(counterType));
        if(logger.isTraceEnabled())
        {
            logger.trace(strings[8] +
                    metricDef + "");
        }
        return MetricFactory.create(metricDef.getPath(), counterType);
    }

    protected MetricNode buildExitPointTags()
    {
        // controlFlag is read once, so every branch below sees the same value.
        boolean checkFlag = (AgentFlags.controlFlag);
        MetricNode metricNode = buildEvent();
        if(null == subName)
        {
            // A name-tracked exit point is keyed by its own name. With controlFlag off, the method
            // adds the value property and returns here, and the type key is never written.
            if(registry.isTrackedByName(this.exitPointType, this.exitPointName))
            {
                metricNode.addProperty(strings[2], this.exitPointName);
                if(!checkFlag)
                {
                    metricNode.addProperty(strings[5], 
                    verbose?String.format(strings[3], 
                                strings[4], valueName )
                                :valueName
                                );
                    return metricNode;
                }
            }
            // Reached by exit points not tracked by name, and by tracked ones when controlFlag is
            // set; in that second case the strings[2] key is written again after the name.
            metricNode.addProperty(strings[2], ConfigKeys.keyFor(exitPointType, exitPointType) );
            if(checkFlag)
                metricNode.addProperty(strings[2], String.valueOf(subName));
        }else{
            metricNode.addProperty(strings[2], String.valueOf(subName));
            
        }
        // In verbose mode valueName is wrapped through String.format(strings[3], strings[4],
        // valueName); otherwise the raw valueName is stored.
        metricNode.addProperty(strings[5],
            verbose?
                String.format(strings[3], strings[4], 
                valueName)
                :valueName
                );
        return metricNode;
    }

    @Override
    public int hashCode() {
        // Starts at 17 and folds in, each time with factor 37, the parent hash, the exit-point
        // type's hash and, when non-null, valueName's hash. exitPointName, subName and verbose do
        // not affect the result.
        int hashCode = 17;
        hashCode = 37 * hashCode + super.hashCode();
        hashCode =  37 * hashCode + ConfigKeys.hashOf(exitPointType);
        if (valueName != null) hashCode = 37 * hashCode + valueName.hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the parent's fields to match (value, counter type and name), then the same
        // exit-point type by identity and an equal valueName. exitPointName, subName and verbose
        // are not compared, which keeps equals in line with hashCode.
        if (!(o instanceof ExitPointMetric)) return false;
        ExitPointMetric m = (ExitPointMetric) o;

        // test each field
        if (super.equals(m))
        {
            if (exitPointType != m.getExitPointType()) return false;
            if (!valueName.equals(m.getValueName())) return false;

            return true;
        }
        else
            return false;
    }

    @Override
    public String toString() {
        // Appends the value and the value name, each after its own fixed prefix, to the parent's
        // text.
        return super.toString() + 
            strings[1] + value + strings[0] + getValueName() + "";
    }

    // factory method, reuses the instance pooled for this thread when there is one
    public static ExitPointMetric obtain(long value, String name, BTPerformanceCounterType counterType,
                                TransactionExitPointType exitPointType, String exitPointName, String valueName,
                                    boolean verbose){
        // An empty slot means a fresh instance is built; otherwise the waiting instance is taken
        // and refilled.
        ExitPointMetric pooled = POOL.get();
        // allocate new object if object is not already pooled
        if (pooled == null)
        {
            return new ExitPointMetric(value, name, counterType, exitPointType, exitPointName, valueName, verbose);
        }
        else
        {
            // remove reference to pooled object from pool
            POOL.set(null);

            // subName is not set here and stays null, because release ran clearFields before
            // pooling. The pooled flag also stays false, so a caller must call setPooled(true)
            // again for release to reuse the instance.
            pooled.value = value;
            pooled.name = name;
            pooled.counterType = counterType;
            pooled.exitPointType = exitPointType;
            pooled.exitPointName = exitPointName;
            pooled.valueName = valueName;
            pooled.verbose = verbose;

            return pooled;
        }
    }
    
    @Override
    public void release()
    {
        // Only instances marked pooled go back, and only into an empty slot; any other instance is
        // simply dropped. clearFields runs before the store, so no earlier values survive into the
        // next obtain.
        if(pooled)
            if(POOL.get()==null)
            {
                clearFields();
                POOL.set(this);
            }
    }

    @Override
    protected void clearFields()
    {
        // exitPointName and verbose are left as they are; obtain overwrites both before reuse.
        super.clearFields();
        exitPointType = null;
        valueName = null;
        subName = null;
    }
  
    /**
     * Same per-entry pass as in CounterMetric, using this class's own keys.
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
     * A one-char input gets an extra XOR with 95 on that char; other inputs pass through
     * unchanged.
     */
    static private char [] decodeBytes(String bytestring){
        char[] sarray = bytestring.toCharArray();
        if(sarray.length == 1)
        sarray[0] ^= 95;
        return sarray;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, then interns the string.
     */
    static private String decodeString(char[] tab){
        char [] bytes = tab;
        for (int i = 0, len = bytes.length; i < len; i++) {
            switch (i % 5) {
            case 0: bytes[i] = (char) (bytes[i] ^ 99); break;
            case 1: bytes[i] = (char) (bytes[i] ^ 61); break;
            case 2: bytes[i] = (char) (bytes[i] ^ 77); break;
            case 3: bytes[i] = (char) (bytes[i] ^ 98); break;
            default: bytes[i] = (char) (bytes[i] ^ 95);
        }
    }
        return new String(bytes).intern();
    }
}
