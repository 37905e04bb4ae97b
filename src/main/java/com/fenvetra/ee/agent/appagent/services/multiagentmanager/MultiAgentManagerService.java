package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

public class MultiAgentManagerService implements AppAgentService, MultiAgentManager, DoNotObfuscate {
    private static final String[] STRINGS;
    protected static Logger logger;
    // Map to store correlations between AgentId and AgentInstance.
    protected ActiveRequestMap<AgentId, AgentInstance> mapOfAgents;
    // Master flag that indicates whether multiagent startup is enabled.
    protected boolean enabled = true;
    // Number of agents that we will start.
    private int numAgentsToStart = 0;
    // Flag that indicates the agent runtime dir has been created.
    protected boolean environmentCreated;
    // Instrumentation proxy object that will be passed to new agent instances.
    private Instrumentation instrumentation;
    // Multi-agent base working directory.
    protected File multiAgentRuntimeDir;
    // The only real agent install directory on this machine.
    private static File realAgentInstallDirectory = null;
    // class path of agent jar files that we need to access at runtime.
    protected URL[] classPath;
    // class path of the jars required by the application driver.
    protected URL[] appDriverClassPath;
    // original agent runtime dir - i.e. the main agent's runtime directory, which contains the configuration directory.
    protected String originalAgentRuntimeDir;
    // node name for the main agent.
    protected String baseNodeName;
    // app kernel driver class name, derived from the class path app driver jars.
    protected String driverClassName;
    // class path for app driver jars.
    private String driverClassPath;
    // If set, then this is the filename of an agent configuration XML file that will replace the default one
    // for the new agent instances.
    private String replaceAgentConfigXMLFileName;
    // The pathname of a local directory whose contents will be copied into the fake install directory.
    private String customServiceDirectorySource;
    // Substitutions to apply to the agent configuration XML file when it is copied.
    private String agentConfigXMLFileSubstitution;
    // The new install directory that we will use for these agent instances.
    private File fakeInstallDirectory;
    // Next agent number to use.
    protected int nextAgentNum = 1;
    // List of XMLEditor implementations that have registered themselves with us as interested in preprocessing
    // the agent configuration XML file before it is copied.
    private List<XmlEditor> listOfXMLEditors;
    // For custom agent startup, the starting agent can be controlled via Properties.  This list allows
    // us to remember the custom startups and to finish them off when the agents are started.
    private List<String> listOfInitialAgentStartProps;
    // Whether the sibling agents share classes with the host agent.
    private boolean shouldShareClassesWithHostAgent;

    static {
        STRINGS = new String[36];
        STRINGS[0] = decodeChars(encodeChars(""));
        STRINGS[1] = decodeChars(encodeChars(""));
        STRINGS[2] = decodeChars(encodeChars(""));
        STRINGS[3] = decodeChars(encodeChars(""));
        STRINGS[4] = decodeChars(encodeChars(""));
        STRINGS[5] = decodeChars(encodeChars(""));
        STRINGS[6] = decodeChars(encodeChars(""));
        STRINGS[7] = decodeChars(encodeChars(""));
        STRINGS[8] = decodeChars(encodeChars(""));
        STRINGS[9] = decodeChars(encodeChars(""));
        STRINGS[10] = decodeChars(encodeChars(""));
        STRINGS[11] = decodeChars(encodeChars(""));
        STRINGS[12] = decodeChars(encodeChars(""));
        STRINGS[13] = decodeChars(encodeChars(""));
        STRINGS[14] = decodeChars(encodeChars(""));
        STRINGS[15] = decodeChars(encodeChars(""));
        STRINGS[16] = decodeChars(encodeChars(""));
        STRINGS[17] = decodeChars(encodeChars(""));
        STRINGS[18] = decodeChars(encodeChars(""));
        STRINGS[19] = decodeChars(encodeChars(""));
        STRINGS[20] = decodeChars(encodeChars(""));
        STRINGS[21] = decodeChars(encodeChars(""));
        STRINGS[22] = decodeChars(encodeChars(""));
        STRINGS[23] = decodeChars(encodeChars(""));
        STRINGS[24] = decodeChars(encodeChars(""));
        STRINGS[25] = decodeChars(encodeChars(""));
        STRINGS[26] = decodeChars(encodeChars(""));
        STRINGS[27] = decodeChars(encodeChars(""));
        STRINGS[28] = decodeChars(encodeChars(""));
        STRINGS[29] = decodeChars(encodeChars(""));
        STRINGS[30] = decodeChars(encodeChars(""));
        STRINGS[31] = decodeChars(encodeChars(""));
        STRINGS[32] = decodeChars(encodeChars(""));
        STRINGS[33] = decodeChars(encodeChars(""));
        STRINGS[34] = decodeChars(encodeChars(""));
        STRINGS[35] = decodeChars(encodeChars(""));
    }

