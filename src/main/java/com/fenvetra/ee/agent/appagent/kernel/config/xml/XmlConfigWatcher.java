/*
 * Watches an XML configuration file through the log4j watchdog and turns it, together with
 * property sets received from a controller, into per-service properties and listener callbacks.
 * doOnChange runs once from the constructor and again on each file change. It parses the document,
 * pushes agent settings into ConfigRegistry, hands enabled handler elements to
 * ConfigChangeListeners and collects per-service properties into resolvedProperties. updateRules
 * stores the controller timestamp and passes the received pairs to applyProperties, which groups
 * them by service through PropertyStore and notifies ServicePropertyListeners and the event bus.
 * The enabled flag read from the file makes applyProperties ignore controller properties, and
 * applyRequestOptions sends back the stored timestamp.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.config.AnnotatedEventBus;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.util.PropertySanitizer;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.scrub.SecretScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.DomUtil;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.JavaSpecificIterator;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.Formatter;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.FileWatchdog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Because FileWatchdog is a Thread, the watcher runs on its own named thread. It also serves as
 * the ConfigListener that receives controller requests through applyRequestOptions and
 * updateRules.
 */
public class XmlConfigWatcher extends FileWatchdog implements ConfigListener {
    /**
     * Every log message and element or attribute name is read from this table by index, so an
     * entry must never be moved without changing every index that uses it.
     */
    private static final String[] decodedStrings;
    static Logger logger;

    /*
     * Key of the configuration flag that is read into {@code enabled}.
     */
    public static final String configKey;

    /**
     * Listeners per service.
     * Outer Map:  key is the service id
     * Inner Map:  key is the property name, value is the listener for that property
     */
    private final ActiveRequestMap<String, Map<String, ServicePropertyListener>> serviceListeners = new ActiveRequestMap<String, Map<String, ServicePropertyListener>>();
    /**
     * Holds one ConfigChangeListener per handler element name. addHandler fills it and
     * dispatchElement looks it up, and a second registration under the same name replaces the
     * first.
     */
    private final ActiveRequestMap<String, ConfigChangeListener> propertyHandlers = new ActiveRequestMap<String, ConfigChangeListener>();

    /*
     * Holds the set of resolved properties.  This is keyed first by
     * service id, then the inner map has each resolved property.
     */
    private final ActiveRequestMap<String, Map<String, String>> resolvedProperties = new ActiveRequestMap<String, Map<String, String>>();

    /*
     * Attributes of each configured property element, keyed by property name.
     */
    private final ActiveRequestMap<String, Map<String, String>> defaultProperties = new ActiveRequestMap<String, Map<String, String>>();
    /**
     * Keeps the service-to-property registrations made by addListener; applyProperties asks it for
     * each incoming property's service id.
     */
    PropertyStore propertyStore;
    /**
     * Holds the flag read from the file under configKey, which stays false until an agent metadata
     * element has been read. While it is true, applyProperties drops controller properties, and a
     * reload with it false resets timestamp.
     */
    private boolean enabled;
    /**
     * Stays false until the constructor body runs, so doOnChange does nothing before propertyStore
     * and the maps are set up.
     */
    private boolean active = false;
    /**
     * Becomes true after the first applyConfiguration, so later reloads take the re-bind branch
     * instead of the first-load branch.
     */
    private boolean loaded = false;

    /*
     * This is the timestamp of the last set of configuration changes that was received.
     * It is sent in when we request a set of configuration changes.
     */
    private long timestamp = 0;

    /*
     * Registered objects that receive properties which belong to no service.
     */
    private AnnotatedEventBus propertyCache = new AnnotatedEventBus();

    /*
     * Copy of the last set of properties received.
     */
    private Map<String, String> currentProperties;

