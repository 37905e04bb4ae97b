package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

public class LazyServiceInfo extends AbstractInterceptorBase implements ServiceInfo {
    private static final String[] strings = {decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars(""))};
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    
    private ReflectiveNameSource source;
    private String operation;
    private String endpointUrl;
    private String soapAction;
    private String wsdlLocation;
    private String operationNamespace;
    
    private String payload;
    private boolean payloadLoaded;
    
    /**
     * Creates a lazy container.  The invocation
     * context will be used on-demand whenever
     * it's time to calculate name-related
     * properties.
     *
     * @param source the source of the context
     * @deprecated Use an instance of the cache
     */
    @Deprecated
    public LazyServiceInfo(ReflectiveNameSource source) {
        this.source = source;
        if (logger.isDebugEnabled() && (source != null)) {
            logger.debug(strings[0] + source.getClass().getName());
        }
    }
    
    /**
     * An alternate way to populate the context when used in a pool or cache.
     */
    public LazyServiceInfo() {
    }
    
    public LazyServiceInfo setSource(ReflectiveNameSource source) {
        this.source = source;
        if (logger.isDebugEnabled() && (source != null)) {
            logger.debug(strings[0] + source.getClass().getName());
        }
        return this;
    }
    
    /**
     * Clears all the calculated information and
     * the reference to source but making it eligible
     * for garbage collection.
     */
    @Override
    public void reset() {
        source = null;
        operation = null;
        endpointUrl = null;
        soapAction = null;
        wsdlLocation = null;
        payload = null;
        operationNamespace = null;
        payloadLoaded = false;
    }
    
    public String getOperation() {
        if (operation == null) {
            operation = source.getOperation();
        }
        return operation;
    }
    
    public String getEndpointUrl() {
        if (endpointUrl == null) {
            endpointUrl = source.getEndpointUrl();
        }
        return endpointUrl;
    }
    
    public String getSoapAction() {
        if (soapAction == null) {
            soapAction = source.getSoapAction();
        }
        return soapAction;
    }
    
    public String getWsdlLocation() {
        if (wsdlLocation == null) {
            try {
                wsdlLocation = source.getWsdlLocation();
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[5], e);
                }
            }
        }
        return wsdlLocation;
    }
    
    public String getOperationNamespace() {
        if (operationNamespace == null) {
            operationNamespace = source.getOperationNamespace();
        }
        return operationNamespace;
    }
    
    /**
     * <p>The envelope content/payload, read once and then cached.</p>
     *
     * @return the payload - can be null
     */
    public String getPayload() {
        if (payloadLoaded == false) {
            payloadLoaded = true;
            payload = readPayload(false);
        }
        return payload;
    }
    
    /**
     * Reads every value from the source now, while the call's objects still stand (an entry calls it at the
     * call's end); later reads answer the values kept. A value the source does not support stays null.
     */
    public void resolve() {
        getOperation();
        getEndpointUrl();
        getSoapAction();
        getWsdlLocation();
        if (operationNamespace == null) {
            try {
                operationNamespace = source.getOperationNamespace();
            } catch (UnsupportedOperationException e) {
                operationNamespace = null;
            }
        }
        if (!payloadLoaded) {
            payloadLoaded = true;
            payload = readPayload(true);
        }
    }

    /**
     * Access to the payload may not be available, in which case the source
     * throws {@link UnsupportedOperationException}.  That
     * case is a valid case and results in null.
     *
     * @param shouldReturnNullOnUOE if true, the {@link UnsupportedOperationException}
     * is logged when debug logging is enabled.
     * @return the payload or null when the source does not support it
     */
    private String readPayload(boolean shouldReturnNullOnUOE) {
        String value = null;
        try {
            value = source.getPayload();
        } catch (UnsupportedOperationException e) {
            if (logger.isDebugEnabled() && shouldReturnNullOnUOE) {
                logger.debug(strings[6] + source.toString(), e);
            }
            value = null;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(strings[7] + value);
        }
        
        return value;
    }
    
    public String toString() {
        boolean prn = AgentFlags.toggle;

        StringBuilder builder = new StringBuilder();
        builder.append(strings[4]);
        
        builder.append(strings[3]);
        builder.append(getOperation()).append('\'');
        
        builder.append(strings[1]);
        builder.append(getSoapAction()).append('\'');

        builder.append(strings[2]);
        builder.append(readPayload(false)).append('\'');

        builder.append(']');

        String rv = builder.toString();

        if (AgentFlags.toggleEnabled) {
            AgentFlags.toggle = !prn;
        }

        return rv;
    }
    
    private static String decodeString(char[] buf){int len=buf.length;for(int i=0;len>i;i++){buf[i]=(char)(buf[i]^(i%5==0?'\'':i%5==1?'\u0017':i%5==2?'\u000f':i%5==3?'T':'K'));}return new String(buf).intern();}
    
    private static char[] decodeChars(String str){char[] chars=str.toCharArray();if(chars.length == 1){chars[0]=(char)(chars[0]^'K');}return chars;}
}