    public String getName() {
        return this.getClass().getName();
    }

    @Override
    public void setServiceContext(ServiceContext serviceContext) {
    }

    public void configure(ConfigData cd) throws AgentInitException {
        realAgentInstallDirectory = new File(AgentContext.getInstance().getInstallDirectory());
        this.configure(cd.getProperties());
    }

    /**
     * Collect and apply configuration
     */
    @Override
    public void configure(Map<String, String> propertiesMap) throws AgentInitException {
        try {
            for (Map.Entry<String, String> en : propertiesMap.entrySet()) {
                String key = en.getKey();
                String value = en.getValue();
                if (key.equals(STRINGS[16])) {
                    this.enabled = StringUtils.parseBoolean(value, false);
                } else if (key.equals(STRINGS[22])) {
                    this.numAgentsToStart = StringUtils.parseInt(value, this.numAgentsToStart);
                } else if (key.equals(STRINGS[19])) {
                    this.parseAppDriverClassPath(value);
                } else if (key.equals(STRINGS[21])) {
                    this.replaceAgentConfigXMLFileName = value;
                } else if (key.equals(STRINGS[18])) {
                    this.customServiceDirectorySource = value;
                } else if (key.equals(STRINGS[15])) {
                    this.agentConfigXMLFileSubstitution = value;
                } else if (key.startsWith(STRINGS[20])) {
                    this.createInitialCustomStartAgent(value);
                } else if (key.equals(STRINGS[17])) {
                    this.shouldShareClassesWithHostAgent = StringUtils.parseBoolean(value, this.shouldShareClassesWithHostAgent);
                }
            }
        } catch (Exception e) {
            throw new AgentInitException(e.toString(), e);
        }
    }

