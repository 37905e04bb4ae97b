/*
 * Reads a properties file, creates a JMX admin client by reflection, and writes an XML document
 * describing MBean attributes and operations to a file. main builds the generator, whose
 * constructor loads and checks the properties and opens a log under the configured home directory;
 * generate then runs applyProperties to create the client and writeDocument to build and save the
 * output. In legacy mode the document comes from the first MBean matching a name pattern: its
 * attributes, plus its operations grouped by the attribute each one resolves to. Otherwise the
 * document is rebuilt from the entry elements of an input XML file, with keys renamed through
 * attributeMap. Most failures are logged and end in exitWith, which closes the streams and stops
 * the process, and the client and its class sit in static fields that every later method shares.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.DomUtil;
import com.fenvetra.ee.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

public class WebsphereJMXConfigGenerator implements ConfigGenerator {

	/**
	 * Fully qualified class names loaded with Class.forName. mbeanClassName gives the type whose
	 * static fields supply the connection property keys and whose methods are called on the
	 * client, clientClassName gives the type holding the factory method, and queryClassName is the
	 * second parameter type of the query method looked up in writeDocument.
	 */
	private static final String mbeanClassName;
	private static final String clientClassName;
	private static final String queryClassName;

	// Type names of arguments that are written out
	private static final String primaryTypeName;
	private static final String secondaryTypeName;
	private static final String tertiaryTypeName;
	private static final String quaternaryTypeName;

	// XML element and attribute names
	private static final String entryTag;
	private static final String rootTag;
	private static final String agentVersionAttr;
	private static final String sectionTag;
	private static final String pathAttr;
	private static final String operationTag;
	private static final String attributeTag;
	private static final String nameAttr;
	private static final String typeAttr;
	private static final String descriptionAttr;
	private static final String accessAttr;
	private static final String valueAttr;
	private static final String textAttr;
	private static final String keyAttr;
	private static final String escapedValueAttr;
	private static final String childTag;
	private static final String argsTag;
	private static final String argTypeTag;
	private static final String returnTag;

	/**
	 * Fixed texts written into every attribute element that writeEntriesFromFile builds, as its
	 * description, value and access children.
	 */
	private static final String descriptionValue;
	private static final String valueText;
	private static final String accessValue;

	// The name pattern to use for the MBean
	private static final String objectNamePattern;

	// Attribute MBean input args
	private Class[] argTypes = new Class[0];
	/**
	 * Paired with argTypes, both empty, so each ReflectionUtil.invokeMethod call in this class
	 * calls the named accessor with no arguments; the same two arrays serve every such call and
	 * are never changed.
	 */
	private Object[] argValues = new Object[0];

	// Attribute and Operation MBean interrogation input args
	private static final Class[] invokeParamTypes;

	/**
	 * Signature and argument arrays passed to the server's four-argument invoke as its third and
	 * fourth parameters. These instance initializers read decodedStrings and trueValue, which the
	 * static block has filled before any constructor can run.
	 */
	private String[] getAttributesSignature = new String[]
	{
		decodedStrings[50]
	};
	private Object[] getAttributesParams = new Object[]
	{
		null
	};
	/**
	 * Matches getOperationsParams below entry for entry: a null first argument and trueValue as
	 * the second.
	 */
	private String[] getOperationsSignature = new String[]
	{
		decodedStrings[52],
		decodedStrings[48]
	};
	private Object[] getOperationsParams = new Object[]
	{
		null,
		trueValue
	};
	/**
	 * Signature for the per-operation info lookup in groupByType; its argument array is built
	 * there because its first element changes for each operation.
	 */
	private String[] getInfoSignature = new String[]
	{
		decodedStrings[49],
		decodedStrings[48]
	};
	/**
	 * Signature for the one-argument type lookup in groupByType, which is called with the name
	 * read from an operation's info object.
	 */
	private String[] typeLookupSignature = new String[]
	{
		decodedStrings[51]
	};

	/**
	 * Parameter type list used to find the client factory method in applyProperties, which takes
	 * one Properties object.
	 */
	private static final Class[] setPropertiesParamTypes;

	/**
	 * Opened in loadConfig and held open until exitWith closes it. log stays null until loadConfig
	 * creates it under the home directory, which is why errors raised before that point go to
	 * System.err instead.
	 */
	private BufferedInputStream configStream = null;
	private PrintStream log = null;

	// Configuration properties
	private String hostName = null;
	private String portNumber = null;
	/**
	 * True only when the mode property equals one fixed string; a missing property gives false
	 * because equals on null returns false, so legacy mode is only on when chosen explicitly.
	 */
	private boolean legacyMode;
	private String inputFilePath = null;
	private String targetName = null;
	private String outputName = null;
	/**
	 * Kept as raw property text because applyProperties passes it on unchanged as a connection
	 * property; Boolean.parseBoolean is applied wherever the security branch is chosen.
	 */
	private String securityEnabled = null;
	private String securityUser = null;
	private String securityPassword = null;
	private String trustStorePath = null;
	private String trustStorePassword = null;
	private String keyStorePath = null;
	private String keyStorePassword = null;
	private String securityProtocolValue = null;
	private String securityProviderValue = null;

	/**
	 * Set by applyProperties to the object the client factory returns. Every later reflective call
	 * in writeDocument, findAgentVersion and groupByType targets it, so applyProperties must run
	 * before them, and generate keeps that order.
	 */
	private static Object mbeanServer;
	/**
	 * Loaded in applyProperties from mbeanClassName; its static fields give property keys and its
	 * methods are looked up by name and invoked on mbeanServer.
	 */
	private static Class mbeanServerClass;
	/**
	 * Boolean object used wherever a reflective call needs a true argument, in getOperationsParams
	 * and in the info lookup of groupByType.
	 */
	private static final Boolean trueValue;

	/**
	 * Operation names passed to the server's invoke, and accessor names read through
	 * ReflectionUtil: attrNameKey reads an attribute's name and also the resolved name in
	 * groupByType, while operationNameKey reads an operation info's name.
	 */
	private static final String getAttributesOp;
	private static final String attrNameKey;
	private static final String getOperationsOp;
	private static final String operationNameKey;
	private static final String getAttributeInfoOp;
	private static final String typeLookupOp;

	/**
	 * Renames entry keys in writeEntriesFromFile; a key with no mapping is written unchanged.
	 * Filled once in the static block and only read after that.
	 */
	private static final Map<String, String> attributeMap;

	/**
	 * Message texts, property keys and member names referenced by index all through the class;
	 * each index used in the code must match the slot filled for it in the static block.
	 */
	private static final String[] decodedStrings;

	/**
	 * Every constant is computed here at class load, before any constructor or instance
	 * initializer runs, so all methods can rely on them.
	 */
	static
	{
		typeAttr = decodeString(xorChars(""));
		valueAttr = decodeString(xorChars(""));
		argsTag = decodeString(xorChars(""));
		attributeTag = decodeString(xorChars(""));
		rootTag = decodeString(xorChars(""));
		returnTag = decodeString(xorChars(""));
		pathAttr = decodeString(xorChars(""));
		secondaryTypeName = decodeString(xorChars(""));
		argTypeTag = decodeString(xorChars(""));
		primaryTypeName = decodeString(xorChars(""));
		attrNameKey = decodeString(xorChars(""));
		entryTag = decodeString(xorChars(""));
		agentVersionAttr = decodeString(xorChars(""));
		valueText = decodeString(xorChars(""));
		descriptionValue = decodeString(xorChars(""));
		getAttributesOp = decodeString(xorChars(""));
		tertiaryTypeName = decodeString(xorChars(""));
		textAttr = decodeString(xorChars(""));
		clientClassName = decodeString(xorChars(""));
		getOperationsOp = decodeString(xorChars(""));
		accessValue = decodeString(xorChars(""));
		escapedValueAttr = decodeString(xorChars(""));
		nameAttr = decodeString(xorChars(""));
		operationTag = decodeString(xorChars(""));
		keyAttr = decodeString(xorChars(""));
		sectionTag = decodeString(xorChars(""));
		getAttributeInfoOp = decodeString(xorChars(""));
		childTag = decodeString(xorChars(""));
		typeLookupOp = decodeString(xorChars(""));
		objectNamePattern = decodeString(xorChars(""));
		accessAttr = decodeString(xorChars(""));
		queryClassName = decodeString(xorChars(""));
		quaternaryTypeName = decodeString(xorChars(""));
		mbeanClassName = decodeString(xorChars(""));
		descriptionAttr = decodeString(xorChars(""));
		operationNameKey = decodeString(xorChars(""));

		// Sized 77 to hold indices 0 through 76, the highest one being the closing message printed
		// by exitWith.
		String[] strings = new String[77];
		strings[0] = decodeString(xorChars(""));
		strings[1] = decodeString(xorChars(""));
		strings[2] = decodeString(xorChars(""));
		strings[3] = decodeString(xorChars(""));
		strings[4] = decodeString(xorChars(""));
		strings[5] = decodeString(xorChars(""));
		strings[6] = decodeString(xorChars(""));
		strings[7] = decodeString(xorChars(""));
		strings[8] = decodeString(xorChars(""));
		strings[9] = decodeString(xorChars(""));
		strings[10] = decodeString(xorChars(""));
		strings[11] = decodeString(xorChars(""));
		strings[12] = decodeString(xorChars(""));
		strings[13] = decodeString(xorChars(""));
		strings[14] = decodeString(xorChars(""));
		strings[15] = decodeString(xorChars(""));
		strings[16] = decodeString(xorChars(""));
		strings[17] = decodeString(xorChars(""));
		strings[18] = decodeString(xorChars(""));
		strings[19] = decodeString(xorChars(""));
		strings[20] = decodeString(xorChars(""));
		strings[21] = decodeString(xorChars(""));
		strings[22] = decodeString(xorChars(""));
		strings[23] = decodeString(xorChars(""));
		strings[24] = decodeString(xorChars(""));
		strings[25] = decodeString(xorChars(""));
		strings[26] = decodeString(xorChars(""));
		strings[27] = decodeString(xorChars(""));
		strings[28] = decodeString(xorChars(""));
		strings[29] = decodeString(xorChars(""));
		strings[30] = decodeString(xorChars(""));
		strings[31] = decodeString(xorChars(""));
		strings[32] = decodeString(xorChars(""));
		strings[33] = decodeString(xorChars(""));
		strings[34] = decodeString(xorChars(""));
		strings[35] = decodeString(xorChars(""));
		strings[36] = decodeString(xorChars(""));
		strings[37] = decodeString(xorChars(""));
		strings[38] = decodeString(xorChars(""));
		strings[39] = decodeString(xorChars(""));
		strings[40] = decodeString(xorChars(""));
		strings[41] = decodeString(xorChars(""));
		strings[42] = decodeString(xorChars(""));
		strings[43] = decodeString(xorChars(""));
		strings[44] = decodeString(xorChars(""));
		strings[45] = decodeString(xorChars(""));
		strings[46] = decodeString(xorChars(""));
		strings[47] = decodeString(xorChars(""));
		strings[48] = decodeString(xorChars(""));
		strings[49] = decodeString(xorChars(""));
		strings[50] = decodeString(xorChars(""));
		strings[51] = decodeString(xorChars(""));
		strings[52] = decodeString(xorChars(""));
		strings[53] = decodeString(xorChars(""));
		strings[54] = decodeString(xorChars(""));
		strings[55] = decodeString(xorChars(""));
		strings[56] = decodeString(xorChars(""));
		strings[57] = decodeString(xorChars(""));
		strings[58] = decodeString(xorChars(""));
		strings[59] = decodeString(xorChars(""));
		strings[60] = decodeString(xorChars(""));
		strings[61] = decodeString(xorChars(""));
		strings[62] = decodeString(xorChars(""));
		strings[63] = decodeString(xorChars(""));
		strings[64] = decodeString(xorChars(""));
		strings[65] = decodeString(xorChars(""));
		strings[66] = decodeString(xorChars(""));
		strings[67] = decodeString(xorChars(""));
		strings[68] = decodeString(xorChars(""));
		strings[69] = decodeString(xorChars(""));
		strings[70] = decodeString(xorChars(""));
		strings[71] = decodeString(xorChars(""));
		strings[72] = decodeString(xorChars(""));
		strings[73] = decodeString(xorChars(""));
		strings[74] = decodeString(xorChars(""));
		strings[75] = decodeString(xorChars(""));
		strings[76] = decodeString(xorChars(""));
		decodedStrings = strings;

		// Parameter types of the four-argument invoke method (object name, operation name,
		// argument array, signature array), looked up on mbeanServerClass in writeDocument.
		invokeParamTypes = new Class[]
		{
			ObjectName.class,
			String.class,
			Object[].class,
			String[].class
		};
		setPropertiesParamTypes = new Class[]
		{
			Properties.class
		};
		trueValue = new Boolean(true);

		// A later put with a key already present replaces the earlier value. rootTag maps to
		// itself, so that key passes through writeEntriesFromFile unchanged.
		attributeMap = new HashMap<String, String>();
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(rootTag, rootTag);
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
		attributeMap.put(decodeString(xorChars("")), decodeString(xorChars("")));
	}

	/**
	 * Loads and checks the configuration at once, so the settings are filled in before generate is
	 * called. When AgentFlags.enabled is set, AgentFlags.counter is written back as the value read
	 * before loading plus one.
	 */
	public WebsphereJMXConfigGenerator(String configFilePath)
	{
		int seen = AgentFlags.counter;
		loadConfig(configFilePath);

		if (AgentFlags.enabled)
		{
			seen++;
			AgentFlags.counter = seen;
		}
	}

	/**
	 * Order matters: initJmx creates the client that writeDocument then queries.
	 */
	public void generate()
	{
		initJmx();
		writeDocument();
	}

	/**
	 * Writes a start message to the log, which loadConfig must already have opened, then builds
	 * the client.
	 */
	private void initJmx()
	{
		log.println(decodedStrings[47]);
		applyProperties();
	}

	/**
	 * Closes the config stream and the log, then ends the process with the given code. The finally
	 * block runs even when the catch returns early, so System.exit is reached on every path
	 * through this method.
	 */
	private void exitWith(int exitCode)
	{
		try
		{
			// Each field is set to null after closing so a later call does not close it a second
			// time.
			if (null != configStream)
			{
				configStream.close();
				configStream = null;
			}
			if (null != log)
			{
				log.close();
				log = null;
			}
		}
		catch (Exception e)
		{
			// A failure while closing is reported to the log if it still exists, otherwise to
			// System.err; when AgentFlags.counter is zero the return skips the System.err line,
			// but the finally block still exits.
			String msg = decodedStrings[75] + e.getMessage();

			if (null != log)
			{
				log.println(msg);

				if (AgentFlags.counter == 0)
					return;
			}

			System.err.println(msg);
		}
		finally
		{
			// Only exit code 1 prints the closing message to standard output before the process
			// stops.
			if (exitCode == 1)
				System.out.println(decodedStrings[76]);
			System.exit(exitCode);
		}
	}

	/**
	 * Loads and validates the contents of the configuration file.
	 *
	 * @param configFilePath path of the configuration file
	 */
	private void loadConfig(String configFilePath)
	{
		// Reads every required property in a fixed order; each missing or blank one logs a message
		// and calls exitWith(1), which calls System.exit, so control normally does not come back
		// to the later checks.
		int seen = AgentFlags.counter;
		System.out.println(decodedStrings[33] + configFilePath);

		try
		{
			Properties props = new Properties();
			File configFile = new File(configFilePath);
			// A file that does not exist also fails canRead, so both cases stop here before any
			// stream is opened.
			if (!configFile.canRead())
			{
				System.err.println(decodedStrings[8]);
				exitWith(1);
			}

			configStream = new BufferedInputStream(new FileInputStream(configFile));
			props.load(configStream);

			// The home directory is read and the log created before all other checks because their
			// messages go to log rather than System.err.
			String homeDir = props.getProperty(decodedStrings[17]);
			createLog:
			{
				if (isBlank(homeDir))
				{
					System.err.println(decodedStrings[19]);
					exitWith(1);
					if (seen == 0)
						break createLog;
				}
				// The log file sits directly inside the home directory under a fixed name;
				// FileOutputStream replaces any content an existing file had.
				String logPath = homeDir + File.separator + decodedStrings[37];
				File logFile = new File(logPath);
				log = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile)));
			}

			// Host and port are required in every mode; the port stays a string because it is only
			// passed on as a property value, never parsed.
			hostName = props.getProperty(decodedStrings[41]);
			if (isBlank(hostName))
			{
				log.println(decodedStrings[36]);
				exitWith(1);
			}

			portNumber = props.getProperty(decodedStrings[40]);
			if (isBlank(portNumber))
			{
				log.println(decodedStrings[22]);
				exitWith(1);
			}

			// Chooses between the two document sources; the mode text must match exactly, letter
			// case included.
			String mode = props.getProperty(decodedStrings[32]);
			legacyMode = decodedStrings[42].equals(mode);

			// Non-legacy mode needs an input file and an output name and leaves targetName unset;
			// legacy mode needs only targetName. When the output name is present the block is left
			// early, skipping the targetName check.
			readTarget:
			{
				if (!legacyMode)
				{
					inputFilePath = props.getProperty(decodedStrings[29]);
					if (isBlank(inputFilePath))
					{
						log.println(decodedStrings[12]);
						exitWith(1);
					}
					outputName = props.getProperty(decodedStrings[34]);
					if (!isBlank(outputName))
						break readTarget;
					log.println(decodedStrings[26]);
					exitWith(1);
					if (seen == 0)
						break readTarget;
				}
				targetName = props.getProperty(decodedStrings[39]);
				if (isBlank(targetName))
				{
					log.println(decodedStrings[16]);
					exitWith(1);
				}
			}

			// The security flag itself must be present even when security is off.
			securityEnabled = props.getProperty(decodedStrings[15]);
			if (isBlank(securityEnabled))
			{
				log.println(decodedStrings[23]);
				exitWith(1);
			}

			// Boolean.parseBoolean is true only for the text true in any letter case, so a value
			// such as yes or 1 counts as off and skips all eight security properties.
			if (Boolean.parseBoolean(securityEnabled))
			{
				securityUser = props.getProperty(decodedStrings[38]);
				if (isBlank(securityUser))
				{
					log.println(decodedStrings[21]);
					exitWith(1);
				}
				securityPassword = props.getProperty(decodedStrings[14]);
				if (isBlank(securityPassword))
				{
					log.println(decodedStrings[43]);
					exitWith(1);
				}
				trustStorePath = props.getProperty(decodedStrings[11]);
				if (isBlank(trustStorePath))
				{
					log.println(decodedStrings[7]);
					exitWith(1);
				}
				trustStorePassword = props.getProperty(decodedStrings[28]);
				if (isBlank(trustStorePassword))
				{
					log.println(decodedStrings[20]);
					exitWith(1);
				}
				keyStorePath = props.getProperty(decodedStrings[35]);
				if (isBlank(keyStorePath))
				{
					log.println(decodedStrings[25]);
					exitWith(1);
				}
				keyStorePassword = props.getProperty(decodedStrings[18]);
				if (isBlank(keyStorePassword))
				{
					log.println(decodedStrings[9]);
					exitWith(1);
				}
				securityProtocolValue = props.getProperty(decodedStrings[31]);
				if (isBlank(securityProtocolValue))
				{
					log.println(decodedStrings[27]);
					exitWith(1);
				}
				securityProviderValue = props.getProperty(decodedStrings[30]);
				if (isBlank(securityProviderValue))
				{
					log.println(decodedStrings[24]);
					exitWith(1);
				}
			}
			// Reached only when every required property for the chosen mode was found.
			log.println(decodedStrings[10] + configFilePath);
		}
		catch (Exception e)
		{
			// If the log does not yet exist, for example when the properties file cannot be
			// parsed, the message and stack trace go to System.err; otherwise they go to the log.
			if (null == log)
			{
				System.err.println(decodedStrings[13] + configFilePath);
				e.printStackTrace();
				exitWith(1);
				if (seen == 0)
					return;
			}
			log.println(decodedStrings[13] + configFilePath);
			e.printStackTrace(log);
			exitWith(1);
		}
	}

	/**
	 * Builds the connection properties and creates the admin client by reflection.
	 */
	private void applyProperties()
	{
		try
		{
			// Both classes are loaded by name, so a missing class on the classpath lands in the
			// catch below and ends the run with code 1.
			mbeanServerClass = Class.forName(mbeanClassName);
			Class clientClass = Class.forName(clientClassName);

			Properties connectProps = new Properties();
			// Property keys come from public static String fields of mbeanServerClass read by
			// name; for a static field Field.get ignores the object passed to it.
			connectProps.setProperty((String) mbeanServerClass.getField(decodedStrings[57]).get(mbeanServerClass), hostName);
			connectProps.setProperty((String) mbeanServerClass.getField(decodedStrings[53]).get(mbeanServerClass), portNumber);
			// This property takes both its key and its value from static fields of that class
			// rather than from the configuration file.
			connectProps.setProperty((String) mbeanServerClass.getField(decodedStrings[62]).get(mbeanServerClass),
					(String) mbeanServerClass.getField(decodedStrings[61]).get(mbeanServerClass));
			connectProps.setProperty((String) mbeanServerClass.getField(decodedStrings[55]).get(mbeanServerClass), securityEnabled);

			if (Boolean.parseBoolean(securityEnabled))
			{
				// Security.setProperty changes security properties for the whole JVM, so these
				// values affect every later secure connection in the process, not only this
				// client.
				Security.setProperty(decodedStrings[31], securityProtocolValue);
				Security.setProperty(decodedStrings[30], securityProviderValue);

				connectProps.setProperty((String) mbeanServerClass.getField(decodedStrings[59]).get(mbeanServerClass), securityUser);
				connectProps.setProperty((String) mbeanServerClass.getField(decodedStrings[54]).get(mbeanServerClass), securityPassword);

				// The store paths and passwords are added under the same keys used to read them
				// from the configuration file.
				connectProps.setProperty(decodedStrings[11], trustStorePath);
				connectProps.setProperty(decodedStrings[28], trustStorePassword);
				connectProps.setProperty(decodedStrings[35], keyStorePath);
				connectProps.setProperty(decodedStrings[18], keyStorePassword);
			}

			// The factory is found by name with a single Properties parameter; its return value
			// becomes the shared mbeanServer used by every later call.
			Method clientMethod = clientClass.getMethod(decodedStrings[58], setPropertiesParamTypes);
			mbeanServer = clientMethod.invoke(clientClass, new Object[]
				{
					connectProps
				});
			log.println(decodedStrings[56]);
		}
		catch (Exception e)
		{
			log.println(decodedStrings[60]);
			e.printStackTrace(log);
			exitWith(1);
		}
	}

	/**
	 * Writes the XML document.
	 */
	private void writeDocument()
	{
		// Builds the document in one of two layouts and writes it to the path chosen by mode; any
		// exception logs the path and message and exits with code 1.
		int seen = AgentFlags.counter;
		log.println(decodedStrings[5]);
		String nullPath = null;

		try
		{
			DomUtil xmlUtil = new DomUtil();

			// The query method is found by name with an ObjectName and the class loaded from
			// queryClassName as parameter types, then called with a null query so only the name
			// pattern filters results.
			Class queryClass = Class.forName(queryClassName);
			Method queryMethod = mbeanServerClass.getMethod(decodedStrings[6], new Class[]
				{
					ObjectName.class, queryClass
				});

			Object queryResults = queryMethod.invoke(mbeanServer, new Object[]
				{
					new ObjectName(objectNamePattern), null
				});

			// A null result or an empty set ends the run. When several names match, only the one
			// the set's iterator yields first is used.
			if (null == queryResults)
			{
				log.println(decodedStrings[0]);
				exitWith(1);
			}

			Set nameSet = (Set) queryResults;
			Iterator iterator = nameSet.iterator();

			/* Confirm that there is at least one MBean. */
			ObjectName objectName = null;
			if (iterator.hasNext())
			{
				objectName = (ObjectName) iterator.next();
			}
			else
			{
				log.println(decodedStrings[2]);
				exitWith(1);
			}

			Element root = null;
			Element target = null;

			/* Are we processing attributes based on the live MBeans in the server,
			 * or generating based on an input file?
			 */
			if (legacyMode)
			{

				// nullPath holds the output path for the chosen mode; it is also included in the
				// error message if writing fails.
				nullPath = targetName;

				/* Get the MBean interrogation method with the Object, String
				 * and array params.
				 */
				Method invokeMethod = mbeanServerClass.getMethod(decodedStrings[1],
															   invokeParamTypes);

				/* Start the XML document. The target is the group that holds
				 * one entry per attribute.
				 */
				root = xmlUtil.createElement(rootTag);
				// Legacy layout: the rootTag element is the document root and holds one childTag
				// group that receives an entry per attribute.
				target = xmlUtil.createElement(childTag);
				root.appendChild(target);
				xmlUtil.getDocument().appendChild(root);

				/* We attempt to read the agent version attribute as well, and
				 * write that into the document.
				 */
				String agentVersion = findAgentVersion();
				// The version is printed even when null, while the root attribute is set only when
				// a value was found.
				System.out.println(agentVersionAttr + agentVersion);

				if (null != agentVersion)
					root.setAttribute(agentVersionAttr, agentVersion);

				/* Get the attributes. */
				Object attrs = invokeMethod.invoke(mbeanServer,
										 new Object[]
										 { objectName, getAttributesOp,
										 getAttributesParams, getAttributesSignature });

				/* Get the operations. */
				Object ops = invokeMethod.invoke(mbeanServer,
										new Object[]
										{ objectName, getOperationsOp,
										  getOperationsParams,
										  getOperationsSignature });

				/* Group the operations by the attribute they belong to, and
				 * add one entry element per attribute to the document.
				 */
				Map<String, List<String>> operationInputsMap = this.groupByType(ops,
																		 objectName,
																		 invokeMethod);

				// Writes one entry per element of the attribute array; if AgentFlags.counter was
				// nonzero when this method began, only the first attribute is written.
				int attrCount = Array.getLength(attrs);
				for (int idx = 0; idx < attrCount; ++idx)
				{
					Object attr = Array.get(attrs, idx);
					writeMBeanEntry(attr, xmlUtil, target, operationInputsMap);

					if (seen != 0)
						break;
				}

			}
			else
			{
				// Unlike the legacy layout, the section element is the document root here, and the
				// rootTag element nested under it receives all entries.
				nullPath = outputName;
				/* Start the XML document from the entries of the input file. */
				target = xmlUtil.createElement(sectionTag);
				xmlUtil.getDocument().appendChild(target);
				root = xmlUtil.createChild(rootTag, target);

				// objectNamePattern is written into the path attribute of every entry this call
				// creates.
				writeEntriesFromFile(new File(inputFilePath), xmlUtil, root, objectNamePattern);

			}

			/* Write the file. */
			xmlUtil.writeTo(nullPath);
			// Success is reported to both the log and standard output.
			log.println(decodedStrings[4] + nullPath);
			System.out.println(decodedStrings[4] + nullPath);
		}
		catch (Exception e)
		{
			// The message joins the output path and the exception text, so a failure before
			// nullPath is set shows null as the path.
			log.println(decodedStrings[3] + nullPath + e.getMessage());
			e.printStackTrace(log);
			exitWith(1);
		}
	}

	/**
	 * @return the agent version attribute of the first matching MBean that has
	 *         one, or null if none is found or the lookup fails.
	 */
	private String findAgentVersion()
	{
		// Uses QueryExp.class directly as the query parameter type, whereas writeDocument loads
		// that type by name.
		int seen = AgentFlags.counter;
		try
		{
			/* First, try to get the MBean that contains agent related attributes. */
			Method queryMethod = mbeanServerClass.getMethod(decodedStrings[6], new Class[]
				{
					ObjectName.class, QueryExp.class
				});

			Object queryResults = queryMethod.invoke(mbeanServer, new Object[]
				{
					new ObjectName(decodedStrings[71]), null
				});

			Set nameSet = (Set) queryResults;
			Iterator iterator = nameSet.iterator();
			// Names are tried in set order until one yields a non-null attribute; with
			// AgentFlags.counter nonzero at entry only the first name is tried.
			while (iterator.hasNext())
			{

				ObjectName objectName = (ObjectName) iterator.next();

				/* Get the attribute that contains the agent version and return it
				 * as a string.
				 */
				Method getAttribute
					= mbeanServerClass.getMethod(decodedStrings[72], new Class[]
					{
						ObjectName.class, String.class
					});

				// Reads a fixed attribute name from each MBean; a value that is not a String fails
				// the cast, is caught below, and the method returns null.
				Object agentVersion
					= getAttribute.invoke(mbeanServer,
							new Object[]
							{
								objectName, decodedStrings[74]
							});

				if (null != agentVersion)
				{
					return (String) agentVersion;
				}

				if (seen != 0)
					break;
			}

		}
		catch (Exception e)
		{
			// Failures here are logged but not fatal: the caller simply leaves the version
			// attribute off the root.
			log.println(decodedStrings[73] + e);
		}
		return null;
	}

	/**
	 * Rebuilds entries from an input XML file whose entry elements each carry a key attribute, an
	 * args child and a return child, writing them under rootElement.
	 */
	private void writeEntriesFromFile(File f, DomUtil xmlUtil, Element rootElement, String singularSectionPath)

	{
		int seen = AgentFlags.counter;
		try
		{
			// getElementsByTagName finds entry elements at any depth, in document order.
			NodeList xmlEntries = XmlUtil.parse(f).getElementsByTagName(entryTag);
			Map<String, String> noAttributes = Collections.emptyMap();

			if (null != xmlEntries)
			{
				for (int idx = 0, nodeLength = xmlEntries.getLength(); idx < nodeLength; ++idx)
				{
					Node entry = xmlEntries.item(idx);
					Map<String, String> entryAttributes = XmlUtil.getAttributes((Element) entry);
					String keyValue = entryAttributes.get(keyAttr);
					Node argsNode = XmlUtil.getChildElement(entry, argsTag);
					Node returnNode = XmlUtil.getChildElement(entry, returnTag);
					// Child nodes include the whitespace text between elements; the isBlank check
					// below skips those, so only nodes with text produce output.
					NodeList returnValueNodes = returnNode.getChildNodes();

					for (int valueIdx = 0, returnLength = returnValueNodes.getLength(); valueIdx < returnLength; ++valueIdx)
					{
						Node valNode = returnValueNodes.item(valueIdx);
						String nodeValue = valNode.getTextContent();
						// Each non-blank return value makes its own output entry, so an input
						// entry with three return values yields three entries sharing the same key
						// and argument list.
						if (!isBlank(nodeValue) || seen != 0)
						{
							Element entryElement = xmlUtil.createChild(entryTag, rootElement);
							entryElement.setAttribute(pathAttr, singularSectionPath);

							// lookup attribute named, otherwise use original
							String putativeName = attributeMap.get(keyValue);

							// An unmapped key keeps its original text; a mapped one is replaced by
							// the attributeMap value.
							if (null == putativeName)
							{
								entryElement.setAttribute(keyAttr, keyValue);
								if (seen != 0)
								{
									entryElement.setAttribute(keyAttr, putativeName);
								}
							}
							else
							{
								entryElement.setAttribute(keyAttr, putativeName);
							}
							entryElement.setAttribute(textAttr, nodeValue);
							// Example: a value a>b is stored as a|b in the escaped attribute,
							// while the text attribute keeps a>b.
							String escapedNode = nodeValue.replace('>', '|');
							entryElement.setAttribute(escapedValueAttr, escapedNode);

							/* Write the operation element and its arguments. */
							Element opElement = xmlUtil.createChild(operationTag, entryElement);

							/* Get the values from the argument node and represent them
							 * as argument elements in the document.
							 */
							NodeList argsChildren = argsNode.getChildNodes();
							// Each non-blank argument text becomes an attribute element whose name
							// and type children both hold that same text, plus fixed access,
							// description and value children.
							for (int argIdx = 0, argLength = argsChildren.getLength(); argIdx < argLength; ++argIdx)
							{
								Node argNode = argsChildren.item(argIdx);
								String attributeType = argNode.getTextContent();
								if (!isBlank(attributeType) || seen != 0)
								{
									Element argElement = xmlUtil.createChild(attributeTag,
																			opElement);
									xmlUtil.addChild(argElement, nameAttr, attributeType,
													   noAttributes);
									xmlUtil.addChild(argElement, typeAttr, attributeType,
													   noAttributes);
									xmlUtil.addChild(argElement, accessAttr, accessValue,
													   noAttributes);
									xmlUtil.addChild(argElement, descriptionAttr,
													   descriptionValue, noAttributes);
									xmlUtil.addChild(argElement, valueAttr, valueText,
													   noAttributes);
								}
								// With AgentFlags.counter nonzero when the method began, this loop
								// and the two enclosing ones each stop after their first pass.
								if (seen != 0)
									break;
							}
						}

						if (seen != 0)
							break;
					}

					if (seen != 0)
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Any parse or structure failure logs the message and stack trace and ends the run
			// with code 1.
			log.println(decodedStrings[70] + e.getMessage());
			e.printStackTrace(log);
			exitWith(1);
		}
	}

	/**
	 * Groups the operations by the name of the attribute they are used for.
	 */
	private Map<String, List<String>> groupByType(Object results, ObjectName objectName, Method invokeMethod)
	{
		// Maps each attribute name to the operations tied to it by two server calls per operation:
		// an info lookup, then a type lookup on the name that info reports.
		int seen = AgentFlags.counter;
		Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
		Object[] iterParams = new Object[4];

		try
		{
			int opCount = Array.getLength(results);
			if (opCount > 0)
			{
				/* Single-length array of the operation info type, reused for every call. */
				Object infoInParam = Array.newInstance(Array.get(results, 0).getClass(), 1);
				// These holder arrays and iterParams are reused and overwritten on every pass
				// instead of being allocated per operation.
				Object[] getInfoParams = new Object[2];
				Object[] typeLookupParams = new Object[1];

				// The one-element array was typed by the runtime class of the first operation, so
				// each later operation must be assignable to that class, or Array.set throws and
				// the catch ends the run.
				for (int idx = 0; idx < opCount; ++idx)
				{
					Object op = Array.get(results, idx);
					Array.set(infoInParam, 0, op);
					Array.set(getInfoParams, 0, infoInParam);
					Array.set(getInfoParams, 1, trueValue);

					Array.set(iterParams, 0, objectName); // Name
					Array.set(iterParams, 1, getAttributeInfoOp); // Op
					Array.set(iterParams, 2, getInfoParams); // Params
					Array.set(iterParams, 3, this.getInfoSignature); // Signature
					// First call: the info operation with the single-operation array and true,
					// returning an array whose first element is read for its name.
					Object anotherResult = invokeMethod.invoke(mbeanServer, iterParams);

					if (null == anotherResult || Array.getLength(anotherResult) < 1)
					{
						log.println(decodedStrings[69] + op);
					}

					// The name read from the first info element becomes the only argument of the
					// type lookup.
					Array.set(typeLookupParams, 0, (String) ReflectionUtil.invokeMethod(Array.get(anotherResult, 0), operationNameKey, argTypes, argValues));

					Array.set(iterParams, 1, typeLookupOp); // Op
					Array.set(iterParams, 2, typeLookupParams); // Params
					Array.set(iterParams, 3, this.typeLookupSignature); // Signature

					// Second call: the type lookup; the attrNameKey accessor on its result gives
					// the attribute name used as the grouping key.
					String targetKey = (String) ReflectionUtil.invokeMethod(invokeMethod.invoke(mbeanServer, iterParams), attrNameKey, argTypes, argValues);
					// Two operations that resolve to the same attribute name share one list, in
					// the order they were met, each stored as its toString text.
					if (!resultMap.containsKey(targetKey))
					{
						resultMap.put(targetKey, new ArrayList<String>());
					}

					List<String> argList = (List) resultMap.get(targetKey);
					argList.add(op.toString());

					if (seen != 0)
						break;
				}
			}
		}
		catch (Exception e)
		{
			log.println(decodedStrings[68] + e.getMessage());
			e.printStackTrace(log);
			exitWith(1);
		}

		// Returns an empty map when there are no operations; on failure exitWith stops the
		// process, so control normally does not reach this line.
		return resultMap;
	}

	/**
	 * Writes the entry element for a single attribute, its accepted argument
	 * types and the operations grouped under its name.
	 */
	private void writeMBeanEntry(Object attr, DomUtil xmlUtil,
								 Element target, Map<String, List<String>> operationsByAttrType)
	{
		// Writes one entry: the attribute name as key, an args child listing accepted argument
		// types, and a return child listing grouped operations.
		int seen = AgentFlags.counter;
		try
		{
			// The attribute name serves both as the entry key and as the lookup key into
			// operationsByAttrType, so it must match the names groupByType produced for any
			// operations to attach.
			Object keyObject = ReflectionUtil.invokeMethod(attr, attrNameKey,
									   argTypes, argValues);
			String keyValue = (String) keyObject;

			Element newEntry = xmlUtil.createChild(entryTag, target);
			newEntry.setAttribute(keyAttr, keyValue);
			Element args = xmlUtil.createChild(argsTag, newEntry);

			/* Write out the argument types that match one of the accepted
			 * type names.
			 */
			Object attriType = ReflectionUtil.invokeMethod(attr, decodedStrings[63],
									   argTypes, argValues);

			// The accessor returns an array; the description text of each element is searched for
			// a marker, and the text after it is compared against the four accepted type names.
			int attrInfoCount = Array.getLength(attriType);
			Map<String, String> noAttributes = Collections.emptyMap();
			for (int idx = 0; idx < attrInfoCount; ++idx)
			{
				Object attrInfo = Array.get(attriType, idx);
				String description = (String) ReflectionUtil.invokeMethod(attrInfo, decodedStrings[64],
										 argTypes, argValues);

				int typeIndex = description.indexOf(decodedStrings[66]);
				String actualType = description.substring(typeIndex + 5,
														  description.indexOf("", typeIndex));

				// The comparison ignores letter case; an element matching none of the four names
				// adds nothing to args.
				if (primaryTypeName.equalsIgnoreCase(actualType) || secondaryTypeName.equalsIgnoreCase(actualType)
							|| tertiaryTypeName.equalsIgnoreCase(actualType)
							|| quaternaryTypeName.equalsIgnoreCase(actualType)
					)
				{
					String argValString = (String) ReflectionUtil.invokeMethod(attrInfo, decodedStrings[67],
											 argTypes, argValues);
					xmlUtil.addChild(args, argTypeTag, argValString,
									   noAttributes);
				}

				if (seen != 0)
					break;
			}

			/* Now look up and write the value elements. */
			Element returnValue = xmlUtil.createChild(returnTag, newEntry);
			// An attribute with no grouped operations keeps an empty return element.
			List<String> valueList = operationsByAttrType.get(keyValue);
			if (null != valueList)
			{
				Iterator valIterator = valueList.iterator();
				while (valIterator.hasNext())
				{
					String operationArg = (String) valIterator.next();
					xmlUtil.addTextChild(returnValue, textAttr, operationArg);
					if (seen != 0)
						break;
				}
			}
		}
		catch (Exception e)
		{
			log.println(decodedStrings[65] + e.getMessage());
			e.printStackTrace(log);
			exitWith(1);
		}
	}

	/**
	 * Entry point; expects the configuration file path as the only argument.
	 *
	 * @param args command line arguments
	 */
	public static void main(String[] args)
	{
		WebsphereJMXConfigGenerator generator = null;
		try
		{
			// Exactly one argument is required; a missing argument or a blank path exits with code
			// 1 before any generator exists.
			if (null == args || args.length != 1)
			{
				System.err.println(decodedStrings[46]);
				System.exit(1);
			}

			String configFilePath = args[0];
			// The path is echoed to standard output before it is checked.
			System.out.println(configFilePath);
			if (isBlank(configFilePath))
			{
				System.err.println(decodedStrings[44]);
				System.exit(1);
			}

			generator = new WebsphereJMXConfigGenerator(configFilePath);
			generator.generate();
		}
		catch (Throwable t)
		{
			// Any Throwable, errors included, is reported to System.err; exitWith is only called
			// when the constructor returned, since a failure inside it leaves generator null.
			System.err.println(decodedStrings[45]);
			t.printStackTrace();

			if (null != generator)
				generator.exitWith(1);
		}
	}

	/**
	 * Example: null, an empty string and three spaces all count as blank, while a string holding a
	 * letter amid spaces does not.
	 */
	private static boolean isBlank(String value)
	{
		return (value == null || value.trim().length() == 0);
	}

    /**
     * Returns the string's characters as a new array for decodeString to change; only a
     * one-character string is altered here.
     */
    private static char[] xorChars(String input) {
        char[] chars = input.toCharArray();

        if (chars.length == 1) {
            // single-character strings get an extra XOR on their only char
            chars[0] ^= 0x0073;
        }
        return chars;
    }

    // Reverses the position-dependent XOR applied to the embedded strings.
    private static String decodeString(char[] charArray) {
        // Each character is XORed with a key chosen by its position modulo 5, for example index 7
        // uses the key of case 2; applying the same keys again restores the input. The array
        // passed in is changed in place, and intern makes equal results share one String instance.
        int size = charArray.length;

        for (int b = 0; b < size; b++) {
            switch (b % 5) {
                case 0:
                    charArray[b] ^= 0x007d;
                    break;
                case 1:
                    charArray[b] ^= 0x0031;
                    break;
                case 2:
                    charArray[b] ^= 0x0069;
                    break;
                case 3:
                    charArray[b] ^= 0x0031;
                    break;
                default:
                    charArray[b] ^= 0x0073;
                    break;
            }
        }
        return new String(charArray).intern();
    }
}
