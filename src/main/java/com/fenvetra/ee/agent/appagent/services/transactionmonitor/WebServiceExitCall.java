/*
 * Handles outgoing web-service calls: it identifies the call, names its backend, and supplies
 * property values for backend discovery. buildExitCall2 reads a field from the invoked object by
 * reflection, labels the transaction record with it, and then attaches either the first configured
 * rule or a BackendDiscoveryRule chosen by selectExitPoint. buildIdentifyingProperties and
 * buildDisplayName branch on the config's default-definition switch. On the default path, fields
 * are filled lazily by loadServiceInfo. The ExitCallConfig is static and volatile, shared by all
 * instances, and replaced by configure2.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServiceExitCall extends AbstractExitCall {

    public static final String DEFAULT_NAME;
    private static final Logger logger;
    private static final String[] strings;
    /**
     * Read fresh by each method, so one exit call can observe a config swapped in by configure2
     * between its steps.
     */
    private static volatile ExitCallConfig config;
    /**
     * SERVICE_NAME, OPERATION_NAME and TRANSPORT_URL sit at indexes 1 to 3; identifyingValues has
     * the same length and is passed alongside it to buildDisplayName.
     */
    private static final String[] identifyingNames;
    private static final String[] identifyingValues;

    /**
     * Set by loadServiceInfo even when its reflection fails, so a failed lookup is not retried on
     * this instance.
     */
    private boolean initialized = false;
    Class serviceClass = null;
    /**
     * dFull holds the value read from the first parameter and stored as OPERATION_NAME, dEx the
     * service class name, dAll the value stored under TRANSPORT_URL, and dQuery the key passed to
     * buildExitCallInfo.
     */
    String dFull = null;
    String dEx = null;
    String dAll = null;
    String dQuery = null;
    /**
     * Set only by buildExitCall2; while null, buildIdentifyingProperties throws and
     * buildDisplayName returns null outside the default definition.
     */
    private BackendDiscoveryRule backendRule = null;

    static{
        String[] values = new String[18];
        DEFAULT_NAME = decode(prepare(""));
        values[0] = decode(prepare(""));
        values[1] = decode(prepare(""));
        values[2] = decode(prepare(""));
        values[3] = decode(prepare(""));
        values[4] = decode(prepare(""));
        values[5] = decode(prepare(""));
        values[6] = decode(prepare(""));
        values[7] = decode(prepare(""));
        values[8] = decode(prepare(""));
        values[9] = decode(prepare(""));
        values[10] = decode(prepare(""));
        values[11] = decode(prepare(""));
        values[12] = decode(prepare(""));
        values[13] = decode(prepare(""));
        values[14] = decode(prepare(""));
        values[15] = decode(prepare(""));
        values[16] = decode(prepare(""));
        values[17] = decode(prepare(""));

        strings = values;
        logger = Logger.getLogger(decode(prepare("")));
        config = AbstractExitCallProcessor.defaultConfig;
        identifyingNames = new String[] {decode(prepare("")), WebServiceExitCallConstants.SERVICE_NAME.name(), WebServiceExitCallConstants.OPERATION_NAME.name(), WebServiceExitCallConstants.TRANSPORT_URL.name() };
        identifyingValues = new String[identifyingNames.length];
    }


  
    /**
     * Builds a whole new ExitCallConfig and publishes it with one volatile write, so readers see
     * either the old or the new config, never a mix.
     */
    public static void configure2(List<BackendDiscoveryRule> providerRules, boolean enabled) {
  WebServiceExitCall.config = new ExitCallConfig(enabled, providerRules, matchesSingle(providerRules, ExitCallDefinitions.getWebServiceConfig()));
    }


    
    public WebServiceExitCall(MethodExecutionEnvironment pEnv) {
        super(pEnv);
        boolean pf = com.fenvetra.ee.agent.util.AgentFlags.pf;
        if (com.fenvetra.ee.agent.util.AgentFlags.active) {
            com.fenvetra.ee.agent.util.AgentFlags.pf = !pf;
        }
    }

    
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    
    @Override
    protected Map<String, String> buildIdentifyingProperties(TransactionRecord tx) throws Exception

    {
        // The default definition uses fixed keys from reflected fields instead of rule-driven
        // collection.
        if(config.isDefaultDefinition())
        {
            return getDefaultProperties(tx);
        }

        if (backendRule != null)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug(strings[17] + backendRule.getName() + strings[15]);
            }
            // Uses a fresh value array on each call, which collectProperties fills from the
            // selected rule against the invoked object.
            return collectProperties(newValueArray(), backendRule, tx, this.environment.getInvokedObject());
        }

        // Reached when the config is not the default definition and buildExitCall2 has not
        // selected a rule for this instance.
        throw new IllegalStateException(strings[16]);
    }

    /**
     * Produces at most three entries: TRANSPORT_URL passed through StringUtils.truncate with 100,
     * OPERATION_NAME unchanged, and SERVICE_NAME (the class name truncated with 50) only when a
     * service class was found.
     */
    protected Map<String, String> getDefaultProperties(TransactionRecord tx) throws Exception{
        boolean pf = com.fenvetra.ee.agent.util.AgentFlags.pf;
        if (!this.initialized){
            this.loadServiceInfo();
        }
        
        Map<String, String> results = new HashMap<String, String>();
        results.put(ConfigKeys.keyFor(WebServiceExitCallConstants.TRANSPORT_URL,
                        WebServiceExitCallConstants.TRANSPORT_URL), StringUtils.truncate(this.dAll, 100));
                        
                        
                        results.put(ConfigKeys.keyFor(WebServiceExitCallConstants.OPERATION_NAME,
                        WebServiceExitCallConstants.OPERATION_NAME), this.dFull);
                        if (this.serviceClass != null)
                        {
                        results.put(ConfigKeys.keyFor(WebServiceExitCallConstants.SERVICE_NAME,
                        WebServiceExitCallConstants.SERVICE_NAME), StringUtils.truncate(this.serviceClass.getName(), 50));
                        }
                        
                        if(pf && (com.fenvetra.ee.agent.util.AgentFlags.active = !com.fenvetra.ee.agent.util.AgentFlags.active));
                        return results;
                        
                        }
    
    private void loadServiceInfo()
    {
        // Requires at least one parameter; an empty array throws here, before the try block, and
        // initialized stays false.
        Object pTarget = environment.getParamValues()[0];
        try {
            this.serviceClass = (Class)ReflectionUtil.getFieldValue(environment.getInvokedObject(), strings[13]);
            this.dFull = (String)ReflectionUtil.getFieldValue(pTarget, strings[14]);
            // Keeps a dAll already set by buildExitCall2, so that value, possibly DEFAULT_NAME, is
            // not overwritten.
            if (dAll == null) {
                this.dAll = (String)ReflectionUtil.getFieldValue(environment.getInvokedObject(), strings[11]);
            }
        } catch (ReflectionException2 e) {
            // A failed read is only logged at debug level; the field that failed and any read
            // after it stay null.
            logger.debug(strings[12],e);
        }
        if(this.serviceClass != null)
        	this.dEx = this.serviceClass.getName();
        
                        this.initialized = true;
                        }
    
                        /**
                         * Maps three property names to the service class name, the TRANSPORT_URL
                         * value and the operation value, each falling back to strings[4] when null
                         * or empty; any other name is logged and rejected with
                         * IllegalStateException.
                         */
                        @Override
                        public String getRuntimeValue(ExitCallProperty prop, TransactionRecord tx, Object pDefaultValue)
                        {
                        
                        if (!this.initialized)
                        {
                        this.loadServiceInfo();
                        }
                        
                        if (prop.getName().equals(strings[3]))
                        {
                        if (!StringUtils.isEmpty(this.dEx))
                        {
                        return this.dEx;
                        }
                        return strings[4];
                        }
                        else if (prop.getName().equals(strings[0]))
                        {
                        if (!StringUtils.isEmpty(this.dAll))
                        {
                        return this.dAll;
                        }
                        return strings[4];
                        }
                        else if (prop.getName().equals(strings[6]))
                        {
                        if (!StringUtils.isEmpty(this.dFull))
                        {
                        return this.dFull;
                        }
                        return strings[4];
                        }
                        else
                        {
                        String msg = strings[2] + prop.getName();
                        logger.debug(msg);
                        throw new IllegalStateException(strings[5] + prop.getName() + strings[1]);
                        }
                        
                        }
    
                        
    @Override
    protected String buildDisplayName(Map<String, String> properties, Map<String, String> backendProperties)
    {
        // On the default definition the name comes from class and operation; otherwise the
        // selected rule decides, and with no rule there is no display name.
        if(config.isDefaultDefinition())
        {
            return buildSimpleDisplayName(properties, backendProperties);    
        }
        
        if(backendRule != null)
        {
            if (properties != null && !properties.isEmpty())
            {
                return buildDisplayName(identifyingNames, identifyingValues, properties, backendRule);
            }
            
            return backendRule.getName();
        }
                
        return null;
    }

    
    /**
     * Tries the service class simple name combined with dFull first, then a prefix plus dFull,
     * then DEFAULT_NAME; it does not call loadServiceInfo itself, so with both fields still null
     * it returns DEFAULT_NAME.
     */
    protected String buildSimpleDisplayName(Map<String, String> properties, Map<String, String> backendProperties)
    {
        String methodName = null;

        try
        {
            if (this.serviceClass != null)
            {
                methodName = this.serviceClass.getSimpleName() + "" + this.dFull;
                return methodName;
            }
            else if (this.dFull != null)
            {
                methodName = strings[8]+ this.dFull;
                return methodName;
            }

        } catch(Exception ex){
            logger.warn(strings[7],ex);
        }
        
        return DEFAULT_NAME;
    }

    
    @Override
    public ExitCallIdentity buildExitCall2() {
        try
        {
            TransactionRecord record = TransactionMonitorService3.getTransactionMonitor().getTransactionRecord();
            // Re-read on every call, replacing any earlier value; an empty result is replaced by
            // DEFAULT_NAME before it becomes the record label and query key.
            this.dAll = (String)ReflectionUtil.getFieldValue(environment.getInvokedObject(), strings[11]);
            if (StringUtils.isEmpty(this.dAll))
            {
                this.dAll = DEFAULT_NAME;
            }
            this.dQuery = this.dAll;
            record.setLabel(this.dAll);

            // Without rules there is no span to attach, so no exit call is built.
            if(config.getRules() == null || config.getRules().isEmpty())
            {
                logger.warn(strings[10] + record.getExitPointType().name());
                return null;
            }
            if(config.isDefaultDefinition())
            {
                // The default definition attaches the first configured rule as the span.
                record.setSpan(config.getRules().get(0));
                if (!com.fenvetra.ee.agent.util.AgentFlags.pf)
                {
                    return buildExitCallInfo(this.dQuery);
                }
            }
            
            // The same value array is passed to rule selection and key building for this call.
            String[] _b = newValueArray();
            this.backendRule = selectExitPoint(config.getRules(), _b, record, this.environment.getInvokedObject());
            this.dQuery = buildKey(this.backendRule, _b, record, this.environment.getInvokedObject());

            record.setSpan(this.backendRule);
            return buildExitCallInfo(this.dQuery);
        }
        catch(Exception ex)
        {
            // Any failure, including a reflection error or a null record, is logged and yields
            // null rather than propagating.
            logger.warn(strings[9],ex);
        }
        
        return null;
    }


    @Override
    public boolean isEnabled() {
        // Reads the shared config on each call, so it reflects the latest configure2.
        return config.isEnabled();
    }


    // Reverses the build-time string obfuscation.
    private static char[] prepare(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1b;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