    @Override
    public void start() throws StartException {
        try {
            if (this.enabled) {
                this.startNewAgents();
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
            throw new StartException(STRINGS[34] + e.toString(), e);
        }
    }

    @Override
    public void allServicesStarted() {
    }

    @Override
    public void stop() throws StopException {
        this.shutdownAllAgents();
        this.mapOfAgents = null;
    }

    @Override
    public void hotDisable() {
    }

    @Override
    public void hotEnable() {
    }

    /**
     * Starts the configured number of child agents if fewer agents are running,
     * then starts the custom-configured agents.
     */
    private void startNewAgents() {

        int flowState = AgentFlags.flowState;


        try {
            int numNewAgentsNeeded = this.numAgentsToStart - (this.mapOfAgents != null ? this.mapOfAgents.size() : 0);
            if (numNewAgentsNeeded > 0) {
                for (int i = 0; i < this.numAgentsToStart; ++i) {
                    this.startAgent(null);
                    if (flowState != 0) {
                        break;
                    }
                }
            }

            //make agents that were started using a custom start-type initialization
            this.startInitialCustomAgents();
        } catch (Exception e) {
            this.logger.error(e.toString(), e);
        }

    }

    /**
     * Start up a single child agent.
     */
    protected AgentId startAgent(Properties initialCustomAgentStartProps) throws Exception {

        AgentId id = null;

        if (!this.environmentCreated) {
            this.createEnvironment();
        } else if (this.mapOfAgents == null) {
            this.mapOfAgents = new ActiveRequestMap<AgentId, AgentInstance>();
        }

        AgentInstance agentInstance = new AgentInstance(this.nextAgentNum, this.multiAgentRuntimeDir.getAbsolutePath(), this, initialCustomAgentStartProps, true);
        if (!this.mapOfAgents.containsKey(agentInstance.getAgentId())) {

            if (this.appDriverClassPath != null && this.driverClassName != null) {
                agentInstance.setClasspathUrls(this.appDriverClassPath);
                agentInstance.setBootstrapClassName(this.driverClassName);
            }

            agentInstance.start(this.instrumentation, this.classPath, this.originalAgentRuntimeDir, this.baseNodeName);

            id = agentInstance.getAgentId();
            this.mapOfAgents.put(id, agentInstance);
            this.logger.info(STRINGS[33] + id.toString() + STRINGS[31]);
            ++this.nextAgentNum;
        } else {
            this.logger.warn(STRINGS[32]);
        }

        return id;

    }

    /**
     * method will create the necessary directory structure <code>multiAgentRuntimeDir</code>
     * that will be used during the entire run of the agent java process.
     */
    protected void createEnvironment() throws IOException, URISyntaxException {


        int flowState = AgentFlags.flowState;

        if (this.mapOfAgents == null) {
            this.mapOfAgents = new ActiveRequestMap<AgentId, AgentInstance>();
        }

        // setup required class path
        this.classPath = this.setClassPath(AgentContext.getInstance().getInstallDirectory());

        //create instrumentation proxy object
        this.instrumentation = (Instrumentation) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[]{Instrumentation.class}, new InstrumentationProxyHandler(TransactionMonitorService3.getServiceContext().getInstrumentation(), this.logger));

        String javaAgentInstallDir = JavaAgent.getInstance().getInstallDir();
        this.fakeInstallDirectory = new File(new File(javaAgentInstallDir), STRINGS[7]);
        this.prepareFakeInstallDirectory();
        System.setProperty(STRINGS[9], this.fakeInstallDirectory.getAbsolutePath());

        // All of the sibling agents will be based somewhere under the agent's main install location.
        this.multiAgentRuntimeDir = new File(new File(javaAgentInstallDir), STRINGS[8]);

        this.originalAgentRuntimeDir = AgentContext.getInstance().getRuntimeDirectory();
        this.baseNodeName = JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel().getComponentNodeName();

        this.prepareBaseRuntimeDir(this.multiAgentRuntimeDir.getAbsolutePath(), this.originalAgentRuntimeDir, this.baseNodeName);
        this.environmentCreated = true;


        if (flowState != 0) {
            AgentFlags.flowToggle = !AgentFlags.flowToggle;
        }

    }

    /**
     * Returns the class path for the child agents, made of a single file under the install directory.
     *
     * @param javaAgentPath of Install directory
     * @return URL[]
     */
    protected URL[] setClassPath(String javaAgentPath) throws MalformedURLException {
        File classPathFile = new File(javaAgentPath, STRINGS[35]);

        return new URL[]{classPathFile.toURI().toURL()};
    }

    /**
     * Prepare the multi-agent runtime base directory to have its own copy of the configuration data.
     *
     * @throws IOException
     */
    private void prepareBaseRuntimeDir(String multiAgentDirName, String originalAgentRuntimeDirName, String nodeName) throws IOException {
        File multiRuntimeDir = new File(new File(multiAgentDirName), STRINGS[6]);

        multiRuntimeDir.mkdirs();

        File agentConfigDir = new File(new File(originalAgentRuntimeDirName), STRINGS[6]);

        FileUtils.copyDirectory(agentConfigDir, multiRuntimeDir, new NodeNameFileFilter(this, nodeName));
    }

    /**
     * Invoked when the environment is created.
     *
     * Prepares the multi-agent install directory by doing a selective copy of the real full installation.
     * @throws IOException
     */
    private void prepareFakeInstallDirectory() throws IOException, URISyntaxException {


        this.fakeInstallDirectory.mkdirs();

        FileFilter fileFilter = new InstallDirFileFilter(this);

        FileUtils.copyDirectory(realAgentInstallDirectory, this.fakeInstallDirectory, fileFilter);

        this.copyAgentConfigXMLFileToInstallDirectory();

        this.copyCustomServiceDirectoryContents();

    }

