/*
 * Represents one metric REST request whose attributes and repeated child entries travel as XML,
 * built from a servlet request, from an XML string, or empty for programmatic filling. For servlet
 * input, parseRequest overrides a BaseRequest hook and streams the body through a SAX parser whose
 * MetricRequestXmlHandler writes straight into this object. Writers such as storeMetrics,
 * storeAttributes and storeNames add name-keyed maps through addElement, and readers such as
 * readMetricIdentifiers, getAttributes and getNames rebuild values from getEntries or
 * getElementMap. Every attribute and element name comes by position from the encodedStrings table,
 * decoded once when the class loads.
 */
package com.fenvetra.ee.rest.controller.request;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RequestEntry;
import com.fenvetra.ee.rest.RestRequestParseException;
import com.fenvetra.ee.util.FileUtils2;
import com.fenvetra.ee.util.LoggerAdapter;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ServiceProvider;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MetricRequest extends BaseRequest implements MetricRequestHandler {
	/**
	 * Decoded at class load through the same encodeChars and decodeString pair as encodedStrings;
	 * the four-argument constructor appends it to requestPath.
	 */
	public static String suffix = decodeString(encodeChars(""));

	/**
	 * Parses the uri argument with XmlUtil.parse and hands the result to populate (main passes XML
	 * produced by toXml); each of the three parse failures is logged with the input and rethrown
	 * as ControllerException, so no partly populated object is returned.
	 */
	public MetricRequest(String uri, AgentLogger logger) throws ControllerException {
		super(logger);
		try {
			populate(XmlUtil.parse(uri));
		} catch (SAXException e) {
			logger.error(encodedStrings[31] + uri + "\n", e);
			throw new ControllerException(e);
		} catch (IOException e) {
			logger.error(encodedStrings[29] + uri + "\n", e);
			throw new ControllerException(e);
		} catch (ParserConfigurationException p) {
			logger.error(encodedStrings[30] + uri + "\n", p);
			throw new ControllerException(p);
		}
		// Runs only after populate succeeds; registers encodedStrings[1] and [11], the same name
		// and value keys storeAttributes writes, as the entry key pair.
		this.setPairKeys(encodedStrings[1], encodedStrings[11]);
	}

	public MetricRequest(AgentLogger logger) {
		super(logger);
	}

	public MetricRequest(AgentLogger logger, String name, int attributeType, String value) {
		super(name, attributeType, value, logger);
		// Extends the requestPath that BaseRequest set from the given arguments with suffix.
		requestPath = requestPath + "" + suffix;
	}

	/**
	 * Builds a request from an incoming servlet request.
	 */
	public MetricRequest(HttpServletRequest servlet, AgentLogger log) throws RestRequestParseException {
		super(servlet, log);
	}

	/**
	 * Sets the timestamp attribute.
	 */
	public void setTimestamp(String t) {
		setAttribute(encodedStrings[2], t);
	}

	/**
	 * Populates the object with given input stream data.
	 */
	@Override
	protected void parseRequest(HttpServletRequest req) throws RestRequestParseException {
		// Multipart bodies are refused up front because the body is read below as a single XML
		// document.
		if (ServletFileUpload.isMultipartContent(req)) {
			throw new RestRequestParseException(encodedStrings[5]);
		}

		InputStream is = null;
		String remoteHost = null;
		try {
			remoteHost = req.getRemoteAddr();
			is = req.getInputStream();
			// A servlet input stream can be read only once, so when debug logging reads the whole
			// body to print it, the stream is replaced with an in-memory copy for the parser.
			if (log.isDebugEnabled()) {
				byte[] bytesRead = FileUtils2.readFully(is);
				log.debug(encodedStrings[4] + req.getRequestURI() + encodedStrings[9] + new String(bytesRead));
				is = new ByteArrayInputStream(bytesRead);
			}
		} catch (IOException ie) {
			log.warn(encodedStrings[6], ie);
			throw new RestRequestParseException(ie);
		}

		SAXParser parser = null;
		try {
			parser = XmlUtil.newSaxParser();
			// The handler receives this request and fills it as SAX events arrive, so fields are
			// written during parsing rather than after it.
			parser.parse(is, new MetricRequestXmlHandler(this));
		} catch (SAXException e) {
			log.warn(encodedStrings[7] + remoteHost, e);
			throw new RestRequestParseException(e);
		} catch (IOException e) {
			log.warn(encodedStrings[8] + remoteHost, e);
			throw new RestRequestParseException(e);
		} catch (Exception e) {
			log.warn(encodedStrings[8] + remoteHost, e);
			throw new RestRequestParseException(e);
		} finally {
			// Reset in finally so the parser goes back to its initial state whether parsing
			// succeeded or threw.
			if (parser != null) {
				parser.reset();
			}
		}
	}

	/**
	 * Returns 0 when the timestamp attribute is absent; a present but non-numeric value makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public long getTimestamp() {
		if (getAttribute(encodedStrings[2]) == null) {
			return 0;
		}
		return Long.parseLong(getAttribute(encodedStrings[2]));
	}

	/**
	 * Round-trip check: builds a request with three attributes and a timestamp, serializes it with
	 * toXml, prints it, then parses that XML through the String constructor and prints the
	 * attributes read back.
	 */
	public static void main(String[] args) throws Exception {
		int flag = AgentFlags.controlFlag ? 1 : 0;
		MetricRequest firstRequest = new MetricRequest(new LoggerAdapter((Logger.getAnonymousLogger())));
		Map attributeMap = new HashMap();
		attributeMap.put(encodedStrings[19], encodedStrings[20]);
		attributeMap.put(encodedStrings[26], encodedStrings[22]);
		attributeMap.put(encodedStrings[25], encodedStrings[18]);
		firstRequest.storeAttributes(attributeMap);
		firstRequest.setTimestamp(encodedStrings[21]);
		firstRequest.setFormatted(true);
		String postRequest = firstRequest.toXml();

		System.out.println(encodedStrings[24] + firstRequest + " " + postRequest);
		MetricRequest parsedRequest = new MetricRequest(postRequest, new LoggerAdapter((Logger.getAnonymousLogger())));
		System.out.println(encodedStrings[23] + parsedRequest.getAttributes());
		if (flag != 0) {
			AgentFlags.flipped = !AgentFlags.flipped;
		}
	}

	public void storeMetrics(List<RawMetricIdentifier> metrics, AgentType retryThreshold) {
		// Records the constant name of retryThreshold as an attribute before appending one element
		// per identifier.
		setAttribute(encodedStrings[27], retryThreshold.name());
		writeMetricIdentifiers(metrics);
	}

	/**
	 * Builds a list of metric identifiers from the stored entries.
	 */
	public List<RawMetricIdentifier> readMetricIdentifiers() {
		int flag = AgentFlags.controlFlag ? 1 : 0;
		List<RawMetricIdentifier> list = new ArrayList<RawMetricIdentifier>();

		List<RequestEntry> itemList = getEntries();
		for (Iterator iter = itemList.iterator(); iter.hasNext(); ) {
			RequestEntry item = (RequestEntry) iter.next();
			// Only entries named encodedStrings[12] become identifiers; other entries are skipped.
			if (item.getName().equals(encodedStrings[12])) {
				Map map = item.getAttributes();
				RawMetricIdentifier identifier = new RawMetricIdentifier();
				identifier.setName((String) map.get(encodedStrings[1]));
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the key is missing, so every matched entry must carry
				// the time rollup, cluster rollup and hole keys.
				identifier.setTimeRollupType(MetricTimeRollupType.valueOf((String) map.get(encodedStrings[15])));
				/*
				 * Names with this suffix always use average time rollup.
				 */
				if (identifier.getName().endsWith(encodedStrings[17])) {
					// This override runs after valueOf, so the stored time rollup must still parse
					// even though it is then replaced.
					identifier.setTimeRollupType(MetricTimeRollupType.AVERAGE);
				}
				identifier.setClusterRollupType(MetricClusterRollupType.valueOf((String) map.get(encodedStrings[14])));
				identifier.setHoleType(MetricHoleHandlingType.valueOf((String) map.get(encodedStrings[13])));
				// Optional key; when absent the identifier's alert config id is left as it was
				// built.
				String liteAlertConfigId = (String) map.get(encodedStrings[16]);
				if (liteAlertConfigId != null) {
					identifier.setLiteAlertConfigId(liteAlertConfigId);
				}
				list.add(identifier);
			}
			if (flag != 0) {
				break;
			}
		}

		return list;
	}

	/**
	 * Writes Metric Identifiers to the parent XML.
	 */
	public void writeMetricIdentifiers(List<RawMetricIdentifier> list) {
		int flag = AgentFlags.controlFlag ? 1 : 0;
		for (Iterator iter = list.iterator(); iter.hasNext(); ) {
			Map map = new HashMap();
			RawMetricIdentifier identifier = (RawMetricIdentifier) iter.next();
			map.put(encodedStrings[1], identifier.getName());
			// Enum values are written with toString and read back by readMetricIdentifiers through
			// valueOf, so the round trip holds while toString returns the constant name.
			map.put(encodedStrings[15], identifier.getTimeRollupType().toString());
			map.put(encodedStrings[14], identifier.getClusterRollupType().toString());
			// The default is set on the caller's own identifier, so a null hole type is changed in
			// the input list, not only in the written map.
			if (identifier.getHoleType() == null) {
				identifier.setHoleType(MetricHoleHandlingType.REGULAR_COUNTER);
			}
			map.put(encodedStrings[13], identifier.getHoleType().toString());
			if (identifier.getLiteAlertConfigId() != null) {
				map.put(encodedStrings[16], identifier.getLiteAlertConfigId());
			}
			// One element per identifier, in list order, under the same element name
			// readMetricIdentifiers filters on.
			addElement(encodedStrings[12], map);
			if (flag != 0) {
				break;
			}
		}

	}

	/**
	 * Adds one entry per map pair, holding its key and value.
	 */
	public void storeAttributes(Map<String, String> attributes) {
		int flag = AgentFlags.controlFlag ? 1 : 0;
		for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry nvp = (Map.Entry) iter.next();
			// Capacity 2 fits the name and value keys put below.
			Map map = new HashMap(2);
			map.put(encodedStrings[1], nvp.getKey());
			map.put(encodedStrings[11], nvp.getValue());
			// Entry order follows the map's iteration order, so a HashMap argument yields no
			// particular order.
			addElement(encodedStrings[12], map);
			if (flag != 0) {
				break;
			}
		}
	}

	@Override
	public String toString() {
		return getEntries().toString();
	}

	public Map<String, String> getAttributes() {
		// Reads back the pairs kept under encodedStrings[12], the element name storeAttributes
		// writes.
		return getElementMap(encodedStrings[12], RESTArgumentType.STRING);
	}

	public int getCount() {
		// Passes 0 as the fallback for StringUtils.parseInt.
		return StringUtils.parseInt(getAttribute(encodedStrings[10]),0);
	}

	public String getLabel() {
		return getAttribute(encodedStrings[3]);
	}

	public void storeNames(Set<String> values) {
		int flag = AgentFlags.controlFlag ? 1 : 0;
		for (String instanceName : values) {
			Map map = new HashMap(2);
			map.put(encodedStrings[1], instanceName);
			// Each name becomes its own element holding only the name key, under encodedStrings[0]
			// rather than the element name storeAttributes uses.
			addElement(encodedStrings[0], map);
			if (flag != 0) {
				break;
			}
		}
	}

	public Set<String> getNames() {
		// Returns the key set of the element map for encodedStrings[0], the element name
		// storeNames writes.
		return getElementMap(encodedStrings[0], RESTArgumentType.STRING).keySet();
	}

	/**
	 * Returns true if the flag attribute is set to true.
	 */
	public boolean isEnabled() {
		String bb = getAttribute(encodedStrings[28]);
		// Boolean.parseBoolean gives true only for the text true, ignoring case; any other text or
		// a missing attribute gives false.
		return bb != null && Boolean.parseBoolean(bb);
	}

	public void setRequestSource(String ra) {
		requestSource = ra;
	}

	public ServiceProvider getProvider() {
		return super.getSpiProvider();
	}

	/**
	 * Flips a one-character string with 0x1c and leaves other lengths unchanged; for that single
	 * character at index 0 the combined key with decodeString is 0x1c ^ 45 = 49.
	 */
	private static char[] encodeChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x1c;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		int length = chars.length;
		// Keys cycle 45, 17, 76, 76, 28 by i % 5; index 8, for example, uses 76 because 8 % 5 is
		// 3.
		for (int i = 0; length > i; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 17;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 28;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned so every lookup of the same text shares one pooled instance.
		return new String(chars).intern();
	}

    /**
     * Declared after suffix, so it is filled later during class initialization; it holds 32
     * entries indexed 0 to 31, and the methods above use them by position, so reordering entries
     * changes which attribute or element name each method uses.
     */
    private static final String[] encodedStrings = new String[] {
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars("")),
		MetricRequest.decodeString(encodeChars(""))
	};
}
