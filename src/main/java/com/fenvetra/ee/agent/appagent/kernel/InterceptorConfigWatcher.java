/*
 * Watches an interceptor configuration file under the agent install directory and reapplies its
 * bindings to the instrumentation engine whenever the file changes. The constructor resolves the
 * file name from a config property, falling back to a default, and registers itself with the
 * kernel's config manager for change notifications. On a change, reload re-resolves the name and
 * applyTransforms loads the binding list, attaches per-interceptor config to each binding and adds
 * them all to the engine inside a single begin/commit. On deletion, the engine gets a begin/commit
 * with no bindings added.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassListLoader;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMetadata;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.Transformer2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMJspServiceMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.DataGathererConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PauseClockInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.TurboPojoInterceptor;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.List;

public class InterceptorConfigWatcher
        implements ConfigChangeListener2
{
    private static final Logger LOG;
    private static final String CONFIG_KEY;


    private static final String DEFAULT_CONFIG_NAME;
    private final ConfigData config;
    private final String installDir;
    private final InstrumentationSession engine;
    private final TransformerRegistry transformerRegistry;
    private final String currentConfigName;
    private final ServiceContext agentContext;
    /**
     * Decoded message texts used in log output, plus the subdirectory name at index 4.
     */
    private static final String[] strings;

    public InterceptorConfigWatcher(InstrumentationContext bciRegistry, ConfigData config, ServiceContext ahConfig)
    {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PauseClockInterceptor());
        
        this.config = config;
        // Config files are resolved relative to this directory: the kernel install dir joined with
        // the fixed subdirectory held in strings[4].
        installDir =    ahConfig.getKernel().getInstallDir() + File.separator + strings[4];
        engine =        new InstrumentationSession(LOG, bciRegistry);
        // Must run after config is assigned, because currentConfigName() reads config's
        // properties.
        currentConfigName = currentConfigName();
        agentContext = ahConfig;
        // Needs agentContext and installDir set first, because registerConfigWatch reads both.
        registerConfigWatch(currentConfigName);
        transformerRegistry = new TransformerRegistry();

    }

    public void reload()
    {
        // Compared against the name captured at construction; a different name gets its own watch
        // registration before the load.
        String newConfigName = currentConfigName();

        if (!currentConfigName.equals(newConfigName)) {
            registerConfigWatch(newConfigName);
        }

        String configFileName = installDir + File.separator + newConfigName;
        applyTransforms(configFileName);
    }

    /**
     * Opens and commits an engine session without adding any bindings.
     */
    private void refreshEngine() throws InstrumentationException {
        engine.begin();
        engine.commit();
    }

    private void applyTransforms(String bciClassesPath)
    {
        // Every entry from the file is handled in the loop below and added to the same engine
        // session.
        List<InterceptorBinding> classes = new ClassListLoader(bciClassesPath).load();
        try {
            engine.begin();
            for (InterceptorBinding binding : classes)
            {
                // Matching is by exact class identity, so a subclass of these interceptors falls
                // through to the transformer registry branch.
                if(binding.getInterceptorClass() == DebugPointInterceptor.class){
                    binding.setConfig(new DebugPointInterceptor().createHandle(((ClassMetadata) binding.getHandle()).getRootElement()));
                }
                else if(binding.getInterceptorClass() == TurboPojoInterceptor.class){
                    binding.setConfig(new DataGathererConfigHolder((ClassMetadata) binding.getHandle()));
                }
                else if(binding.getInterceptorClass() == EUMJspServiceMarkerInterceptor.class){
                    // The EUM binding is replaced by a new invoker built from the XML root element
                    // and the original match criteria; the replacement, not the original, is what
                    // gets added.
                    binding = EumRule.fromXml(((ClassMetadata) binding.getHandle()).getRootElement(), binding.getMatchCriteria()).createInvoker();
                    LOG.info(strings[3] + binding);
                }
                else {
                    // Each registered transformer class equal to the binding's interceptor gets a
                    // fresh reflective instance that builds the config from the binding's class
                    // metadata.
                    for (Class transformerClass : transformerRegistry.getTransformerClasses())
                    {
                        if (binding.getInterceptorClass() == transformerClass)
                        {
                            try
                            {
                                binding.setConfig(((Transformer2) transformerClass.newInstance()).transform((ClassMetadata) binding.getHandle()));
                            } catch (Throwable e)
                            {
                                // A failing transformer is only logged; the binding is still added
                                // below, without the config that transformer would have set.
                                LOG.error(strings[2], e);
                            }
                        }
                    }
                }

                // Every binding is added whether or not a config was attached to it.
                engine.addBinding(binding);
            }
           
            engine.commit();
            
        }
        catch (InstrumentationException e) {
            // Any InstrumentationException from begin, addBinding or commit lands here, so a
            // failure skips the rest of the loop and the commit, and is only logged.
            e.log(LOG, getClass().getSimpleName() + strings[1]);
        }
    }
    private void registerConfigWatch(String configFileName) {
        agentContext.getKernel().getConfigManager().registerConfigFileChange(installDir + File.separator + configFileName, this);
    }

    private String currentConfigName() {
        String    configName = config.getProperties().get(CONFIG_KEY);
        // A missing property yields DEFAULT_CONFIG_NAME, so reload always has a file name to
        // resolve.
        return (configName == null) ? DEFAULT_CONFIG_NAME : configName;
    }
    /**
     * The file name and sizes are ignored; any change triggers a full reload.
     */
    @Override
    public void configFileChanged(String newBciAspectsFile, long oldFileSizeBytes, long newFileSizeBytes) {
        reload();
    }
    
    @Override
    public void configFileDeleted(String configName){
        // The deleted file's name is not used.
        try {
            refreshEngine();
        } catch (InstrumentationException e) {
            e.log(LOG, getClass().getSimpleName() + strings[0]);
        }
    }

    static {
        // Runs at class initialization, before any constructor, so LOG, CONFIG_KEY and strings are
        // ready when the constructor uses them.
        CONFIG_KEY = xorDecode(toXorChars(""));
        DEFAULT_CONFIG_NAME = xorDecode(toXorChars(""));
        
        LOG = Logger.getLogger(xorDecode(toXorChars("")));

        strings = new String[5];
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
    }

    /**
     * Turns the literal into a char array; a single-character literal first has its one character
     * XORed with 0x43, while longer literals pass through unchanged.
     */
    private static char[] toXorChars(String string) {

    	char[] chars  = string.toCharArray();
        
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 0x43);
        return chars;
    }
    /**
     * XORs each character in place with a key picked by position modulo 5 from 67, 62, 64, 29, 67;
     * position 7 gives 7 % 5 = 2, so key 64. The result is interned.
     */
    private static String xorDecode(char[] value) {
        for (int i = 0, len = value.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 67;
                    break;
            }
            value[i] = (char) (value[i] ^ key);
        }
        return new String(value).intern();
    }
    
}
