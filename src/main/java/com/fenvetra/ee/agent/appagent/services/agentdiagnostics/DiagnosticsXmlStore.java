/*
 * Keeps one XML document in memory in static fields and saves it to a file under a directory named
 * by a system property. The static block loads that file if it exists, or else starts a new
 * document with one root element. addEntry finds or creates a section keyed by its text and sets
 * three cursor nodes. addEntryChild, addDataChild and addSystemPropertyNode append elements under
 * those cursors, so addEntry must run first. saveDocument writes the whole tree back to filePath.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Flag;
import org.apache.log4j.Logger;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiagnosticsXmlStore {

	private static final Logger LOG = Logger.getLogger(decode(prepare("")));

	/**
	 * Stays null unless initialize gets past the system-property check, and every method that
	 * builds or saves nodes reads it.
	 */
	private static Document document;

	private static String filePath;

	private static Node rootElement;
	/**
	 * Section that the current addEntry call found or created; cleared by resetCursors.
	 */
	private static Node sectionNode;
	/**
	 * Newest data element that addEntry appended; addDataChild and addSystemPropertyNode write
	 * under it.
	 */
	private static Node dataNode;
	/**
	 * First child of the current section, which holds the text element; addEntryChild writes under
	 * it and hasEntries inspects it.
	 */
	private static Node entryNode;

        /**
         * Set to true only at the end of a successful setup; the missing-property branch sets it
         * to false.
         */
        final static Flag initFlag;
        
        /**
         * Built once at class load and read by index, so the position of each string fixes its
         * role as property name, file name, element name or log text.
         */
        private static final String[] messages = new String[]{
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare("")),
                decode(prepare(""))
        };
	static {
        // Must exist before initialize runs, because initialize sets it.
        initFlag = new Flag(false);
        initialize();
	}

	private static void initialize() {
		try {
                    
                    LOG.info(messages[7]);
                    // With no such property, the method returns early and document, filePath and
                    // rootElement stay null.
                    String dirPath = System.getProperty(messages[5]);
                    if (dirPath == null) {
                        LOG.error(messages[9]);
                        initFlag.set(false);

                        return;
                    } else {
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        // The store is plain XML; document type declarations are not accepted
                        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        dbFactory.setExpandEntityReferences(false);
                        DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
                        File dirFile = new File(dirPath);
                        if (dirFile.exists() == false) {
                            // The result of mkdirs is not checked; a later failure shows up in the
                            // catch below.
                            dirFile.mkdirs();
                        }
                        // Plain concatenation, so no separator is added between the directory and
                        // the file name.
                        filePath = dirPath + messages[3];
                        File xmlStore = new File(filePath);
                        if (!xmlStore.exists()) {
                            LOG.info(messages[2] + dirPath);
                            document = docBuilder.newDocument();
                            rootElement = document.createElement(messages[4]);
                            document.appendChild(rootElement);
                        } else {
                            LOG.info(messages[6] + dirPath);
                            document = docBuilder.parse(filePath);
                            // On load, the root is taken to be the parsed document's first child
                            // node.
                            rootElement = document.getFirstChild();
                        }
                        initFlag.set(true);

                    }


		} catch (Exception ex) {
			// Any failure during setup lands here, so the flag is never set to true.
			LOG.error(messages[8], ex);
		}

	}


	/**
	 * After this, the add*Child methods have no parent node until addEntry runs again.
	 */
	public static void resetCursors() {
		sectionNode = null;
		dataNode = null;
		entryNode = null;
	}

	/**
	 * Finds the section whose first child holds the given text, or null if there is none.
	 */
	private static Node findEntryNode(String text) {
		// When this flag is set, only the first section is compared before the loop stops.
		boolean fl=AgentFlags.controlFlag;


		NodeList nodeList = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node tmpSectionNode = nodeList.item(i);
			Node tmpNode = tmpSectionNode.getFirstChild();
			// Reads section, then its first child, then that child's first child, matching the
			// section > entry > text layout that addEntry builds.
			String value = tmpNode.getFirstChild().getTextContent();
			if (text.equals(value)) {
				LOG.info(messages[1]);
				return nodeList.item(i);
			}
            if(fl){
                break;
            }
		}
		LOG.info(messages[0]);
		return null;
	}

	public static void addEntry(String text, String additionalText) {
		try {
                    LOG.info(messages[13]);
                    // The key is the two strings joined, so "a" + "bc" and "ab" + "c" both give
                    // "abc" and share one section.
                    String textEntryValue = text + "" + additionalText;
                    Node firstNode = findEntryNode(textEntryValue);

                    // A new section is laid out as section > separator (the entry cursor) > text
                    // holding the key.
                    if (firstNode == null) {
                        sectionNode = document.createElement(messages[11]);
                        rootElement.appendChild(sectionNode);

                        Element separatorNode = document.createElement(messages[16]);
                        sectionNode.appendChild(separatorNode);

                        entryNode = separatorNode;

                        Element textNode = document.createElement(messages[12]);
                        textNode.setTextContent(textEntryValue);
                        separatorNode.appendChild(textNode);
                        if (AgentFlags.controlFlag) {
                            sectionNode = firstNode;
                            entryNode = sectionNode.getFirstChild();
                        }




                    } else {
                        // An existing section is reused, and the entry cursor points at its first
                        // child.
                        sectionNode = firstNode;
                        entryNode = sectionNode.getFirstChild();
                    }
                    // Every call appends a new data element, so repeated keys give one section
                    // with several data elements.
                    dataNode = document.createElement(messages[15]);
                    sectionNode.appendChild(dataNode);
		} catch (Exception ex) {
			LOG.error(messages[14], ex);
		}




	}

	/** @return the file the store is saved to, null when it could not be set up. */
	public static String getFilePath() {
		return filePath;
	}

	public static boolean hasEntries() {
		LOG.info(messages[10]);
		if (entryNode == null) {
			return false;
		}
		// The entry element always holds the text element, so a count above one means
		// addEntryChild has added at least one more child.
		if (entryNode.getChildNodes().getLength() > 1) {
			return true;
		}
		return false;


	}
	public static Node addEntryChild(String nodeName, String nodeValue) {
		Node entryChild = appendElement(entryNode, nodeName, nodeValue);
		return entryChild;
	}

	public static Node addDataChild(String nodeName, String nodeValue) {
		Node dataChild = appendElement(dataNode, nodeName, nodeValue);
		return dataChild;
	}
	public static Node addSystemPropertyNode() {
		// The same string serves as the element name and the property key; if the property is
		// unset, the element gets no text.
		Node nodeToAdd = appendElement(dataNode, messages[17], System.getProperty(messages[17]));
		return nodeToAdd;
	}

	private static Node appendElement(Node parentNode, String nodeName, String nodeValue) {
		Element nodeToAppend = document.createElement(nodeName);


		// Text is set only when the name is non-empty and the value is non-null; otherwise the
		// element is appended empty.
		if (nodeName != null && nodeName.length() > 0 && nodeValue != null) {

			nodeToAppend.setTextContent(nodeValue);
		}
		parentNode.appendChild(nodeToAppend);
		return nodeToAppend;
	}

	public static void saveDocument() {
		try {
                    LOG.info(messages[18]);
                    Transformer transformer =
                        TransformerFactory.
                        newInstance().
                        newTransformer();
                    // Rewrites the whole file from the in-memory tree each time, with the default
                    // transformer settings.
                    transformer.transform(new DOMSource(document), new StreamResult(new File(filePath)));
		} catch (Exception ex) {
			LOG.error(messages[19], ex);
		}
	}

	/**
	 * Turns an encoded string into characters; a single character is masked with a fixed key.
	 */
	private static char[] prepare(String encoded) {
		char[] chars = encoded.toCharArray();
		// Only a one-character input gets this extra XOR before decode applies its own key.
		if (chars.length == 1) {
			chars[0] ^= 0x58;
		}
		return chars;
	}

	/**
	 * Decodes characters with a repeating five-value XOR key.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles by position: index 7 gives 7 % 5 = 2, so that character is XORed with
			// 70.
			switch (i % 5) {
			case 0:
				key = 110;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 23;
				break;
			default:
				key = 88;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the shared canonical instance of the string.
		return new String(chars).intern();
	}
}