    /**
     * Copy the user-specified agent configuration XML file into the fake installation directory,
     * passing it through the registered XML editors.
     *
     * Make the substitutions contained in <code>agentConfigXMLFileSubstitution</code>
     *
     * @throws IOException
     */
    private void copyAgentConfigXMLFileToInstallDirectory() throws IOException {
        // We expect that 'fakeInstallDirectory' has already been initialized.
        if (this.replaceAgentConfigXMLFileName != null && this.replaceAgentConfigXMLFileName.length() > 0) {
            File replacementXMLFile = new File(this.replaceAgentConfigXMLFileName);

            if (replacementXMLFile.exists() && !replacementXMLFile.isDirectory()) {
                File configDir = new File(this.fakeInstallDirectory, STRINGS[6]);
                configDir.mkdirs();

                File configXMLFile = new File(configDir, STRINGS[24]);

                // Copy the given configuration XML file to our agent runtime configuration directory.
                // This will replace the agent configuration XML file for our child agent instances.
                InputStream inStream = new FileInputStream(replacementXMLFile);
                FileOutputStream outStream = new FileOutputStream(configXMLFile);
                XmlConfigEditor editor = null;


                // Do any XML editing that the user requires via string-editing edit commands defined
                // in the incoming agentConfigXMLFileSubstitution string.  If any edits are defined, then
                // register an XML editor that implements the required edits.
                if (this.agentConfigXMLFileSubstitution != null && this.agentConfigXMLFileSubstitution.length() > 0) {
                    try {
                        editor = new XmlConfigEditor(this.agentConfigXMLFileSubstitution);
                        this.registerAgentXMLEditor(editor);
                    } catch (Exception e) {
                        this.logger.error(e.toString(), e);
                    }
                }

                try {


                    // Other XML editors may have been registered with us.
                    InputStream xmlInputStream = inStream;
                    if (this.listOfXMLEditors != null && this.listOfXMLEditors.size() > 0) {
                        xmlInputStream = this.getEditedXMLInputStream(xmlInputStream);
                    }

                    IOUtils.copy(xmlInputStream, outStream);

                } finally {
                    if (editor != null) {
                        this.deregisterAgentXMLEditor(editor);
                    }
                    if (outStream != null) {
                        outStream.close();
                    }
                    if (inStream != null) {
                        inStream.close();
                    }
                }

                if (AgentFlags.flowState == 0) {
                    return;
                }

            }
            this.logger.warn(STRINGS[23] + this.replaceAgentConfigXMLFileName + STRINGS[25]);
        }
    }

    /**
     * If the user has specified a custom service source directory, then copy the user's files
     * into the fake installation directory.
     */
    private void copyCustomServiceDirectoryContents() throws IOException {
        // We expect that 'fakeInstallDirectory' has already been initialized.
        if (this.customServiceDirectorySource != null && this.customServiceDirectorySource.length() > 0) {

            File sourceDirectory = new File(this.customServiceDirectorySource);

            if (sourceDirectory.isDirectory()) {
                File agentHomeCustomServiceDir = new File(this.fakeInstallDirectory, STRINGS[14]);
                agentHomeCustomServiceDir.mkdirs();
                FileUtils.copyDirectory(sourceDirectory, agentHomeCustomServiceDir, null);

                if (AgentFlags.flowState == 0) {
                    return;
                }

            }
            this.logger.warn(STRINGS[13] + this.customServiceDirectorySource + STRINGS[12]);
        }
    }

    //
    // PUBLIC ACCESSORS
    //
    public int getNumberOfAgents() {
        return this.mapOfAgents != null ? this.mapOfAgents.size() : 0;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // If we have not yet started any processes, then start them.
        if (this.mapOfAgents == null && enabled) {
            this.startNewAgents();
            if (AgentFlags.flowState == 0) {
                return;
            }
        }

        // If the agent is being disabled, then we will shut down all of our child agents.
        if (!enabled) {
            this.shutdownAllAgents();
            this.mapOfAgents = null;
        }
    }