    static {
        // Fills the lookup table once per class load; the last entry becomes the watcher thread's
        // name.
        String[] strings = new String[50];
        configKey = decodeChars(toXorChars(""));
        strings[0] = decodeChars(toXorChars(""));
        strings[1] = decodeChars(toXorChars(""));
        strings[2] = decodeChars(toXorChars(""));
        strings[3] = decodeChars(toXorChars(""));
        strings[4] = decodeChars(toXorChars(""));
        strings[5] = decodeChars(toXorChars(""));
        strings[6] = decodeChars(toXorChars(""));
        strings[7] = decodeChars(toXorChars(""));
        strings[8] = decodeChars(toXorChars(""));
        strings[9] = decodeChars(toXorChars(""));
        strings[10] = decodeChars(toXorChars(""));
        strings[11] = decodeChars(toXorChars(""));
        strings[12] = decodeChars(toXorChars(""));
        strings[13] = decodeChars(toXorChars(""));
        strings[14] = decodeChars(toXorChars(""));
        strings[15] = decodeChars(toXorChars(""));
        strings[16] = decodeChars(toXorChars(""));
        strings[17] = decodeChars(toXorChars(""));
        strings[18] = decodeChars(toXorChars(""));
        strings[19] = decodeChars(toXorChars(""));
        strings[20] = decodeChars(toXorChars(""));
        strings[21] = decodeChars(toXorChars(""));
        strings[22] = decodeChars(toXorChars(""));
        strings[23] = decodeChars(toXorChars(""));
        strings[24] = decodeChars(toXorChars(""));
        strings[25] = decodeChars(toXorChars(""));
        strings[26] = decodeChars(toXorChars(""));
        strings[27] = decodeChars(toXorChars(""));
        strings[28] = decodeChars(toXorChars(""));
        strings[29] = decodeChars(toXorChars(""));
        strings[30] = decodeChars(toXorChars(""));
        strings[31] = decodeChars(toXorChars(""));
        strings[32] = decodeChars(toXorChars(""));
        strings[33] = decodeChars(toXorChars(""));
        strings[34] = decodeChars(toXorChars(""));
        strings[35] = decodeChars(toXorChars(""));
        strings[36] = decodeChars(toXorChars(""));
        strings[37] = decodeChars(toXorChars(""));
        strings[38] = decodeChars(toXorChars(""));
        strings[39] = decodeChars(toXorChars(""));
        strings[40] = decodeChars(toXorChars(""));
        strings[41] = decodeChars(toXorChars(""));
        strings[42] = decodeChars(toXorChars(""));
        strings[43] = decodeChars(toXorChars(""));
        strings[44] = decodeChars(toXorChars(""));
        strings[45] = decodeChars(toXorChars(""));
        strings[46] = decodeChars(toXorChars(""));
        strings[47] = decodeChars(toXorChars(""));
        strings[48] = decodeChars(toXorChars(""));
        strings[49] = decodeChars(toXorChars(""));
        decodedStrings = strings;
        logger = Logger.getLogger(decodeChars(toXorChars("")));
    }

    /**
     * Constructor.
     *
     * @param filePath The file path to watch.
     */
    public XmlConfigWatcher(String filePath, PropertyStore propertyStore) {
        // The watchdog superclass constructor may already check the file and call doOnChange. That
        // call returns at once because active is still false at that point.
        super(filePath);
        setName(decodedStrings[49]);
        this.propertyStore = propertyStore;
        active = true;
        // Loads the file synchronously before the constructor returns. Handlers added with
        // addHandler afterwards therefore receive elements only on later file changes.
        doOnChange();
    }

    /**
     * Reads from the embedded configuration source when the agent context asks for it, and
     * otherwise from the watched path held in the watchdog's filename field.
     */
    private Document loadDocument() throws IOException, SAXException, ParserConfigurationException {
        if (AgentContext.getInstance().useEmbeddedConfig()) {
            return XmlUtil.parse(ConfigFileLocator.getConfigSource());
        } else {
            return XmlUtil.parse(new File(filename));
        }
    }

