/*
 * Keeps a single lazily created WebSphere connection and loads server configuration entries from
 * an XML file. getConnection builds the connection from the JmxService host, port and connector
 * type settings, and throttles its error logging with two static counters that every caller
 * shares. loadEntries calls parseConfigFile, which retries the parse, then turns each matching
 * element into a ServerConfigEntry. The connection and counters are static, so their state carries
 * over between calls.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereConnection;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WebSphereConfigLoader
{
    private static final Logger logger = Logger.getLogger(decode("iO|nz"));

    private static final String configFileName = decode("Or{?}~Mz3(NzzITD");
    private static final String fallbackAttribute = decode("c]}EygDge]NJwp|W");
    private static final String elementTagName = decode("_~JF~k~c]");
    private static final String descriptionAttribute = decode("BBGLEOCDELpEB");
    private static final String hostAttribute = decode("\\kyGmHUIueG[UxpkVD");
    private static final String primaryAttribute = decode("][h");
    private static final String portAttribute = decode("{gvl#Vrm");
    private static final String nameAttribute = decode("zgvi");
    private static final String[] strings =
            new String[]{
                    decode("B/BZBfS*\\\\EuJDCELpEB?$QhCafF1gcpJKUz{*xo{_JZYt{jK~H"),
                    decode("^%XJBVg*UELp|tlEO(JKU(vybLDNx{lS+"),
                    decode("DEk|blNI{jKW~lvW_[u#J`{*l_HN~h|@hfSECO(VEgU7+eEl.#~k_~z{\\{k`~k~yLPEk|blNI{jKW~lv4W_[u{aLHFZ\\qexJ}>3\\.#<E>VEgU7+\\{nbuagt*z~x*M{~R|lk*\\{izngk*Ghyp}\\N~go"),
                    decode("DEK|blNI{jKW~lvW_[uAlqop|LF"),
                    decode(":2cGlNH~Ogk{g\\{aLZ}~lk=WEk|bl=J~Alx;"),
                    decode("\\qexJ}l.myHW{DDRbtTzANo}Egjvll@"),
                    decode("DEk`h|R~Ez;"),
                    decode("\\sololElqlW{DnBtCvEL0UpAb!L}LhW{DNcAtTNO}Mkyt[bJotmHF[zt{{jKr}*\\{izngk*Ghyp}\\N=YcozNDopKCWHb~[rJqrY{ow~O(umLRD=3OocHSvT/+D_o`sab7=R]D}TH{yw1]JoCFZIubqWoHj7 ZzVDxy<H5ck<I{FEuJD9")
            };
    /**
     * Stays null until a call finds a non-empty host; after that every call returns this same
     * instance.
     */
    private static WebSphereConnection cachedConnection = null;
    /**
     * Counts calls made while no host is set, so the error is not logged on every call.
     */
    private static int connectAttempts = 0;
    private static int errorAttempts = 0;

    /**
     * Without a host, the counter runs like this: call 1 sees 0, logs and moves to 1, then calls 2
     * to 500 only count up to 500. Call 501 logs and resets to 0, and call 502 logs again, so
     * logging repeats every 501 calls.
     */
    public static WebSphereConnection getConnection()
    {
        try
        {
            if (cachedConnection == null)
            {
                // The last two constructor arguments are always null here, and the new connection
                // is cached before it is returned.
                if (!StringUtils.isEmpty(JmxService.webSphereHost) )
                {
                    //there are specific values set for connection
                    cachedConnection = new WebSphereConnection(JmxService.webSphereHost, JmxService.webSpherePort, JmxService.webSphereConnectorType, null, null);
                    return cachedConnection;
                }
                else if (connectAttempts % 500 == 0)
                {
                    logger.error(strings[0]);
                    if (++connectAttempts > 1)
                    {
                        connectAttempts = 0;
                    }
                    return cachedConnection;
                }
                connectAttempts++;
            }
            else
            {
                // Once a connection exists, both throttle counters return to zero.
                connectAttempts = 0;
                errorAttempts = 0;
            }
            return cachedConnection;
        }
        catch (Exception exc)
        {
            // Exceptions from building the connection are throttled with the same counting pattern
            // as connectAttempts, and null is returned on every failing call.
            if (errorAttempts % 500 == 0)
            {
                logger.error(strings[1], exc);
                if (++errorAttempts > 1)
                {
                    errorAttempts = 0;
                }
                return null;
            }
            errorAttempts++;
            return null;
        }
    }

    /**
     * Parse the configuration file in the specific location
     *
     * @return a configuration document
     */
    private static Document parseConfigFile(String configLocation) throws Exception
    {
        // Only an IOException is retried: up to five attempts with a 500 ms pause between them,
        // which is four pauses in total. After the fifth failure the last exception is rethrown.
        // Any other exception leaves the method at once.
        int attemptCount = 1;
        int maxAttempts = 5;
        File configFile = new File(configLocation + File.separator + configFileName);
        while (attemptCount <= maxAttempts)
        {
            try
            {
                return XmlUtil.parse(configFile);
            }
            catch (IOException exc)
            {
                logger.error(strings[7] + configFile + strings[4] + strings[3]);
                attemptCount++;
                if (attemptCount <= maxAttempts)
                {
                    try
                    {
                        // An interrupt during the pause is ignored, and the next attempt still
                        // runs.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException exc2)
                    { }
                }
                else
                {
                    logger.error(strings[6] + configFile + strings[5]);
                    throw exc;
                }
            }
        }
        return null;
    }

    /**
     * Load all config entries
     */
    static List<ServerConfigEntry> loadEntries(String configLocation) throws IOException
    {
        // The list is returned even when parsing fails, so callers get an empty or partly filled
        // list instead of an exception.
        List<ServerConfigEntry> loadedEntries = new ArrayList<ServerConfigEntry>();
        try
        {
            Document doc = parseConfigFile(configLocation);
            if (null != doc)
            {
                // getElementsByTagName matches elements at any depth and returns them in document
                // order.
                NodeList elements = doc.getElementsByTagName(elementTagName);
                int numChildren = elements.getLength();
                if (numChildren > 0)
                {
                    for (int j = 0; j < numChildren; j++)
                    {
                        Node node = elements.item(j);
                        if (node.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element) node;
                            String name = element.getAttribute(nameAttribute);
                            // getAttribute returns an empty string for an absent attribute, so
                            // this call normalizes such values before they are stored.
                            name = StringUtils.defaultIfEmpty(name, null);
                            String type = element.getAttribute(hostAttribute);
                            type = StringUtils.defaultIfEmpty(type, null);
                            String className = element.getAttribute(portAttribute);
                            className = StringUtils.defaultIfEmpty(className, null);
                            String defaultValue = null;
                            boolean primaryPresent = false;
                            boolean fallbackPresent = false;

                            // The primary attribute wins, and the fallback attribute is read only
                            // when it is empty, so at most one of the two flags is set. When both
                            // are empty, defaultValue is left as an empty string.
                            defaultValue = element.getAttribute(primaryAttribute);
                            if (!StringUtils.isEmpty(defaultValue) )
                            {
                                primaryPresent = true;
                            }
                            else
                            {
                                defaultValue = element.getAttribute(fallbackAttribute);
                                if (!StringUtils.isEmpty(defaultValue))
                                {
                                    fallbackPresent = true;
                                }
                            }
                            String description = element.getAttribute(descriptionAttribute);
                            description = StringUtils.defaultIfEmpty(description, null);
                            // Arguments are passed by position: the primary or fallback value
                            // fills the objectName parameter and the description fills
                            // defaultValue. As a result, hasDefault is true only when the
                            // description attribute was present and non-empty.
                            ServerConfigEntry entry = new ServerConfigEntry(name, type, className, defaultValue, description, primaryPresent, fallbackPresent);
                            loadedEntries.add(entry);
                        }
                    }
                }
            }
        }
        catch (Exception exc)
        {
            // The exception is logged and swallowed here, including the one rethrown after five
            // failed parse attempts, and entries added before the failure are kept.
            logger.error(strings[2] + configLocation + File.separator + configFileName, exc);
        }
        return loadedEntries;
    }


    /**
     * Each character is XORed with a key that repeats every five positions. A one-character input
     * is XORed twice, first with 40 and then with the position-0 key.
     */
    private static String decode(String str2Decr) {
        char[] p = str2Decr.toCharArray();
        if (p.length == 1) p[0] ^= (char) 40;

        for (int k = 0, len = p.length; k < len; k++) {
            p[k] ^= k % 5 != 0 ?
                    k % 5 != 1 ?
                            k % 5 != 2 ?
                                    k % 5 != 3 ?
                                            '(' :
                                            '!' :
                                    '\u0012' :
                            ' ' :
                    'y';
        }

        return new String(p).intern();
    }
}