    public String deleteAgent(String agentName) {

        String returnString;

        try {
            AgentId id = AgentId.parse(agentName);
            AgentInstance agentInstance;
            if (this.mapOfAgents != null && (agentInstance = this.mapOfAgents.remove(id)) != null) {
                agentInstance.shutdown();
                returnString = STRINGS[3] + agentName;
                if (AgentFlags.flowState == 0) {
                    return returnString;
                }
            }
            returnString = STRINGS[5] + agentName + STRINGS[4];
        } catch (Exception e) {
            logger.error(e.toString(), e);
            returnString = e.toString();
        }

        return returnString;

    }

    /**
     * Return the names of all of the agent processes that we are currently running.
     */
    public String getAgentNames() {

        int flowState = AgentFlags.flowState;

        StringBuilder builder = new StringBuilder();


        if (this.mapOfAgents != null) {
            for (Iterator<AgentInstance> it = this.mapOfAgents.values().iterator(); it.hasNext(); ) {
                AgentInstance agentInstance = it.next();

                if (builder.length() > 0) {
                    builder.append("");
                }

                builder.append(agentInstance.getAgentId().toString());
                if (flowState != 0) {
                    break;
                }
            }
        }

        return builder.toString();

    }

    /**
     * To see if we have a custom application driver, we
     * accept the driver's class path.
     *
     * @param appDriverClassPath - list of class path files that contain the driver
     */
    private void parseAppDriverClassPath(String appDriverClassPath) throws URISyntaxException, IOException {
        // We will parse the incoming string into it's elements, and will store it both as a perfect
        // string as well as an array of parsed URLs.
        this.driverClassPath = appDriverClassPath;
        String[] appDriverClassPathElements = appDriverClassPath.split(STRINGS[10]);
        List<URL> preparedClassPath = new ArrayList<URL>(appDriverClassPathElements.length);
        URL url = null;
        for (int i = 0; i < appDriverClassPathElements.length; ++i) {
            File driverClassFile = new File(appDriverClassPathElements[i]);
            if (driverClassFile.exists() && !driverClassFile.isDirectory()) {
                url = driverClassFile.toURI().toURL();

                preparedClassPath.add(url);
            }
        }
        // If we have at least one class path element, then prepare to start the users' application driver for each child.
        if (preparedClassPath.size() > 0) {
            this.appDriverClassPath = preparedClassPath.toArray(new URL[preparedClassPath.size()]);
            this.getDriverClassName();
        }
    }

    /*
    * We assume that the caller has set <code>appDriverClassPath</code>.
    * @throws IOException
    */
    private void getDriverClassName() throws URISyntaxException, IOException {
        // We will try the class path elements one by one. For each, read the manifest main attribute
        // that names the driver class.
        Attributes attrib = null;
        Manifest mf = null;
        File driverClassFile = null;
        JarFile jarFile = null;
        for (int i = 0; i < appDriverClassPath.length; ++i) {
            driverClassFile = new File(appDriverClassPath[i].toURI());
            jarFile = new JarFile(driverClassFile);
            mf = jarFile.getManifest();
            if (mf != null) {
                attrib = mf.getMainAttributes();
                if (attrib != null) {
                    driverClassName = attrib.getValue(STRINGS[0]);
                    if (driverClassName != null) {
                        return;
                    }
                }
            }
        }
    }

    private void shutdownAllAgents() {

        int flowState = AgentFlags.flowState;


        if (this.mapOfAgents != null) {
            for (Iterator<AgentInstance> it = this.mapOfAgents.values().iterator(); it.hasNext(); ) {
                AgentInstance agentInstance = it.next();
                agentInstance.shutdown();
                if (flowState != 0) {
                    break;
                }
            }
        }

    }

    /**
     * Sets the number of agents to start.
     */
    @Override
    public void setNumberOfAgents(int num) {
        this.numAgentsToStart = num;
    }

    @Override
    public String getDriverClassPath() {
        return this.driverClassPath;
    }

    @Override
    public void setDriverClassPath(String driverClassPath) {
        try {
            this.parseAppDriverClassPath(driverClassPath);
        } catch (Exception e) {
            this.logger.error(e.toString(), e);
        }
    }

