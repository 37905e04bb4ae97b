/*
 * Writes a DOM element either into the in-memory XML config store or to the file path given at
 * construction, and returns the same element to the ElementProcessor caller. On the file branch it
 * logs, then asks ConfigFileUtil to create the parent directory, then writes. ConfigFileUtil reads
 * the package-visible path field, and the shared logger is set when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import org.w3c.dom.Element;
import com.fenvetra.proto.ElementProcessor;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.XmlConfigStore;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.DomUtil;
import com.fenvetra.ee.util.XmlException;
import org.apache.log4j.Logger;

import java.io.IOException;

public class ElementFileWriter implements ElementProcessor
{
    /**
     * Package-visible so ConfigFileUtil can build the directory from it.
     */
    String path;
    static Logger logger;
    private static final String[] strings = new String[] { decode(toChars("")), decode(toChars("")) };

    public ElementFileWriter(String path) {
        this.path = path;
    }

    public Element process(Element el) throws XmlException, IOException {
        try {
            if (AgentContext.getInstance().isInMemoryConfigEnabled()) {
                XmlConfigStore.store(DomUtil.toXmlString(el));
                // With in-memory config on and controlFlag false, the element is stored only and
                // no file is written. With controlFlag true, it is also written to disk.
                if (!AgentFlags.controlFlag) return el;
            }
            logger.info(strings[1] + this.path);
            ConfigFileUtil.ensureParentDirectory(this);
            DomUtil.writeToFile(el, this.path);
            return el;
        }
        catch (XmlException ioex) {
            logger.warn(strings[0], (Throwable)ioex);
        }
        return el;
    }

    private static char[] toChars(String string) {
        char[] charArray = string.toCharArray();
        // A one-character string is XORed with 67 here and with 101 at index 0 in decode, a net
        // XOR of 38. Longer strings go through decode alone.
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ 67);
        }
        return charArray;
    }

    // Reverses the XOR encoding of the stored strings
    private static String decode(char[] chars) {
        int key;
        int length = chars.length;
        for (int i = 0; length > i; ++i) {
            switch (i % 5) {
                case 0: {
                    key = 101;
                    break;
                }
                case 1: {
                    key = 5;
                    break;
                }
                case 2: {
                    key = 111;
                    break;
                }
                case 3: {
                    key = 3;
                    break;
                }
                default: {
                    key = 67;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs after the strings initializer in source order, so the logger is ready before any
        // instance calls process.
        logger = Logger.getLogger(decode(toChars("")));
    }
}
