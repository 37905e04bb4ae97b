/*
 * Configures and starts the Amazon messaging monitoring service. configure maps each backend
 * discovery rule's properties to the messaging type and passes the collected rules, with the clean
 * flag, to the shared DefaultBackendInfoProvider used by AbstractAmazonExitInterceptor. start
 * creates an InterceptorRegistrar for the instrumentation context, registers the interceptors and
 * then starts the registrar. The log messages, the service name and the logger category are set up
 * in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallDefinitions;
import com.fenvetra.ee.controller.ControllerConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class AmazonTransactionConfigurator extends AbstractToggleableService
{
    private static final Logger LOG2;
    /**
     * Null until start runs; each call to start replaces it with a new registrar.
     */
    private InterceptorRegistrar entryPointRegistrar;

    /**
     * Collects the backend discovery rules of the configuration and passes them to the rule collector.
     */
    @Override
    public void configure(TransactionMonitorConfig config, boolean clean)
    {
        int controlCount = AgentFlags.controlCounter;
        // Sized to the rule count, because the loop adds at most one entry per rule.
        List<BackendDiscoveryRule> sqsQueue = new ArrayList<BackendDiscoveryRule>(config.getBackendDiscoveryRules().size());
        if (LOG2.isDebugEnabled())
        {
            LOG2.debug(strings[1]+ sqsQueue + "");
        }
        for (BackendDiscoveryRule rule : config.getBackendDiscoveryRules()) 
        {
            // The mapping is applied to the rule object itself before it is added, so the provider
            // receives rules already mapped to the messaging type.
            rule.applyPropertyMapping(ControllerConstants.MESSAGING_TYPE, ExitCallDefinitions.messagingProperties);
            
            sqsQueue.add(rule);
            if( controlCount != 0 )
            {
            	break;
            }
        }
        // The provider is configured once, after the loop, with the whole list; the clean flag is
        // passed through unchanged.
        DefaultBackendInfoProvider.getInstance().configure(sqsQueue, clean);
        if( AgentFlags.controlToggle )
        {
        	controlCount++;
        	AgentFlags.controlCounter = controlCount;
        }
    }

    @Override
    public void start(InstrumentationContext instrumentation, SnapshotManager snapshotServices)
    {
        if (LOG2.isInfoEnabled())
        {
            LOG2.info(strings[0]);
        }
        // Interceptors are registered before the registrar is started.
        entryPointRegistrar = new InterceptorRegistrar(instrumentation);
        entryPointRegistrar.registerInterceptors();
        entryPointRegistrar.start();
    }

    @Override
    protected String getName()
    {
        return strings[2];
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result. For example, index 6 gives 6 % 5 = 1 and key 111.
     */
    private static String decode(char[] cArray)
    {
        int nLen = cArray.length;
        for (int i=0; i< nLen; i++)
        {
            char c = cArray[i];
            int key = 0;
            switch(i%5)
            {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 65;
                    break;
                case 4:
                    key = 53;
                    break;
            }
            cArray[i] = (char) (c ^ key);
        }
        return new String(cArray).intern();
    }

    /**
     * Only a one-character input is changed, by XOR with '5'. Longer inputs come back as their
     * plain characters for decode to process.
     */
    private static char[] encode(String s)
    {
        char[] enc = s.toCharArray();
        if(enc.length == 1)
        {
            enc[0]=(char)(enc[0]^'5');
        }

        return enc;
    }

	static {
		// The three texts are used as follows: index 0 for the start log message, index 1 for the
		// configure debug prefix, and index 2 for getName.
		strings = (new String[] {
				decode(encode("")),
				decode(encode("")),
				decode(encode("")) });
		LOG2 = Logger.getLogger(decode(encode("")));
	}

		/**
		 * Declared after the static block that assigns it; Java allows a plain assignment before
		 * the declaration, but not a read.
		 */
		private static final String[] strings;
}
