/*
 * Names servlet transactions from XML request content. For a SERVLET entry point whose entry
 * object is a DOM Document, resolveName takes the XPath configs of the servlet match rule,
 * evaluates each against the root element and appends non-empty results to the current name. The
 * interceptor tracks only the end of a call and captures no parameters. Log text and transformer
 * settings come from a static table filled once at class load, and serializeElement uses that
 * table to render the root element for debug logs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlXPathInterceptor extends AbstractTransactionInterceptor
{
    /**
     * Ordinal of DocumentParseInterceptor, so the value depends on the order of that enum's
     * constants.
     */
    private static final int interceptorId;
    private static final Logger log;
    private static final String name;
    private static final String description;
    /**
     * Indexed table: 0 to 9 are log text and 10 to 15 are transformer output keys and values;
     * entry 13 is also used as the character encoding name.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[16];
        description = decodeString(toXorChars(""));
        name = decodeString(toXorChars(""));
        decoded[0] = decodeString(toXorChars(""));
        decoded[1] = decodeString(toXorChars(""));
        decoded[2] = decodeString(toXorChars(""));
        decoded[3] = decodeString(toXorChars(""));
        decoded[4] = decodeString(toXorChars(""));
        decoded[5] = decodeString(toXorChars(""));
        decoded[6] = decodeString(toXorChars(""));
        decoded[7] = decodeString(toXorChars(""));
        decoded[8] = decodeString(toXorChars(""));
        decoded[9] = decodeString(toXorChars(""));
        decoded[10] = decodeString(toXorChars(""));
        decoded[11] = decodeString(toXorChars(""));
        decoded[12] = decodeString(toXorChars(""));
        decoded[13] = decodeString(toXorChars(""));
        decoded[14] = decodeString(toXorChars(""));
        decoded[15] = decodeString(toXorChars(""));
        strings = decoded;
        interceptorId = FastInterceptorClassRegistry.Id.DocumentParseInterceptor.ordinal();
        log = Logger.getLogger(decodeString(toXorChars("")));
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    protected boolean isTrackingEnd() {
        return true;
    }

    @Override
    protected boolean isTrackingBegin() {
        return false;
    }

    @Override
    protected boolean isCapturingParams() {
        return false;
    }

    @Override
    protected String resolveName(Object invokedObject, String invokedClass, 
                                 String invokedMethod, Object[] args, Object entryPointObject, 
                                 int entryPointMatcherId, TransactionEntryPointType txEntryPointType, 
                                 IMatchPointRule matchPointRule, String currentName, boolean nested, 
                                 TransactionContext2 session) {
        // Read once, and it matters only on the path that returns null without a servlet Document.
        boolean breakFlag = AgentFlags.breakFlag != 0;
        if(log.isDebugEnabled()) {
            log.debug(strings[9] + txEntryPointType + strings[8] + currentName + "");
        }
        
        // Any other entry type, or a null entry object, gives null.
        if (txEntryPointType == TransactionEntryPointType.SERVLET && entryPointObject != null)
        {
            // The casts assume that a SERVLET entry carries a ServletMatchRule and a Document; any
            // other type throws ClassCastException.
            ServletMatchRule servletMatchRule = (ServletMatchRule) matchPointRule;
            XPathExpressionConfig[] xpathConfigs = servletMatchRule.getXpathExpressionConfig();
            // With no XPath configs there is nothing to append, so the result is null.
            if (xpathConfigs == null)
            {
                return null;
            }
            Document xmlDoc = (Document) entryPointObject;
            if(log.isDebugEnabled()) {
                log.debug(strings[7] + serializeElement(xmlDoc.getDocumentElement()));
            }
        	
            return evaluateXPaths(xmlDoc, xpathConfigs, currentName);
        }
        if (breakFlag)
        {
            AgentFlags.toggleState = !AgentFlags.toggleState;
        }
        return null;
    }
    

    /**
     * Starts from currentName and appends each non-empty result in config order. Returns null if a
     * required expression yields nothing, on any exception, or if nothing was appended. For
     * example, name A with a required config giving x and an optional config giving an empty
     * result returns A extended by x.
     */
    private String evaluateXPaths(Document xmlDoc, XPathExpressionConfig[] xpathConfigs, String currentName) {
        boolean breakFlag = AgentFlags.breakFlag != 0;
        // Created once per call and shared by all expressions of that call.
        XPath xpath = XPathFactory.newInstance().newXPath();
        StringBuilder builder = new StringBuilder();
        builder.append(currentName);
        for (XPathExpressionConfig config : xpathConfigs)
        {
            try
            {
                if(log.isDebugEnabled()) {
                    log.debug(strings[1] + config.getExpression() + "");
                }
                XPathExpression expr = xpath.compile(config.getExpression());
                // Evaluated as a string against the root element, so a node-set gives the text of
                // its first node and no match gives an empty string.
                String result = expr.evaluate(xmlDoc.getDocumentElement());
                if(log.isDebugEnabled()) {
                    log.debug(strings[4] + result + "");
                }
                System.out.println(strings[6] + result + "");
                if(result != null && !"".equals(result)) {
                    builder.append("");
                    builder.append(result);
                    // With the flag clear, a non-empty result moves on to the next config; with it
                    // set, control falls to the optional check below.
                    if (!breakFlag) {
                        continue;
                    }
                }
                // An empty result from a required expression ends naming for the whole request.
                if(!config.isOptional()) {
                    if(log.isDebugEnabled()) {
                        log.debug(strings[0] + expr + "");
                    }
                    return null;
                }
            }
            catch (Exception e)
            {
                // Compile and evaluation errors are logged only at debug and end with null,
                // whatever isOptional says.
                log.debug(strings[3], e);
                return null;
            }
            // When set, only the first config is processed.
            if (breakFlag) {
                break;
            }
        }
        // Text equal to currentName means no result was appended, which is reported as null rather
        // than as the same name.
        if(!currentName.equals(builder.toString())) {
        	System.out.println(strings[2] + currentName + strings[5] + builder.toString());
            return builder.toString();
        }
        
        return null;
    }
    

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }


    /**
     * Renders an element using the table's output properties. On any transformer or encoding error
     * the stack trace is printed and an empty string is returned.
     */
    public static String serializeElement(Element element)
    {
        String toReturn = "";
        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.setOutputProperty(strings[10], strings[12]);
            xformer.setOutputProperty(strings[11], strings[14]);
            xformer.setOutputProperty(strings[15], strings[13]);
            xformer.transform(new DOMSource(element), new StreamResult(new OutputStreamWriter(output,
                strings[13])));
            // Decoded with the same charset used for writing, strings[13], so the bytes
            // round-trip.
            toReturn = new String(output.toByteArray(), strings[13]);
        }
        catch (TransformerConfigurationException e)
        {
            e.printStackTrace();
        }
        catch (TransformerException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Only a single-char input is changed, by XOR with 0x23.
     */
    private static char[] toXorChars(String data)
    {
        char[] chars = data.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 0x23);
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by index mod 5 and returns the interned string.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0, x = chars.length; i < x; i++)
        {
            char c = chars[i];
            int decodeNum = 0;
            switch(i%5) {
            case 0: decodeNum = 0x71; break;
            case 1: decodeNum = 0x3C; break;
            case 2: decodeNum = 0x2E; break;
            case 3: decodeNum = 0x73; break;
            default: decodeNum = 0x23;
            }
            chars[i] = (char)(c ^ decodeNum);
        }
        return new String(chars).intern();
    }

}
