/*
 * Boots the agent: start() sets up configuration and log scrubbing, then drives a LifeCycleManager
 * through engine and service startup. Afterwards the kernel holds the directories, the config
 * manager, the lifecycle registry and the instrumentation handle for other components. The
 * constructor only records paths, so setLogsDir must run before start for its value to reach
 * ConfigManagerFactory. Order inside start matters: the config manager must exist before its
 * bootstrap info is read, and the kernel context must be built before the LifeCycleManager that
 * receives it. Log and console text comes from a static table of strings picked by index.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManagerFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelException;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifecycleRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.services.InstrumentationService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.AgentDebugLogger;
import com.fenvetra.ee.agent.debug.api.AgentCommunicator;
import com.fenvetra.ee.agent.debug.api.AgentDebugger;
import com.fenvetra.ee.agent.resolver.NameResolver;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.LogScrubbingSetup;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.scrub.Scrubber;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ConfigProperties;
import com.fenvetra.ee.util.Formatter;
import com.fenvetra.ee.util.KernelContext;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.reflect.ReflectionUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Set;

public class AgentKernelImpl implements IAgentKernel {
   /**
    * Appended to installDir in the constructor to form agentDirPath.
    */
   public static final String agentDirName = fromXorChars(toXorChars(""));
   /**
    * Messages picked by index in start, the banner, the debugger setup and the communicator
    * getter; each entry is built by passing a literal through toXorChars and then fromXorChars.
    */
   private static final String[] strings = new String[]{
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars(""))
   };
   private static final Logger logger = Logger.getLogger(fromXorChars(toXorChars("")));
   /**
    * This one wrapper instance is handed to AgentConfiguration, the Scrubber, LogScrubbingSetup
    * and the KernelContext.
    */
   private static final AgentLogger agentLogger = new ConfigLogListener(logger);
   /**
    * Computed once at class load by comparing the runtime class name with a stored constant;
    * printStartupBanner branches on it.
    */
   public static final boolean debugMode = ReflectionUtil.getClassName(AgentKernelImpl.class).equals(fromXorChars(toXorChars("")));
   private Instrumentation instrumentation;
   private String installDir;
   private String logsDir;
   private String agentArguments;
   private String agentDirPath;
   private String agentRuntimeDir;
   private String nodeDirName;
   private String configDir;
   /**
    * Null until start creates it, so getConfigManager returns null before then.
    */
   private IConfigManager configManager;
   /**
    * Also null until start builds it; getLifeCycleManager exposes it as a LifecycleRegistry.
    */
   private LifeCycleManager lifeCycleManager;
   private KernelContext kernelContext;
   private AgentDebugger agentDebugger = null;
   /**
    * Set either by setInlineAgentCommunicator or lazily on the first getInlineAgentCommunicator
    * call.
    */
   private IAgentCommunicator inlineAgentCommunicator = null;
   private final NameResolver resolver;

   /**
    * Stores paths without touching the file system; agentDirPath is installDir, the platform
    * separator and agentDirName joined in that order.
    */
   public AgentKernelImpl(String installDir, String agentRuntimeDir, String nodeDirName, String agentArguments, NameResolver resolver, String configDir) {
      this.installDir = installDir;
      this.agentRuntimeDir = agentRuntimeDir;
      this.nodeDirName = nodeDirName;
      this.agentArguments = agentArguments;
      this.agentDirPath = installDir + File.separator + agentDirName;
      this.resolver = resolver;
      this.configDir = configDir;
   }

   /**
    * Any ConfigurationException or StartException is rethrown as a KernelException carrying the
    * cause; AgentContext.markInitialized runs only when every start step returned without
    * throwing.
    */
   public void start() throws KernelException {
      logger.info(strings[5] + AgentImplementationLoader.getImplementation().getVersion() + strings[3] + Formatter.formatTimestamp(Clock.now()) + strings[2]);
      // Must run first, because its instance is passed to the factory just below.
      AgentConfiguration.initialize(agentLogger);

      try {
         // logsDir is assigned only by setLogsDir, so it is null here unless that setter ran
         // before start.
         this.configManager = ConfigManagerFactory.create(this.installDir, this.agentRuntimeDir, this.logsDir, this.agentArguments, AgentConfiguration.getInstance(), this.resolver, this.configDir);
      } catch (ConfigurationException e) {
         throw new KernelException(strings[7], e);
      }

      // The registered scrubbers are combined into one Scrubber and applied to agentLogger before
      // any engine or service starts.
      Set scrubbers = ConfigRegistry.getInstance().getScrubbers();
      Scrubber scrubber = new Scrubber(scrubbers, agentLogger);
      LogScrubbingSetup.apply(agentLogger, scrubber);
      this.printStartupBanner();
      this.initKernelContext();
      this.initAgentDebugger();
      // Needs kernelContext from initKernelContext and the bootstrap info from the config manager,
      // which is why it comes after both.
      this.lifeCycleManager = new LifeCycleManager(this, this.kernelContext, this.agentDirPath, this.configManager.getServiceBootstapInfo());
      if(logger.isDebugEnabled()) {
         logger.debug(strings[6]);
      }

      try {
         if(logger.isDebugEnabled()) {
            logger.debug(strings[1] + this.configManager.getServiceBootstapInfo().getServices() + "");
         }

         // The bytecode engine and the instrumentation service are started as named engines ahead
         // of the configured services.
         this.lifeCycleManager.startEngine(AgentImplementationLoader.ENGINE_SERVICE_NAME,
               AgentImplementationLoader.getImplementation().createBciEngine(this.agentDirPath, this.nodeDirName));
         this.lifeCycleManager.startEngine(AgentImplementationLoader.INSTRUMENTATION_SERVICE_NAME, new InstrumentationService());
         this.lifeCycleManager.startServices(this.configManager.getServiceBootstapInfo().getServices());
         // The config manager is initialized only after all services are started and receives the
         // lifecycle manager; the all-started notification follows it.
         this.configManager.initialize(this.lifeCycleManager);
         this.lifeCycleManager.notifyAllServicesStarted();
         AgentContext.markInitialized();
      } catch (StartException e) {
         throw new KernelException(strings[4], e);
      }

      if(logger.isDebugEnabled()) {
         logger.debug(strings[0]);
      }

   }

   /**
    * Loads an optional debugger class named by a configuration property through this class's
    * loader and initializes it with the kernel; any Throwable, including load failures, is logged
    * and swallowed so start continues.
    */
   private void initAgentDebugger() {
      try {
         String className = ConfigProperties.getProperty(strings[13]);
         if(className != null) {
            AgentDebugEventSender.initLogger(new AgentDebugLogger());
            this.agentDebugger = (AgentDebugger)ReflectionUtil.newInstance(ReflectionUtil.loadClass(className, true, this.getClass().getClassLoader()));
            this.agentDebugger.init(this);
            logger.info(strings[12]);
            // With flowMode 0 a loaded debugger returns here; otherwise control reaches the
            // message below.
            if(AgentFlags.flowMode == 0) {
               return;
            }
         }

         logger.info(strings[11]);
      } catch (Throwable t) {
         logger.error(strings[10], t);
      }

   }

   public void setInlineAgentCommunicator(IAgentCommunicator agentCommunicator) {
      this.inlineAgentCommunicator = agentCommunicator;
   }

   private void printStartupBanner() {
      // In debugMode the first message goes to both the log and standard output, and with flowMode
      // 0 the second message is skipped.
      if(debugMode) {
         logger.info(strings[8]);
         System.out.println(strings[8]);
         if(AgentFlags.flowMode == 0) {
            return;
         }
      }

      logger.info(strings[9]);
      System.out.println(strings[9]);
   }

   public void setInstrumentation(Instrumentation instrumentation) {
      this.instrumentation = instrumentation;
   }

   public Instrumentation getInstrumentation() {
      return this.instrumentation;
   }

   public LifecycleRegistry getLifeCycleManager() {
      return this.lifeCycleManager;
   }

   public IConfigManager getConfigManager() {
      return this.configManager;
   }

   public String getInstallDir() {
      return this.installDir;
   }

   public String getLogsDir() {
      return this.logsDir;
   }

   public void setLogsDir(String logDir) {
      this.logsDir = logDir;
   }

   public String getAgentRuntimeDir() {
      return this.agentRuntimeDir;
   }

   public String getNodeDirName() {
      return this.nodeDirName;
   }

   public void setNodeDirName(String nodeDirName) {
      this.nodeDirName = nodeDirName;
   }

   /**
    * If no communicator was set, creates one on first call by instantiating AgentCommunicator
    * through a wrapper around the AgentKernelImpl class, then reuses it.
    */
   public IAgentCommunicator getInlineAgentCommunicator() {
      if(this.inlineAgentCommunicator == null) {
         logger.info(strings[14]);
         this.inlineAgentCommunicator = (IAgentCommunicator)ReflectionUtils.instantiateAs(ReflectionUtils.wrapInstance(AgentKernelImpl.class), AgentCommunicator.class);
      }

      return this.inlineAgentCommunicator;
   }

   public String getAgentArguments() {
      return this.agentArguments;
   }

   public void setAgentArgs(String args) {
   }

   /**
    * Wraps this kernel instance for the KernelContext that the LifeCycleManager later receives.
    */
   private void initKernelContext() {
      this.kernelContext = new KernelContext(ReflectionUtils.wrapInstance(this), agentLogger);
   }

   /**
    * Only a one-character string is changed, its char XORed with 'R'; other lengths pass through
    * unchanged before fromXorChars applies its own key.
    */
   private static char[] toXorChars(String s) {
      char[] chars = s.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 'R');
      }

      return chars;
   }

   /**
    * XORs each char with a key chosen by position modulo 5, e.g. index 7 gives 7 % 5 = 2 and key
    * 123; the array is changed in place and the result is interned.
    */
   private static String fromXorChars(char[] chars) {
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 127;
            break;
         case 1:
            key = 59;
            break;
         case 2:
            key = 123;
            break;
         case 3:
            key = 19;
            break;
         default:
            key = 82;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars).intern();
   }
}
