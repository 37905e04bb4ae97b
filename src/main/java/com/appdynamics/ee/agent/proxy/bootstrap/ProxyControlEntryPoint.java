/*
 * Runs at startup to bring up a proxy agent process, and all of its setup happens in two stages.
 * On class load, the static block fills the property names and a 37-entry string table, configures
 * log4j from a file under the install directory, and prepares a multi-node environment through
 * ProxyMultiNodeManager; any failure there prints a stack trace and exits. main then either
 * initializes ProxyBootstrap from a directory property or gives it a port, and starts it with the
 * system properties. If enabled, it starts a proxy using properties that buildProxyProperties
 * copies from system properties, and in standalone mode it keeps the JVM alive.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager;
import com.appdynamics.ee.agent.proxy.kernel.Proxy;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentRepositorySelector;
import com.fenvetra.ee.util.FileUtils2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ProxyControlEntryPoint {
  private static final String proxyEnabledProperty;
  public static final String bootstrapPropertyName;
  private static final String processIdProperty;
  private static final String logConfigFileName;
  /**
   * Filled by the static block and read by fixed index in main and buildProxyProperties, so the
   * order of entries must stay in step with those indexes.
   */
  private static final String[] strings;
  /**
   * Assigned only after logging has been configured, as the last step of the static block; main
   * depends on it being set.
   */
  private static final Logger logger;

  /**
   * Copies selected system properties into a fresh Properties under other keys; an absent property
   * is skipped, so the result may hold any subset of the keys, including none.
   */
  private static Properties buildProxyProperties() {
    Properties properties = new Properties();
    String value;
    if((value = System.getProperty(strings[20])) != null) {
      properties.put(strings[9], value);
    }

    if((value = System.getProperty(strings[11])) != null) {
      properties.put(strings[7], value);
    }

    if((value = System.getProperty(strings[12])) != null) {
      properties.put(strings[5], value);
    }

    if((value = System.getProperty(strings[18])) != null) {
      properties.put(strings[24], value);
    }

    if((value = System.getProperty(strings[17])) != null) {
      properties.put(strings[4], value);
    }

    if((value = System.getProperty(strings[6])) != null) {
      // The raw value is not copied; it is stored as the text of the boolean that
      // StringUtils.parseBoolean returns, with false given as its default.
      properties.put(strings[14], Boolean.toString(StringUtils.parseBoolean(value, false)));
    }

    if((value = System.getProperty(strings[19])) != null) {
      properties.put(strings[3], value);
      // This key is read only when the key checked just above is present, so setting it alone has
      // no effect.
      if((value = System.getProperty(strings[25])) != null) {
        properties.put(strings[16], value);
      }
    }

    if((value = System.getProperty(strings[15])) != null) {
      properties.put(strings[23], value);
      // Both nested keys here depend on strings[15]. strings[21] further requires strings[10], so
      // it is copied only when two other properties are present.
      if((value = System.getProperty(strings[13])) != null) {
        properties.put(strings[22], value);
      }

      if((value = System.getProperty(strings[10])) != null) {
        properties.put(strings[2], value);
        if((value = System.getProperty(strings[21])) != null) {
          properties.put(strings[1], value);
        }
      }
    }

    if((value = System.getProperty(strings[8])) != null) {
      properties.put(strings[0], value);
    }

    return properties;
  }

  /**
   * Any exception escaping the steps below is logged and ends the process with status 1.
   */
  public static void main(String[] args) {
    try {
      logger.info(strings[29]);
      String directory = System.getProperty(strings[32]);
      String processId;
      // When the property named by processIdProperty is absent, the directory property is required
      // instead; the two branches are exclusive.
      if((processId = System.getProperty(processIdProperty)) == null) {
        if(directory == null) {
          throw new AgentInitException(strings[28]);
        }

        logger.info(strings[36] + directory);
        // The directory is checked by FileUtils2 before ProxyBootstrap is initialized on it.
        FileUtils2.checkDirectory(new File(directory), true, true);
        ProxyBootstrap.initialize(directory);
        // If AgentFlags.guard is set after initialization, startup fails with the same message as
        // a missing directory.
        if(AgentFlags.guard) {
          throw new AgentInitException(strings[28]);
        }
      } else {
        try {
          // NumberFormatException is a subclass of IllegalArgumentException, so a non-numeric
          // value such as "abc" becomes an AgentInitException, while "8080" leads to
          // setPort(8080); the directory property is ignored on this path.
          int parsed = Integer.parseInt(processId);
          logger.info(strings[35] + parsed);
          ProxyBootstrap.setPort(parsed);
        } catch (IllegalArgumentException ex) {
          throw new AgentInitException(strings[27]);
        }
      }

      // Reached on both branches, with the full set of system properties.
      ProxyBootstrap.start(System.getProperties());
      logger.info(strings[33]);
      // A missing or false property leaves the proxy off.
      boolean proxyEnabled = StringUtils.parseBoolean(System.getProperty(proxyEnabledProperty), false);
      logger.info(strings[30] + proxyEnabled);
      if(proxyEnabled) {
        try {
          Properties proxyProperties = buildProxyProperties();
          ProxyMultiNodeManager.getInstance().startProxy(proxyProperties);
        } catch (Exception ex) {
          logger.fatal(strings[26], ex);
        }
      }

      if(JavaAgent.isStandalone() && System.getProperty(strings[34]) == null) {
        // Joining the current thread waits for itself, so this blocks until the thread is
        // interrupted. An interruption lands in the outer catch and exits with status 1.
        Thread.currentThread().join();
      }
    } catch (Exception ex) {
      logger.error(strings[31], ex);
      System.exit(1);
    }

  }

  static {
    // Decodes the property names and the string table in a fixed order.
    String[] decoded = new String[37];
    // target always points back at decoded; each step writes the current value at index and then
    // moves index forward.
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    // Starting at 36, the first four values go through states 36 to 39 into the four named locals.
    // State -1 falls to default and stores entry 0. States 0 to 34 then store entries 1 to 35, and
    // state 35 stores entry 36 and leaves the loop, for 41 iterations in all.
    int state = 36;
    String logConfigName = null;
    String proxyEnabledName = null;
    String processIdName = null;
    String bootstrapName = null;

    decoding:
    while(true) {
      // The value is computed at the top of each pass from the current encoded, before the switch
      // decides where it goes.
      String value = decodeString(toObfuscatedChars(encoded));
      switch(state) {
      case 0:
        target[index] = value;
        target = decoded;
        index = 2;
        encoded = "";
        state = 1;
        break;
      case 1:
        target[index] = value;
        target = decoded;
        index = 3;
        encoded = "";
        state = 2;
        break;
      case 2:
        target[index] = value;
        target = decoded;
        index = 4;
        encoded = "";
        state = 3;
        break;
      case 3:
        target[index] = value;
        target = decoded;
        index = 5;
        encoded = "";
        state = 4;
        break;
      case 4:
        target[index] = value;
        target = decoded;
        index = 6;
        encoded = "";
        state = 5;
        break;
      case 5:
        target[index] = value;
        target = decoded;
        index = 7;
        encoded = "";
        state = 6;
        break;
      case 6:
        target[index] = value;
        target = decoded;
        index = 8;
        encoded = "";
        state = 7;
        break;
      case 7:
        target[index] = value;
        target = decoded;
        index = 9;
        encoded = "";
        state = 8;
        break;
      case 8:
        target[index] = value;
        target = decoded;
        index = 10;
        encoded = "";
        state = 9;
        break;
      case 9:
        target[index] = value;
        target = decoded;
        index = 11;
        encoded = "";
        state = 10;
        break;
      case 10:
        target[index] = value;
        target = decoded;
        index = 12;
        encoded = "";
        state = 11;
        break;
      case 11:
        target[index] = value;
        target = decoded;
        index = 13;
        encoded = "";
        state = 12;
        break;
      case 12:
        target[index] = value;
        target = decoded;
        index = 14;
        encoded = "";
        state = 13;
        break;
      case 13:
        target[index] = value;
        target = decoded;
        index = 15;
        encoded = "";
        state = 14;
        break;
      case 14:
        target[index] = value;
        target = decoded;
        index = 16;
        encoded = "";
        state = 15;
        break;
      case 15:
        target[index] = value;
        target = decoded;
        index = 17;
        encoded = "";
        state = 16;
        break;
      case 16:
        target[index] = value;
        target = decoded;
        index = 18;
        encoded = "";
        state = 17;
        break;
      case 17:
        target[index] = value;
        target = decoded;
        index = 19;
        encoded = "";
        state = 18;
        break;
      case 18:
        target[index] = value;
        target = decoded;
        index = 20;
        encoded = "";
        state = 19;
        break;
      case 19:
        target[index] = value;
        target = decoded;
        index = 21;
        encoded = "";
        state = 20;
        break;
      case 20:
        target[index] = value;
        target = decoded;
        index = 22;
        encoded = "";
        state = 21;
        break;
      case 21:
        target[index] = value;
        target = decoded;
        index = 23;
        encoded = "";
        state = 22;
        break;
      case 22:
        target[index] = value;
        target = decoded;
        index = 24;
        encoded = "";
        state = 23;
        break;
      case 23:
        target[index] = value;
        target = decoded;
        index = 25;
        encoded = "";
        state = 24;
        break;
      case 24:
        target[index] = value;
        target = decoded;
        index = 26;
        encoded = "";
        state = 25;
        break;
      case 25:
        target[index] = value;
        target = decoded;
        index = 27;
        encoded = "";
        state = 26;
        break;
      case 26:
        target[index] = value;
        target = decoded;
        index = 28;
        encoded = "";
        state = 27;
        break;
      case 27:
        target[index] = value;
        target = decoded;
        index = 29;
        encoded = "";
        state = 28;
        break;
      case 28:
        target[index] = value;
        target = decoded;
        index = 30;
        encoded = "";
        state = 29;
        break;
      case 29:
        target[index] = value;
        target = decoded;
        index = 31;
        encoded = "";
        state = 30;
        break;
      case 30:
        target[index] = value;
        target = decoded;
        index = 32;
        encoded = "";
        state = 31;
        break;
      case 31:
        target[index] = value;
        target = decoded;
        index = 33;
        encoded = "";
        state = 32;
        break;
      case 32:
        target[index] = value;
        target = decoded;
        index = 34;
        encoded = "";
        state = 33;
        break;
      case 33:
        target[index] = value;
        target = decoded;
        index = 35;
        encoded = "";
        state = 34;
        break;
      case 34:
        target[index] = value;
        target = decoded;
        index = 36;
        encoded = "";
        state = 35;
        break;
      case 35:
        target[index] = value;
        break decoding;
      case 36:
        logConfigName = value;
        encoded = "";
        state = 37;
        break;
      case 37:
        proxyEnabledName = value;
        encoded = "";
        state = 38;
        break;
      case 38:
        processIdName = value;
        encoded = "";
        state = 39;
        break;
      case 39:
        bootstrapName = value;
        encoded = "";
        state = -1;
        break;
      default:
        target[index] = value;
        target = decoded;
        index = 1;
        encoded = "";
        state = 0;
      }
    }

    // The static finals are assigned once, after the loop, so each is definitely assigned
    // whichever path the loop took.
    logConfigFileName = logConfigName;
    proxyEnabledProperty = proxyEnabledName;
    processIdProperty = processIdName;
    bootstrapPropertyName = bootstrapName;
    strings = decoded;

    // Sets up logging and the multi-node environment; any failure ends the process.
    started: {
      Exception failure;
      setup: {
        String installDir;
        String configFile;
        try {
          installDir = Proxy.resolveInstallDir();
          // The config path is installDir, then JavaAgent.configDirName, then logConfigFileName,
          // joined with the platform separator.
          configFile = installDir + File.separator + JavaAgent.configDirName + File.separator + logConfigFileName;
        } catch (Exception ex) {
          failure = ex;
          break setup;
        }

        String logDirKey = decodeString(toObfuscatedChars(""));
        String logDirProperty;
        Map settings;
        try {
          // Without the system property, the log directory defaults to the install directory
          // before Proxy.resolveConfigPath resolves it.
          logDirProperty = System.getProperty(logDirKey, installDir);
          String logDir = Proxy.resolveConfigPath(logDirProperty);
          FileUtils2.checkFile(new File(configFile), true, false);
          // The log directory is given to FileAppender, and the repository selector is installed,
          // before DOMConfigurator reads the file. The configuration is therefore applied with
          // both already in place.
          FileAppender.setAgentLogDir(logDir);
          LogManager.setRepositorySelector(new AgentRepositorySelector(), null);
          DOMConfigurator.configure(configFile);
          // The log directory is checked only after configuration has been read.
          FileUtils2.checkDirectory(new File(logDir), true, true);
          settings = new HashMap();
        } catch (Exception ex) {
          failure = ex;
          break setup;
        }

        String settingKey = decodeString(toObfuscatedChars(""));
        String settingValue = decodeString(toObfuscatedChars(""));
        try {
          settings.put(settingKey, settingValue);
          ProxyMultiNodeManager manager = ProxyMultiNodeManager.getInstance();
          manager.configure(settings);
          // createEnvironment receives the unresolved logDirProperty, not the resolved logDir used
          // for logging.
          manager.createEnvironment(installDir, logDirProperty);
          break started;
        } catch (Exception ex) {
          failure = ex;
        }
      }

      // Output goes to standard output because logging may not be configured yet. Exiting here
      // means the class never finishes loading, so main never runs.
      System.out.println(decodeString(toObfuscatedChars("")));
      failure.printStackTrace();
      System.exit(1);
    }

    logger = Logger.getLogger(decodeString(toObfuscatedChars("")));
  }

  private static char[] toObfuscatedChars(String value) {
    // For a single-character input, that character is XORed with 0x0A before decodeString sees it.
    // For example, 0x41 becomes 0x4B, and then key 58 at position 0 gives 0x4B ^ 0x3A = 0x71.
    // Longer inputs pass through unchanged.
    char[] chars = value.toCharArray();
    if(chars.length == 1) {
      chars[0] ^= 0xa;
    }

    return chars;
  }

  private static String decodeString(char[] chars) {
    // The key cycles every five positions through 58, 2, 64, 111 and 10; for example, position 6
    // uses 6 % 5 = 1, so key 2. XOR with the same key restores a character, so the transform
    // undoes itself. The array is changed in place.
    for(int i = 0; i < chars.length; i++) {
      char key;
      switch(i % 5) {
      case 0:
        key = 58;
        break;
      case 1:
        key = 2;
        break;
      case 2:
        key = 64;
        break;
      case 3:
        key = 111;
        break;
      default:
        key = 10;
      }

      chars[i] = (char)(chars[i] ^ key);
    }

    // Interning makes equal results share one String instance.
    return (new String(chars)).intern();
  }
}
