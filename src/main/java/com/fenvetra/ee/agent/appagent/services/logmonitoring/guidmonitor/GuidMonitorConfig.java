/*
 * Holds the tracker settings: a class-loading strategy, a tracker class name and argument, and a
 * begin and an end method, each with parameter types. The settings are read from an XML file under
 * the agent install directory. The kernel constructor builds only the directory path.
 * attachConfigData must run next to resolve the file name and register for change and delete
 * notices, because configFileChanged compares against that stored name. loadConfig fills the
 * volatile fields and leaves initialized true only when both tracker methods pass validation, and
 * configFileDeleted clears every field.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.util.List;

public class GuidMonitorConfig implements GuidMonitorSettings, ConfigChangeListener2 {
    private static final Logger LOG;

    /**
     * Becomes true only through successful validation or the five-argument constructor, and false
     * after failed validation or deletion; a load that throws leaves it as it was.
     */
    private volatile boolean initialized = false;

    /**
     * Directory built from the install dir; configFileName is the name resolved when ConfigData
     * was attached.
     */
    private String configPath;
    private String configFileName;

    private ConfigData configData;
    private ServiceContext kernelContext;

    /**
     * Each field is volatile on its own, but a reload writes them one at a time, so a reader on
     * another thread can see some new values alongside old ones.
     */
    private volatile ClassLoaderStrategy classLoaderStrategy;
    private volatile String trackerArgument;
    private volatile String trackerClassName;

    private volatile String beginMethodName;
    private volatile Class<?>[] beginParamTypes;

    private volatile String endMethodName;
    private volatile Class<?>[] endParamTypes;

    /**
     * Indexed by the methods below: 0 and 1 serve as fallback file name and property key, 2 as
     * subdirectory, 6, 7, 9, 10, 11, 12 and 13 as XML element names, and the rest as log text.
     */
    private static final String[] messages = {decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare(""))};

    /**
     * Only stores the context and builds the directory; configData and configFileName stay null
     * until attachConfigData runs.
     */
    public GuidMonitorConfig(ServiceContext kernelContext) {
        this.kernelContext = kernelContext;
        this.configPath = buildConfigPath();
    }

    /**
     * Must run before any change notice, since configFileChanged calls equals on configFileName
     * and reads configData.
     */
    public void attachConfigData(ConfigData configData) {
        this.configData = configData;
        this.configFileName = resolveConfigFileName();

        // Register for changes
        registerConfigListener(configFileName);
    }

    /**
     * Leaves every field null and initialized false.
     */
    protected GuidMonitorConfig() {
    }

    /**
     * Marks the settings initialized without calling validateTrackerMethods; the end method name
     * and types stay null unless set through their setters.
     */
    protected GuidMonitorConfig(
            ClassLoaderStrategy classLoaderStrategy,
            String trackerArgument,
            String trackerClassName,
            String beginMethodName,
            Class<?>[] beginParamTypes) {

        this.classLoaderStrategy = classLoaderStrategy;
        this.trackerArgument = trackerArgument;
        this.trackerClassName = trackerClassName;

        this.beginMethodName = beginMethodName;
        this.beginParamTypes = beginParamTypes;

        this.initialized = true;
    }


    public String getTrackerArgument() {
        return trackerArgument;
    }

    public ClassLoaderStrategy getClassLoaderStrategy() {
        return classLoaderStrategy;
    }

    public String getTrackerClassName() {
        return trackerClassName;
    }

    public String getBeginMethodName() {
        return beginMethodName;
    }

    public Class<?>[] getBeginParamTypes() {
        return beginParamTypes;
    }

    public String getEndMethodName() {
        return endMethodName;
    }

    public void setEndMethodName(String endMethodName) {
        this.endMethodName = endMethodName;
    }

    public Class<?>[] getEndParamTypes() {
        return endParamTypes;
    }

    public void setEndParamTypes(Class<?>[] endParamTypes) {
        this.endParamTypes = endParamTypes;
    }

    public void setClassLoaderStrategy(ClassLoaderStrategy classLoaderStrategy) {
        this.classLoaderStrategy = classLoaderStrategy;
    }


    public void setTrackerArgument(String trackerArgument) {
        this.trackerArgument = trackerArgument;
    }

    public void setTrackerClassName(String trackerClassName) {
        this.trackerClassName = trackerClassName;
    }

    public void setBeginMethodName(String beginMethodName) {
        this.beginMethodName = beginMethodName;
    }

    public void setBeginParamTypes(Class<?>[] beginParamTypes) {
        this.beginParamTypes = beginParamTypes;
    }



    public boolean isInitialized() {
        return initialized;
    }

    /**
     * A null or absent file returns silently and keeps prior settings. Any failure after that
     * point is caught and logged: fields assigned before the failure keep their new values, later
     * ones keep the old ones, and initialized is left unchanged.
     */
    public void loadConfig(File configFile) {
        //Check to see whether the config file exists
        if (configFile == null || !configFile.exists()) {
            return;
        }

        // Read the config file
        LOG.info(messages[8] + configFile.getAbsolutePath());

        try {
            // Parse the document
            Element rootElement = XmlUtil.parse(configFile).getDocumentElement();

            // Extract the TransactionContext class loader strategy
            String strategy = XmlUtil.getChildText((Node) rootElement, messages[6]);
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null, which sends control to the catch below.
            this.classLoaderStrategy = ClassLoaderStrategy.valueOf(strategy);

            // Extract the GUID TransactionContext tracker
            trackerClassName = XmlUtil.getChildText((Node) rootElement, messages[11]);

            // Extract the begin configuration
            Element beginElement = XmlUtil.getChildElement(rootElement, messages[13]);
            beginMethodName = XmlUtil.getChildText((Node) beginElement, messages[10]);
            String beginParamTypeNames = XmlUtil.getChildText((Node) beginElement, messages[7]);
            // Throws ClassNotFoundException when a listed type cannot be loaded, abandoning the
            // rest of the load.
            beginParamTypes = resolveClasses(beginParamTypeNames);

            // Extract the end configuration
            Element endElement = XmlUtil.getChildElement(rootElement, messages[12]);
            endMethodName = XmlUtil.getChildText((Node) endElement, messages[10]);
            String endParamTypeNames = XmlUtil.getChildText((Node) endElement, messages[7]);
            endParamTypes = resolveClasses(endParamTypeNames);

            // Extract the TrxTracker argument
            trackerArgument = XmlUtil.getChildText((Node) rootElement, messages[9]);

            // Runs last so that both method names and both type arrays are already set when they
            // are checked.
            validateTrackerMethods();
        } catch (Throwable e) {
            LOG.info(messages[14], e);
        }
    }

    /**
     * Result is the install dir, a separator and messages[2]; the file name is appended later by
     * callers.
     */
    private String buildConfigPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(kernelContext.getKernel().getInstallDir());
        sb.append(File.separator);
        sb.append(messages[2]);
        return sb.toString();
    }

    /**
     * Prefers the ConfigData property and falls back to messages[0] when the property is absent.
     */
    private String resolveConfigFileName() {
        String cfgFileName = configData.getProperties().get(messages[1]);
        if (cfgFileName == null) {
            cfgFileName = messages[0];
        }
        return cfgFileName;
    }

    /**
     * Checks the begin method first and then the end method, passing each name and the length of
     * its parameter type array; the first null result clears initialized and skips the other
     * check.
     */
    private void validateTrackerMethods() {
        if (GUIDContextTrackerMethod.getAndValidateTrackerMethod(beginMethodName, beginParamTypes.length) == null) {
            this.initialized = false;
            return;
        }

        if (GUIDContextTrackerMethod.getAndValidateTrackerMethod(endMethodName, endParamTypes.length) == null) {
            this.initialized = false;
            return;
        }
        this.initialized = true;
    }
    public void loadConfigFromPath(String path) {
        loadConfig(new File(path));
    }

    /**
     * Splits the names with StringUtils.splitToList and loads each one with Class.forName(String),
     * which uses the loader that defined this class. Each named type must therefore be visible to
     * the agent's own loader. The array is sized to the list, so an empty list yields a
     * zero-length array.
     */
    private Class[] resolveClasses(String paramTypeNames) throws ClassNotFoundException {
        boolean cachedFlag = AgentFlags.controlFlag;
        List<String> paramTypeList = StringUtils.splitToList(paramTypeNames);
        Class[] types = new Class[paramTypeList.size()];

        int idx = 0;
        for (String paramClassName : paramTypeList) {
            types[idx++] = Class.forName(paramClassName);
            if (cachedFlag) break;
        }
        return types;
    }

    /**
     * Re-reads the file name from properties on every notice, registers a listener for it when it
     * differs from the stored name, and then reloads from the resolved name rather than from the
     * filename argument.
     */
    public void configFileChanged(String filename, long lastModified, long lastSize) {
        LOG.info(messages[4] + filename + messages[3]);

        //Resolve the config file name
        String newCfgFileName = resolveConfigFileName();
        if (!configFileName.equals(newCfgFileName)) {
            registerConfigListener(newCfgFileName);
        }
        loadConfigFromPath(configPath + File.separator + newCfgFileName);
    }

    /**
     * Registers this object for the full path, directory plus separator plus name, with the
     * kernel's config manager.
     */
    private void registerConfigListener(String filename) {
        kernelContext.getKernel()
                .getConfigManager()
                .registerConfigFileChange(configPath + File.separator + filename, this);
    }


    /**
     * Nulls every setting and clears initialized, so GuidMonitorDispatcher skips all tracking
     * until a later load validates again.
     */
    public void configFileDeleted(String filename) {
        boolean cachedFlag = AgentFlags.controlFlag;
        LOG.info(messages[4] + filename + messages[5]);
        this.initialized = false;
        this.classLoaderStrategy = null;
        this.trackerArgument = null;
        this.trackerClassName = null;
        this.beginMethodName = null;
        this.beginParamTypes = null;
        this.endMethodName = null;
        this.endParamTypes = null;

        if (AgentFlags.toggleFlag) {
            AgentFlags.controlFlag = !cachedFlag;
        }
    }

    // Prepares an obfuscated string constant for decoding
    private static char[] prepare(String s) {
        // An input of exactly one character gets an extra XOR before decode applies its own key at
        // position 0.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xf;
        }
        return chars;
    }

    // Decodes an obfuscated string constant
    private static String decode(char[] chars) {
        // Key cycle of five, picked by position modulo 5, as in the other classes but with
        // different keys.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Static initializers run in textual order, so messages is already built when this block
        // runs.
        LOG = Logger.getLogger(decode(prepare("")));
    }
}