    /**
     * Instantiates and custom-initializes one AgentInstance, and asks
     * it to start up.
     * @param properties for the custom-started agent process.
     */
    public String startCustomAgent(Properties properties) {
        String returnString = null;

        if (this.enabled) {
            try {
                returnString = this.startAgent(properties).toString();
            } catch (Exception e) {
                returnString = STRINGS[1] + e.toString();
                this.logger.error(returnString, e);
            }
        } else {
            // Save the properties for future initialization.
            String propsString = this.createString(properties);
            this.createInitialCustomStartAgent(propsString);
            returnString = STRINGS[2];
        }
        return returnString;
    }

    protected String createString(Properties properties) {

        int flowState = AgentFlags.flowState;

        StringBuilder builder = new StringBuilder();

        for (Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Object, Object> entry = it.next();

            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            if (builder.length() > 0) {
                builder.append(',');
            }

            builder
                    .append(key)
                    .append("")
                    .append(value)
            ;

            if (flowState != 0) {
                break;
            }

        }

        return builder.toString();

    }

    /**
     * Start up a custom-initialized agent.  Any initial values that are null, empty or not positive
     * are not passed on to the new agent.
     */
    public String startCustomAgent(String name, String aid, String description, String driverClassPath, int port) {

        Properties props = new Properties();

        if (name != null && name.length() > 0) {
            props.setProperty(STRINGS[26], name);
        }

        if (aid != null && aid.length() > 0) {
            props.setProperty(STRINGS[30], aid);
        }

        if (description != null && description.length() > 0) {
            props.setProperty(STRINGS[29], description);
        }

        if (driverClassPath != null && driverClassPath.length() > 0) {
            props.setProperty(STRINGS[27], driverClassPath);
        }

        if (port > 0) {
            props.setProperty(STRINGS[28], Integer.toString(port));
        }

        return this.startCustomAgent(props);
    }

    @Override
    public void setReplaceAgentConfigXMLFile(String filePath) {
        if (!filePath.equals(this.replaceAgentConfigXMLFileName)) {
            this.replaceAgentConfigXMLFileName = filePath;

            // If we have already set up the installation directories etc., then ask to map in the updated config file.
            if (this.environmentCreated) {
                try {
                    this.copyAgentConfigXMLFileToInstallDirectory();
                } catch (IOException e) {
                    this.logger.error(e.toString(), e);
                }
            }
        }
    }

    @Override
    public String getReplaceAgentConfigXMLFile() {
        return this.replaceAgentConfigXMLFileName;
    }

    @Override
    public void setCustomServiceDirectorySource(String sourceDirectorypath) {
        if (this.customServiceDirectorySource == null || !this.customServiceDirectorySource.equals(sourceDirectorypath)) {
            this.customServiceDirectorySource = sourceDirectorypath;

            // If we have already set up the installation directories etc., then ask to map in the updated directory.
            if (this.environmentCreated) {
                try {
                    this.copyCustomServiceDirectoryContents();
                } catch (IOException e) {
                    this.logger.error(e.toString(), e);

                }
            }
        }
    }

    @Override
    public String getCustomServiceDirectorySource() {
        return this.customServiceDirectorySource;
    }

    /**
     * Sets the substitutions applied to the agent configuration XML file when it is copied.
     * @param substitutionString
     */
    @Override
    public void setAgentConfigXMLFileSubstitution(String substitutionString) {
        this.agentConfigXMLFileSubstitution = substitutionString;
    }

    /**
     * Returns the substitutions applied to the agent configuration XML file when it is copied.
     */
    @Override
    public String getAgentConfigXMLFileSubstitution() {
        return this.agentConfigXMLFileSubstitution;
    }

    /**
     * Register an XMLEditor implementation with this service.  The registered editors are applied
     * in registration order to each line of the agent configuration XML file.
     * @param editor
     */
    @Override
    public void registerAgentXMLEditor(XmlEditor editor) {
        if (this.listOfXMLEditors == null) {
            this.listOfXMLEditors = new ArrayList<XmlEditor>();
        }
        this.listOfXMLEditors.add(editor);
    }

    /**
     * Remove an XMLEditor implementation from this service.
     * @param editor
     */
    @Override
    public void deregisterAgentXMLEditor(XmlEditor editor) {
        if (this.listOfXMLEditors != null) {
            this.listOfXMLEditors.remove(editor);
        }
    }

