package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollectionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import org.apache.log4j.Logger;

public class MetricReporter {
    private static final Logger logger = Logger.getLogger(decodeString(decodeBytes("")));
    
    public static final int DEFAULT_DELTA = 1;
    static private final String[] strings = decodeStrings(new String[]{"",
                                                                    ""});
    
    public MetricReporter()
    {
    }
        
    public void increment(BusinessTransaction2 transaction, PooledMetricValue metricValue)
    {
        try {
            transaction.getMetrics().getMetric(metricValue).addValue(1L);
            metricValue.recycle();
        } catch (MetricCollectionException ex) {
            logger.warn(strings[1] + metricValue.toString() + "", ex);
        } catch (MetricDefinitionException ex) {
            logger.warn(strings[0] + metricValue.toString() + "", ex);
        }
    }

    public void incrementByOne(BusinessTransaction2 transaction, PooledMetricValue pooledMetricValue)
    {
        addToCounter(transaction, pooledMetricValue, DEFAULT_DELTA);
    }

    public void addToCounter(BusinessTransaction2 transaction, PooledMetricValue pooledMetricValue, int delta)
    {
        try{
            transaction.getMetrics().getMetric(pooledMetricValue).addValue(delta);
            pooledMetricValue.recycle();
        }catch (MetricCollectionException ex) {
            logger.warn(strings[1] + pooledMetricValue.toString() + "", ex);
        } catch (MetricDefinitionException ex) {
            logger.warn(strings[0] + pooledMetricValue.toString() + "", ex);
        }
    }

    public void addToCounter(BusinessTransaction2 transaction, PooledMetricValue pooledMetricValue, long delta){
        try{
            transaction.getMetrics().getMetric(pooledMetricValue).addValue(delta);
            pooledMetricValue.recycle();
        }catch (MetricCollectionException ex) {
            logger.warn(strings[1] + pooledMetricValue.toString() + "", ex);
        } catch (MetricDefinitionException ex) {
            logger.warn(strings[0] + pooledMetricValue.toString() + "", ex);
        }
    }

    public void addErrorCounter(BusinessTransaction2 transaction, PooledMetricValue pooledMetricValue, long delta){
        try{
            transaction.getMetrics().getMetric(pooledMetricValue).addValueWithFlush(delta, true);
            pooledMetricValue.recycle();
        }catch (MetricCollectionException ex) {
            logger.warn(strings[1] + pooledMetricValue.toString() + "", ex);
        } catch (MetricDefinitionException ex) {
            logger.warn(strings[0] + pooledMetricValue.toString() + "", ex);
        }
    }

    public void addErrorCounter(BusinessTransaction2 transaction, PooledMetricValue pooledMetricValue, int delta){
        try{
            transaction.getMetrics().getMetric(pooledMetricValue).addValueWithFlush(delta, true);
            pooledMetricValue.recycle();
        }catch (MetricCollectionException ex) {
            logger.warn(strings[1] + pooledMetricValue.toString() + "", ex);
        } catch (MetricDefinitionException ex) {
            logger.warn(strings[0] + pooledMetricValue.toString() + "", ex);
        }
    }

    static private String[] decodeStrings(String[] encoded){
        String[] strings = new String[encoded.length];
        for(int i =0; i < encoded.length;i++)
        {
                strings[i] = decodeString(decodeBytes(encoded[i]));
        }
        return strings;
    }

    static private char [] decodeBytes(String bytestring){
        char[] sarray = bytestring.toCharArray();
        if(sarray.length == 1)
        sarray[0] ^= 84;
        return sarray;
    }

    static private String decodeString(char[] tab){
        char [] bytes = tab;
        for (int i = 0, len = bytes.length; i < len; i++) {
            switch (i % 5) {
            case 0: bytes[i] = (char) (bytes[i] ^ 33); break;
            case 1: bytes[i] = (char) (bytes[i] ^ 49); break;
            case 2: bytes[i] = (char) (bytes[i] ^ 55); break;
            case 3: bytes[i] = (char) (bytes[i] ^ 82); break;
            default: bytes[i] = (char) (bytes[i] ^ 84);
        }
    }
        return new String(bytes).intern();
    }
}
