/*
 * Writes a request and its response to the info log as one message, with the header type placed
 * before each side. The two entry points turn their objects into strings with toString and pass a
 * null side on as null.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.MetricRequestHandler;
import org.apache.log4j.Logger;

public class ConfigDumpLogger {
	
	private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));
    private static final String[] messages =  {
    	decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    	decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

	public static void logRequestPair( String headerType, ControllerRequest request, ControllerRequest response) {		
		logBothSides(headerType,request != null ? request.toString() : null, response != null ? response.toString() : null );
	}
	
	public static void logRequestObjects( String headerType, MetricRequestHandler request, MetricRequestHandler response ) {
		logBothSides(headerType, request != null ? request.toString() : null, response != null ? response.toString() : null );		
	}
	
	public static void logBothSides(String headerType, String request, String response ) {
		int flowState = AgentFlags.flowState;
		// The message is built in this order: label, header type, request text, separator, label,
		// header type, response text, closing label. A null side gets the messages[2] text in its
		// place.
		StringBuilder messageBuilder = new StringBuilder(messages[4] + headerType + messages[0]);
		if (request != null)
		{
			messageBuilder.append(request);
			// When AgentFlags.flowState is nonzero, the shared AgentFlags.flowToggle is flipped,
			// and messages[2] is also appended after the request.
			if(flowState != 0) {
				AgentFlags.flowToggle = !AgentFlags.flowToggle;
				messageBuilder.append(messages[2]);
			}			
		} else
		{
			messageBuilder.append(messages[2]);
		}
		messageBuilder.append(messages[3] + headerType + messages[1]);
		
		if (response != null) {
			messageBuilder.append(response);
			if(flowState != 0) {
				messageBuilder.append(messages[2]);
			}			
		}else
		{
			messageBuilder.append(messages[2]);
		}
		
		messageBuilder.append(messages[5]);
		log.info(messageBuilder.toString());
	}
	
    /**
     * Only a one-character string has that character XORed with 0x39.
     */
    private static char[] decodeChars(final String m) {
    final char[] c = m.toCharArray();
    if (c.length == 1) c[0] ^= 0x39;
    return c;
  }

  /**
   * XORs each character in place with one of five key characters chosen by index modulo 5, then
   * interns the result.
   */
  private static String decodeString(final char[] sm) {
    char[] a = sm;
    for (int i = 0, l = a.length; i < l; i++) {
      a[i] ^= (i % 5) == 0 ? 'K' :                                //0
              (i % 5) == 1 ? '~' :                                //1
              (i % 5) == 2 ? 'W' :                                //2
              (i % 5) == 3 ? 'j' :                                //3
              '9';
    }
    return new String(a).intern();
  }

}