    private InputStream getEditedXMLInputStream(InputStream xmlFileInputStream) throws IOException {

        int flowState = AgentFlags.flowState;

        // Read the xml file line by line
        LineIterator lineIt = IOUtils.lineIterator(xmlFileInputStream, (String) null);
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            String lineString;
            byteArrayOutputStream = new ByteArrayOutputStream();
            while (lineIt.hasNext()) {
                // We will construct a line of text for the output string list. This represents the
                // output XML file line.
                lineString = lineIt.nextLine();

                for (Iterator<XmlEditor> it = this.listOfXMLEditors.iterator(); it.hasNext(); ) {
                    XmlEditor editor = it.next();

                    lineString = editor.editLine(lineString);
                    if (flowState != 0) {
                        break;
                    }
                }
                byteArrayOutputStream.write(lineString.getBytes());
                byteArrayOutputStream.write('\n');
                if (flowState != 0) {
                    break;
                }
            }
        } finally {
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
            lineIt.close();
        }

        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }

    /**
     * Remember the details of a custom startup in this list for next time the service is enabled.
     * @param startPropsLine
     */
    protected void createInitialCustomStartAgent(String startPropsLine) {

        if (this.listOfInitialAgentStartProps == null) {
            this.listOfInitialAgentStartProps = new ArrayList<String>();
        }
        this.listOfInitialAgentStartProps.add(startPropsLine);
    }

    /**
     * When our MultiAgentManagerService starts, we should also start any custom-configured agent processes
     * that use nontrivial values to override the default settings for any of the params, such as
     * agent name, or agent ID, or description.
     * @throws Exception
     */
    private void startInitialCustomAgents() throws Exception {

        int flowState = AgentFlags.flowState;


        if (this.listOfInitialAgentStartProps != null) {
            // Worker variables.
            Properties props = null;
            String[] keyValuePair;

            // Parse the individual entry rows of the configuration string.
            for (Iterator<String> it = this.listOfInitialAgentStartProps.iterator(); it.hasNext(); ) {
                String propsString = it.next();
                String[] propsStrings = propsString.trim().split("");
                props = new Properties();
                String[] kvPairStrings = propsStrings;
                int pairCount = kvPairStrings.length;

                for (int index = 0; index < pairCount; index++) {
                    String kvPairString = kvPairStrings[index];
                    keyValuePair = kvPairString.trim().split("");
                    if (keyValuePair.length == 2) {

                        props.setProperty(keyValuePair[0].trim(), keyValuePair[1].trim());
                        if (flowState == 0) {
                            continue;
                        }
                    }
                    throw new Exception(STRINGS[11] + kvPairString);
                }
                this.startCustomAgent(props);
                if (flowState != 0) {
                    break;
                }

            }
        }
        this.listOfInitialAgentStartProps = null;

    }

    /**
     * Whether the sibling agents share classes with the host agent.
     */
    public boolean isShouldShareClassesWithHostAgent() {
        return this.shouldShareClassesWithHostAgent;
    }

    /**
     * Sets whether the sibling agents share classes with the host agent.
     */
    public void setShouldShareClassesWithHostAgent(boolean shouldShareClassesWithHostAgent) {
        this.shouldShareClassesWithHostAgent = shouldShareClassesWithHostAgent;
    }

    private static char[] encodeChars(String encodeChars) {
        char[] charArray = encodeChars.toCharArray();

        // single-character strings get an extra XOR with a fixed key
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 'm');
        }

        return charArray;
    }

    private static String decodeChars(char[] charArray) {

        int limit = charArray.length;
        for (int i = 0; i < limit; ++i) {
            int keys;

            switch (i % 5) {
                case 0:
                    keys = '\u001f';
                    break;
                case 1:
                    keys = 'a';
                    break;
                case 2:
                    keys = 'W';
                    break;
                case 3:
                    keys = '\'';
                    break;
                default:
                    keys = 'm';
            }

            charArray[i] = (char) (charArray[i] ^ keys);
        }

        return new String(charArray).intern();
    }

    static {

        logger = Logger.getLogger(decodeChars(encodeChars("")));

    }


    static File getFakeInstallDirectory(MultiAgentManagerService service) {
        return service.fakeInstallDirectory;
    }
}
