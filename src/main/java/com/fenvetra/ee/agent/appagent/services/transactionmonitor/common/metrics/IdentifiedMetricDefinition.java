/*
 * Extends CounterMetric with an identifier string that becomes part of both the metric's identity
 * and its definition. toMetric takes the node built by the superclass, adds two properties (a key
 * built from the JMS exit type and this identifier), wraps the node in a MetricDefinition and asks
 * MetricFactory for a metric from that definition's path and the counter type. equals and hashCode
 * both combine the superclass result with the identifier. Every label and property name comes from
 * the static strings table, which is built by running the two private decode helpers at class
 * initialisation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.proto.MetricNode;
import com.fenvetra.proto.MetricDefinition;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricSpec;
import com.fenvetra.ee.util.ConfigKeys;
import org.apache.log4j.Logger;

public class IdentifiedMetricDefinition extends CounterMetric {
	
	private static final Logger logger = Logger.getLogger(decodeString(decodeBytes("")));

	private final String identifier;

	public IdentifiedMetricDefinition(long componentId, String name, BTPerformanceCounterType type, String identifier) {
		super(componentId, name, type);
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public MetricSpec toMetric() {
		
		// The root node comes from the superclass; the two properties must be added before the
		// MetricDefinition is built, because its path is what MetricFactory uses below.
		MetricNode rootNode = buildEvent();
		
		rootNode.addProperty(strings[3],ConfigKeys.keyFor(TransactionExitPointType.JMS,TransactionExitPointType.JMS));
		rootNode.addProperty(strings[4],identifier);

        MetricDefinition metricDefinition = new MetricDefinition(rootNode, MetricKeys.nameOf(counterType));
        
    	// The guard keeps the message string from being built when debug logging is off.
    	if (logger.isDebugEnabled()) {
    		logger.debug(strings[2] + metricDefinition + "");
    	}
        
		return MetricFactory.create(metricDefinition.getPath(), counterType);
	}            
    
    @Override
    public int hashCode()
    {
        // Each step multiplies by 37 and adds the next part; with a superclass hash of 5 and an
        // identifier hash of 3: 37*17+5 = 634, then 37*634+3 = 23461. A null identifier is left
        // out, so the result is 634.
        int result = 17;
        result = 37 * result + super.hashCode();
        if (identifier != null)
            result = 37 * result + identifier.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // instanceof is also false for null, so equals(null) returns false without a cast.
        if(!(obj instanceof IdentifiedMetricDefinition))
            return false;
        IdentifiedMetricDefinition other = (IdentifiedMetricDefinition)obj;
        // The identifiers are compared only when the superclass fields already match.
        return super.equals(other) ? identifier.equals(other.getIdentifier()) : false;
    }
        
	   public String describeKey()
	    {
	        // The key is the name followed directly by the counter type, with no separator; a null
	        // type leaves just the name.
	        StringBuilder sb = new StringBuilder();
	        sb.append(name);
	        if(counterType != null)
	            sb.append(counterType);
	        return sb.toString();
	    }

	    @Override
	    public String toString()
	    {
	        return (new StringBuilder()).append(super.toString()).append(strings[1] ).append(getIdentifier()).append(strings[0]).append(describeKey()).append("").toString();
	    }            
    
    private static final String[] strings = 
    new String[] {decodeString(decodeBytes("")),
                 decodeString(decodeBytes("")),
                 decodeString(decodeBytes("")),
                 decodeString(decodeBytes("")),
                 decodeString(decodeBytes(""))};

	private static char[] decodeBytes(String ds) {
	    // toCharArray gives a fresh array, so the XOR below changes only this copy.
	    char[] dsChars = ds.toCharArray();
	    
	    if (dsChars.length == 1) {
		dsChars[0] ^= 0x5a;
	    }
	    
	    return dsChars;
	}

	private static String decodeString(char[] toDecode) {
		// Each char is XORed in place with one of five values, picked by its index modulo 5; the
		// result is interned so equal results share one instance.
		for (int i = 0; toDecode.length > i; i++) {
			int xorVal;
			switch (i % 5) {
			case 0:
				xorVal = 33;
				break;
			case 1:
				xorVal = 120;
				break;
			case 2:
				xorVal = 11;
				break;
			case 3:
				xorVal = 98;
				break;
			default:
				xorVal = 90;
				break;
			}
			toDecode[i] = (char)(toDecode[i] ^ xorVal);
		}
		return new String(toDecode).intern();
	}    

}