    /**
     * Each step depends on the one before it. ConfigRegistry and enabled are updated first so that
     * applyConfiguration sees the new enabled value, and handler elements are dispatched before
     * properties are collected.
     */
    protected void doOnChange() {
        if (!active) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[15] + Formatter.formatTimestamp(Clock.now()) + "");
        }
        try {
            Document document = loadDocument();
            Element rootElement = document.getDocumentElement();

            if (logger.isTraceEnabled()) {
                logger.trace(decodedStrings[12] + DomUtil.toXmlString(rootElement));
            }

            // The agent metadata element is optional. When it is absent, ConfigRegistry and
            // enabled keep their values from the previous load.
            Element agentMetaDataElement = XmlUtil.getChildElement(rootElement, decodedStrings[13]);
            if (agentMetaDataElement != null) {
                Map configValues = XmlUtil.readProperties(agentMetaDataElement, decodedStrings[14]);
                ConfigRegistry.getInstance().updateValues(configValues);
                // Missing or unparseable values fall back to false, which lets controller
                // properties through in applyProperties.
                enabled = ConfigRegistry.getInstance().getBoolean(configKey, false);
                logger.info(decodedStrings[11] + enabled);
            }
            // Bad scrub patterns are caught here on their own, so the handler dispatch and
            // property collection below still run; the outer catch would skip them.
            try {
                Set scrubbers = SecretScrubber.readPatterns(rootElement);
                ConfigRegistry.getInstance().setScrubbers(scrubbers);
                logger.info(decodedStrings[16] + scrubbers.size() + decodedStrings[17]);
            } catch (IllegalArgumentException e) {
                logger.warn(decodedStrings[10], e);
            }
            // A failure anywhere above is caught by the Throwable handler, so the watchdog thread
            // survives a malformed file and keeps polling.
            dispatchHandlerElements(document);

            applyConfiguration(document);
        }
        catch (Throwable t) {
            // Any failure is logged so the watchdog keeps running
            logger.warn(decodedStrings[9], t);
        }
    }

    /**
     * Records the attributes of each matching child element in defaultProperties under its name
     * attribute. The first element seen for a name stores its attribute map as is, and later
     * elements with the same name merge into it, so a repeated attribute takes the last value.
     * Returns whatever XmlUtil.readProperties builds from the same child elements.
     */
    private Map<String, String> collectDefaults(Element configurationElement) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;

        for (Element metaElement : (List<Element>) (List) XmlUtil.getChildElements(configurationElement, decodedStrings[14])) {
            String defaultName = metaElement.getAttribute(decodedStrings[34]);
            Map<String, String> mappingData = XmlUtil.getAttributes(metaElement);

            // defaultProperties is never cleared, so attributes from earlier loads stay in place
            // and are only overwritten key by key.
            Map<String, String> defaultMap = defaultProperties.get(defaultName);
            if (defaultMap == null) {
                defaultProperties.put(defaultName, mappingData);

                if (controlFlag != 0) {
                    defaultMap.putAll(mappingData);
                }
            } else {
                defaultMap.putAll(mappingData);
            }

            if (controlFlag != 0) {
                break;
            }
        }
        // The attribute bookkeeping above is a side effect only; the caller gets the property map
        // built separately from the same children.
        return XmlUtil.readProperties(configurationElement, decodedStrings[14]);
    }

    /**
     * Gathers the ids whose properties were collected during this load, in two passes. The first
     * pass covers enabled entries in a section under the root. The second covers root children
     * that carry a service name. The Integer values are only presence markers set to 1.
     */
    Map<String, Integer> collectEnabledKeys(Document document) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;

        Map<String, Integer> tempProperties = new HashMap<String, Integer>();
        // Each entry is a child of a section element under the document root. Its name attribute
        // becomes the id that keys resolvedProperties.
        for (Element transformElement : (List<Element>) (List) XmlUtil.getChildElements(XmlUtil.getChildElement(document.getDocumentElement(), decodedStrings[38]), decodedStrings[37])) {
            String transformName = XmlUtil.getAttributes(transformElement).get(decodedStrings[34]);

            // Boolean.valueOf gives true only for a case-insensitive "true", so a missing or
            // misspelled attribute leaves the entry disabled.
            Boolean enabled = Boolean.valueOf(XmlUtil.getAttributes(transformElement).get(decodedStrings[35]));

            if (enabled) {
                Element configurationElement = XmlUtil.getChildElement(transformElement, decodedStrings[13]);
                if (configurationElement != null) {
                    Map<String, String> defaults = collectDefaults(configurationElement);

                    if (defaults.isEmpty() && controlFlag == 0) {
                        continue;
                    }

                    // For these entries the defaults are copied only when no map exists for the id
                    // yet. On a reload the earlier map is kept and the new file values are not
                    // merged in.
                    Map<String, String> mappingData = resolvedProperties.get(transformName);
                    if (mappingData == null) {
                        mappingData = new HashMap<String, String>();
                        mappingData.putAll(defaults);
                        resolvedProperties.put(transformName, mappingData);
                    }

                    // The id is marked even when its map already existed, so applyConfiguration
                    // revisits it on every reload.
                    tempProperties.put(transformName, 1);
                }
            }
            if (controlFlag != 0) {
                break;
            }
        }

        // In the second pass the service id comes from an attribute on each matching root child.
        // Blank ids and elements without properties are skipped.
        for (Element transformElement : (List<Element>) (List) XmlUtil.getChildElements(document.getDocumentElement(), decodedStrings[36]))
        {
            String serviceName = XmlUtil.getAttributes(transformElement).get(decodedStrings[37]);
            if (StringUtils.isBlank(serviceName) && controlFlag == 0)
                continue;

            Map<String, String> defaults = collectDefaults(transformElement);
            if (defaults.isEmpty() && controlFlag == 0) {
                continue;
            }
            // getProperties returns the stored map or a fresh one. Putting it back on the next
            // lines makes the fresh case stick, and new values overwrite earlier ones with the
            // same key.
            Map<String, String> mappingData = getProperties(serviceName);
            mappingData.putAll(defaults);
            resolvedProperties.put(serviceName, mappingData);
            tempProperties.put(serviceName, 1);
            if (controlFlag != 0) {
                break;
            }
        }


        return tempProperties;
    }

    /**
     * Re-binds the resolved properties of the configured services after a reload,
     * or records and logs them on the first load.
     */
    private void applyConfiguration(Document document) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        // On a reload with enabled false, nothing is re-bound. timestamp goes back to 0, so the
        // next applyRequestOptions asks the controller from 0.
        if (loaded) {
            if (!enabled) {
                logger.info(decodedStrings[2]);
                timestamp = 0;
                return;
            }
            logger.info(decodedStrings[6]);

            logger.info(decodedStrings[4]);
            // Re-collecting also refreshes defaultProperties and adds any services that are new in
            // the file.
            final Map<String, Integer> map = collectEnabledKeys(document);

            for (String tierId : map.keySet()) {
                // props is the stored map itself, or an empty unstored map, and it is passed as
                // the incoming set to both the stale removal and the change notification.
                Map<String, String> props = getProperties(tierId);
                if (logger.isDebugEnabled()) {
                    logger.debug(decodedStrings[1] + props + decodedStrings[8] + tierId + "");
                }
                removeStaleProperties(tierId, props);
                notifyChanges(tierId, props);
                if (controlFlag != 0) {
                    break;
                }
            }
            logger.info(decodedStrings[7]);
            if (controlFlag == 0) {
                return;
            }
        }


        // First-load path: collects properties without notifying anyone, because no previous
        // values exist to compare with.
        final Map<String, Integer> map = collectEnabledKeys(document);

        if (logger.isDebugEnabled()) {
            for (String servId : map.keySet()) {
                logger.debug(decodedStrings[3] + resolvedProperties.get(servId) + "");
                if (controlFlag != 0) {
                    break;
                }
            }
        }


        // Logs every id ever stored in resolvedProperties, not only the ids collected in this
        // load.
        if (logger.isInfoEnabled()) {
            JavaSpecificIterator iterator = resolvedProperties.keyIterator();
            while (iterator.hasNext()) {
                String servId = (String) iterator.next();
                logger.info(decodedStrings[0] + servId + decodedStrings[5] + resolvedProperties.get(servId) + "");
                if (controlFlag != 0) {
                    break;
                }
            }
        }

        // Set only after the first collection has finished; if anything above throws, the next
        // reload takes the first-load path again.
        loaded = true;
    }

    /**
     * Returns the live stored map when one exists, so changes to it change resolvedProperties.
     * Otherwise it returns a new empty map that is not stored.
     */
    public Map<String, String> getProperties(String transformName) {
        Map<String, String> mappingData = resolvedProperties.get(transformName);
        if (mappingData == null) {
            mappingData = new HashMap<String, String>();
        }
        return mappingData;
    }

    /**
     * Handlers are matched by the name attribute of enabled entries in dispatchHandlerElements.
     */
    public void addHandler(String configurationElementName, ConfigChangeListener configurationElementListener) {
        propertyHandlers.put(configurationElementName, configurationElementListener);
    }

    /**
     * Add a listener for a specific property of a service.
     *
     * @param serviceId service Id
     * @param propName  the property to which to listen
     * @param listener  the listener to notify when the property is set to a new value
     */
    public void addListener(final String serviceId, final String propName, final ServicePropertyListener listener) {
        // Registers the pair with the store that applyProperties later asks for a property's
        // service id.
        propertyStore.register(serviceId, propName);
        // Keeps one listener per property per service; registering the same property again
        // replaces the earlier listener.
        Map<String, ServicePropertyListener> svcProps = serviceListeners.get(serviceId);
        if (svcProps == null) {
            svcProps = new HashMap<String, ServicePropertyListener>();

            if (logger.isTraceEnabled()) {
                logger.trace(decodedStrings[44] + propName + decodedStrings[8] + serviceId + decodedStrings[43] + listener + "");
            }
            svcProps.put(propName, listener);
            serviceListeners.put(serviceId, svcProps);
            if (!AgentFlags.controlFlag) {
                return;
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace(decodedStrings[44] + propName + decodedStrings[8] + serviceId + decodedStrings[43] + listener + "");
        }
        svcProps.put(propName, listener);
    }

    /**
     * Walks the same section and enabled test as the first pass of collectEnabledKeys. Each
     * enabled entry that has the handler child element passes that element to the handler
     * registered under the entry's name.
     */
    private void dispatchHandlerElements(Document document) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[48]);
        }
        for (Element transformElement : (List<Element>) (List) XmlUtil.getChildElements(XmlUtil.getChildElement(document.getDocumentElement(), decodedStrings[38]), decodedStrings[37])) {
            String transformName = XmlUtil.getAttributes(transformElement).get(decodedStrings[34]);
            Boolean enabled = Boolean.valueOf(XmlUtil.getAttributes(transformElement).get(decodedStrings[35]));

            if (enabled) {
                Element transformsElement = XmlUtil.getChildElement(transformElement, decodedStrings[47]);
                if (transformsElement != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(decodedStrings[46] + transformName);
                    }
                    dispatchElement(transformName, transformsElement);
                }
            }
            if (controlFlag != 0) {
                break;
            }
        }
    }

    /**
     * Registered objects receive properties that belong to no service, plus every value change and
     * clearing that this class notifies.
     */
    public void recordObject(Object userData) {
        propertyCache.register(userData);
    }

    /**
     * Reads from the snapshot taken at the end of the last applyProperties call. It returns null
     * before the first call, for ignored calls, and for unknown keys.
     */
    public String getProperty(final String key) {
        String value = null;

        if (currentProperties != null) {
            value = currentProperties.get(key);
        }
        return value;
    }

    /**
     * Wraps the element in a ConfigChangeEventImpl for the handler. When no handler is registered
     * under the name, the element is only logged at debug level.
     */
    private void dispatchElement(String propName, Element transformsElement) {
        ConfigChangeListener configurationElementListener = propertyHandlers.get(propName);
        if (configurationElementListener != null) {
            configurationElementListener.elementReceived(new ConfigChangeEventImpl(transformsElement));
            if (!AgentFlags.controlFlag) {
                return;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[18] + propName);
        }
    }

    /**
     * Splits the incoming properties by service, decides each value, sends agent-level values to
     * ConfigRegistry and other services' values to their listeners. The caller's map is changed in
     * place: values taken from local configuration replace the received ones.
     */
    public void applyProperties(Map<String, String> properties) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        logger.info(decodedStrings[27]);
        // Incoming properties are ignored while the flag read from the configuration file is set
        if (enabled) {
            logger.info(decodedStrings[25]);
            return;
        }
        // Sanitizing runs before any lookup, so every later step sees the sanitized map.
        PropertySanitizer.sanitize(properties);
        // we will first map service into properties
        // then we can dispatch the properties to services in batches.
        Map<String, Map<String, String>> batches = new HashMap<String, Map<String, String>>();
        Map<String, String> agentProperties = new HashMap<String, String>();
        Map<String, String> userProvidedProperties = new HashMap<String, String>();
        for (final String curPropName : properties.keySet()) {
            final String serviceId = propertyStore.getServiceId(curPropName);
            // Properties without a service id go first to the objects registered through
            // recordObject. If none of them takes a property, it is logged and not dispatched
            // further.
            if (StringUtils.isEmpty(serviceId)) {
                // properties without a service go to the registered objects; unhandled ones are dropped
                if (propertyCache.dispatch(curPropName, properties.get(curPropName))) {
                    continue;
                }
                logger.info(decodedStrings[26] + curPropName + decodedStrings[31]);
                if (controlFlag == 0) {
                    continue;
                }
            }
            Map<String, String> defaultValues = defaultProperties.get(curPropName);
            String value;
            resolve:
            {
                // Uses the received value when the property has no attributes from the file, or
                // when the attribute at index 32 parses true, with true as the fallback. Otherwise
                // the locally resolved value wins. Example: if the server sends x=5, the file
                // marks x with "false" and the resolved value is 3, then x dispatches as 3.
                if (defaultValues == null || StringUtils.parseBoolean(defaultValues.get(decodedStrings[32]), true)) {
                    value = properties.get(curPropName);
                    if (controlFlag == 0) {
                        break resolve;
                    }
                }
                // Values taken this way are written back into properties after the loop, so
                // getProperty reports the local value and not the received one.
                Map<String, String> resolved = getProperties(serviceId);
                value = resolved.get(curPropName);
                userProvidedProperties.put(curPropName, value);
                logger.info(decodedStrings[29] + curPropName + decodedStrings[24] + value + "");
            }
            // Properties of this one service id update ConfigRegistry, as agent-level settings,
            // and are not batched to listeners.
            if (serviceId.equals(decodedStrings[30])) {
                agentProperties.put(curPropName, value);
                if (controlFlag == 0) {
                    continue;
                }
            }
            Map<String, String> dispatches = batches.get(serviceId);
            if (dispatches == null) {
                dispatches = new HashMap<String, String>();
                batches.put(serviceId, dispatches);
            }
            dispatches.put(curPropName, value);
            if (controlFlag != 0) {
                break;
            }
        }
        properties.putAll(userProvidedProperties);
        if (agentProperties.size() > 0) {
            ConfigRegistry.getInstance().updateValues(agentProperties);
        }

        // Taken after the write-back, so the snapshot holds the values that were actually
        // dispatched.
        currentProperties = CollectionUtils2.copyOf(properties);

        logger.info(decodedStrings[33]);
        // For each service, removal runs before notification: properties missing from the batch
        // are cleared first, then new and changed ones are announced.
        for (String servId : batches.keySet()) {
            Map<String, String> serializedProps = batches.get(servId);
            removeStaleProperties(servId, serializedProps);
            notifyChanges(servId, serializedProps);
            if (controlFlag != 0) {
                break;
            }
        }
        logger.info(decodedStrings[28]);
    }

    /**
     * Notifies the property changes by invoking the listeners of the property changes.
     *
     * @param servId                   service id
     * @param serializedProperties the new values of the properties
     */
    private void notifyChanges(String servId, Map<String, String> serializedProperties) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        // resolvedProps holds the last value announced per property and is updated as each change
        // is notified, so sending the same value again triggers nothing.
        Map<String, String> resolvedProps = resolvedProperties.get(servId);
        Map<String, ServicePropertyListener> changeListeners = serviceListeners.get(servId);
        if (changeListeners == null) {
            return;
        } else {
            /*
             * Only properties that have a listener for this service are considered.
             */
            for (String curPropName : serializedProperties.keySet()) {
                try {
                    if (changeListeners.containsKey(curPropName)) {
                        if (notifyNewProperty(servId, resolvedProps, serializedProperties, curPropName, changeListeners.get(curPropName)) && controlFlag == 0) {
                            // Read again because notifyNewProperty may have created and stored a
                            // new map when none existed. Without this the comparisons below would
                            // run against a stale or null reference.
                            resolvedProps = resolvedProperties.get(servId);
                            continue;
                        }

                        String value = serializedProperties.get(curPropName);
                        if (logger.isDebugEnabled()) {
                            logger.debug(decodedStrings[20] + resolvedProps.get(curPropName) + "" + value);
                        }
                        // Only a real difference reaches the listener and the event bus. Two nulls
                        // count as equal only if StringUtils.areEqual treats them so.
                        if (!StringUtils.areEqual(resolvedProps.get(curPropName), value)) {
                            logger.debug(decodedStrings[22] + servId + "" + decodedStrings[21] + curPropName + decodedStrings[23] + value + "");
                            changeListeners.get(curPropName).servicePropertyChanged(servId, curPropName, value);
                            propertyCache.dispatch(curPropName, value);
                            resolvedProps.put(curPropName, value);
                        }
                    }
                } catch (Exception e) {
                    // A listener failure is logged for that property alone and the loop goes on
                    // with the next one.
                    logger.error(decodedStrings[19] + curPropName, e);
                }
                if (controlFlag != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Treats a property as new when the service has no resolved map, an empty one, or no entry for
     * the name. It then notifies unconditionally, records the value and returns true, so the
     * caller skips the equality check.
     */
    private boolean notifyNewProperty(String servId, Map<String, String> resolvedProps, Map<String, String> serializedProperties, String curPropName, ServicePropertyListener servicePropertyListener) {
        if (resolvedProps == null || resolvedProps.isEmpty() || !resolvedProps.containsKey(curPropName)) {
            String value = serializedProperties.get(curPropName);
            logger.debug(decodedStrings[39] + servId + "" + decodedStrings[21] + curPropName + decodedStrings[23] + value + "");

            servicePropertyListener.servicePropertyChanged(servId, curPropName, value);
            propertyCache.dispatch(curPropName, value);
            // The new map is created locally and stored back into resolvedProperties so that later
            // calls find it.
            if (resolvedProps == null) {
                resolvedProps = new HashMap<String, String>();
            }
            resolvedProps.put(curPropName, value);
            resolvedProperties.put(servId, resolvedProps);
            return true;
        }
        return false;
    }

    /**
     * Remove the resolved properties that not set anymore
     *
     * @param servId                        this sevice's id
     * @param resolvedPropsFromServerAccess properties obtained from server, they should not be
     *                                      removed.
     */
    private boolean removeStaleProperties(String servId, Map<String, String> resolvedPropsFromServerAccess) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        Map<String, String> localData = resolvedProperties.get(servId);
        if (localData == null) {
            return false;
        }

        Map<String, ServicePropertyListener> changeListeners = serviceListeners.get(servId);
        if (changeListeners == null) return false;
        // Names are collected in toRemove and removed after the loop, because removing through the
        // map while iterating its key set would throw ConcurrentModificationException.
        Iterator<String> iter = localData.keySet().iterator();
        ArrayList<String> toRemove = new ArrayList<String>();
        while (iter.hasNext()) {
            String servPropName = iter.next();
            if (changeListeners.containsKey(servPropName)) {
                // a property with a listener that the server no longer sends is cleared
                boolean localDataContainsProperty = localData.containsKey(servPropName);
                boolean serverSentProperty = resolvedPropsFromServerAccess.containsKey(servPropName);

                if (localDataContainsProperty && !serverSentProperty) {
                    logger.debug(decodedStrings[45] + servId + "" + decodedStrings[21] + servPropName + "");
                    toRemove.add(servPropName);
                    // Clearing is announced as an empty string to both the listener and the event
                    // bus, not as null.
                    changeListeners.get(servPropName).servicePropertyChanged(servId, servPropName, "");
                    propertyCache.dispatch(servPropName, "");
                }
            }
            if (controlFlag != 0) {
                break;
            }
        }
        for (String removal : toRemove) {
            localData.remove(removal);
            if (controlFlag != 0) {
                return false;
            }
        }
        return false;
    }

    /**
     * Writes the timestamp the controller should compare against into the outgoing request: -1
     * when a reset is requested, otherwise the timestamp stored by the last updateRules.
     */
    public void applyRequestOptions(ConfigChangeEvent request) {
        NodeProperties nodeProperties;
        if (request.isResetRequested()) {
            nodeProperties = new NodeProperties(-1L, null);
            if (!AgentFlags.controlFlag) {
                request.setNodeProperties(nodeProperties);
                return;
            }
        }
        nodeProperties = new NodeProperties(timestamp, null);
        request.setNodeProperties(nodeProperties);
    }

    /**
     * Stores the response timestamp before applying the properties, so the timestamp advances even
     * when applyProperties ignores them because enabled is set.
     */
    public void updateRules(ConfigChangeEvent request) {
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;

        NodeProperties nodeProperties = request.getNodeProperties();
        if (nodeProperties != null) {
            timestamp = nodeProperties.getTimestamp();
            Map<String, String> map = NameValuePair.convertNameValuePairsToMap(nodeProperties.getNameValuePairs());
            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[42] + timestamp);
                logger.debug(decodedStrings[40]);
                for (String propertyName : map.keySet()) {
                    logger.debug(decodedStrings[41] + propertyName + decodedStrings[24] + map.get(propertyName) + "");
                    if (controlFlag != 0) {
                        break;
                    }
                }
            }
            // The converted map is passed on and changed in place by applyProperties.
            applyProperties(map);
        }
    }

    /**
     * Returns the string's character array. Only a one-character string gets its first character
     * XORed here, before decodeChars XORs it again by position.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();

        /*
         * Strings shorter than two characters get their first character XORed as well.
         */
        if (chars.length == 1) {
            chars[0] ^= 'O';
        }

        return chars;
    }

    /**
     * XORs each character in place with one of five fixed values chosen by the index modulo 5, so
     * the same input always gives the same output. An empty array yields an empty string.
     */
    private static String decodeChars(char[] array) {
        char[] chars = array;

        int i = 0;
        for (int n = chars.length; n > i; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 29;
                    break;
                case 1:
                    c ^= 60;
                    break;
                case 2:
                    c ^= 'Q';
                    break;
                case 3:
                    c ^= 'K';
                    break;
                default:
                    c ^= 'O';
            }

            chars[i] = c;
        }

        String string = new String(chars);

        // Interning makes equal results share one instance.
        return string.intern();
    }
}
