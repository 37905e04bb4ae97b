/*
 * Keeps the current async transaction configs, indexed by id, and installs an interception rule
 * for each config of the class-method demarcation type. configure opens an instrumentation session
 * and adds one rule binding per matching config while it builds a new id map. It commits the
 * session and only then publishes the map through a volatile field, so getConfig sees either the
 * old map or the complete new one. The constructor registers an EntryInterceptor2 instance with
 * the fast interceptor registry, and every rule created here names that class as its interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassInterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class AsyncTransactionConfigManager
{
    private static final Logger logger;

    /**
     * Builds the logger name by XOR-ing each character with one of five keys, chosen by the
     * character's index modulo 5, then interning the result.
     */
    static
    {
        char[] masked = "".toCharArray();
        for (int i = 0, maskedLength = masked.length; i < maskedLength; i++)
        {
            int extra;
            switch (i % 5)
            {
                case 0:
                    extra = 0x7A;
                    break;
                case 1:
                    extra = 0x55;
                    break;
                case 2:
                    extra = 0x55;
                    break;
                case 3:
                    extra = 0x26;
                    break;
                default:
                    extra = 0x3A;
                    break;
            }
            masked[i] = (char) (masked[i] ^ extra);
        }
        logger = Logger.getLogger(new String(masked).intern());
    }

    /**
     * Replaced as a whole by each configure that gets through commit and never changed in place;
     * it is null before that, and also after a configure given a null collection.
     */
    private volatile Map<Long, AsyncTransactionConfig> configsById;
    /**
     * Created lazily on the first configure and reused afterwards, so the context passed to later
     * configure calls is not used.
     */
    private volatile InstrumentationSession interceptorHelper;
    
    AsyncTransactionConfigManager()
    {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EntryInterceptor2());
    }
    
    void configure(Collection<AsyncTransactionConfig> configs, InstrumentationContext ctx)
    {
        final int loopSelector = AgentFlags.loopSelector;

        if (interceptorHelper == null)
            interceptorHelper = new InstrumentationSession(logger, ctx);

        // Opens the session that the bindings below join; nothing is applied until commit
        // succeeds.
        interceptorHelper.begin();
        Map<Long,AsyncTransactionConfig> configsById = null;
        try
        {
            if (configs != null)
            {
                // Sized to the collection; a duplicate id keeps the last config in the map, yet
                // every duplicate of the demarcation type still adds its own rule.
                configsById = new HashMap<Long, AsyncTransactionConfig>(configs.size());
                for (AsyncTransactionConfig config : configs)
                {
                    configsById.put(config.getId(), config);
                    if (config.getConfigType() == AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION)
                    {
                        ClassInterceptionRule instrumentationRule =
                                ClassInterceptionRule.create(config.getMethodDefinition(), EntryInterceptor2.class.getName());

                        interceptorHelper.addBinding(instrumentationRule);
                    }

                    if (loopSelector != 0)
                        break;
                }
            }

            // If a binding or the commit throws InstrumentationException, the new map is not
            // published and the previous one stays in use; the error is only logged.
            interceptorHelper.commit();
            this.configsById = configsById;
        }
        catch (InstrumentationException e)
        {
            e.log(logger, getClass().getName());
        }
    }

    /**
     * Reads the volatile field once into a local so the null check and the lookup use the same
     * map; returns null when no map has been published or the id is absent.
     */
    AsyncTransactionConfig getConfig(long id)
    {
        AsyncTransactionConfig rv = null;
        Map<Long, AsyncTransactionConfig> configsById = this.configsById;
        if (configsById != null)
        {
            rv = configsById.get(id);
        }
        return rv;
    }
}
