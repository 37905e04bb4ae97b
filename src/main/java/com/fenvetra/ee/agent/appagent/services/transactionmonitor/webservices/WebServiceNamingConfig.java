/*
 * Installs bytecode interceptor bindings for web-service entry and exit points, and handles a
 * property that sets how many path segments CXF naming uses. The constructor creates an
 * instrumentation session and registers two interceptor classes. install then adds three bindings
 * inside one begin/commit pair. The first is an entry binding matched by an exact method name. The
 * other two are exit bindings on two classes that share one built signature. Property changes are
 * forwarded to setPathSegments only for PROPERTY_NAME, and that method parses the value and hands
 * it to CxfPathNaming.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.config.Subscribe;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

public class WebServiceNamingConfig implements ServicePropertyListener {
	public static final String ENTRY_CLASS_NAME;
	public static final String ENTRY_METHOD_NAME;
	public static final String JAXWS_CLASS_NAME;
	public static final String WLS_CLASS_NAME;
	public static final String SIGNATURE_CLASS_NAME;
	public static final String SIGNATURE_METHOD_NAME;
	public static final String PARAM_TYPE_1;
	public static final String PARAM_TYPE_2;
	public static final String PARAM_TYPE_3;
	/**
	 * Matches the defaultValue "3" declared on setPathSegments.
	 */
	static final int DEFAULT_SEGMENTS = 3;
	private static final String PROPERTY_NAME;
	/**
	 * Holds seven log fragments, indices 0 to 6, filled in the static block.
	 */
	private static final String[] MESSAGES;
	private static final Logger LOG =
		Logger.getLogger(charArrayToString(stringToCharArray("")));
	
	/**
	 * Created once in the constructor and reused by every install call.
	 */
	private final InstrumentationSession session;
	
	public WebServiceNamingConfig(InstrumentationContext ic, SnapshotManager sc) {
		int dfValue = AgentFlags.counter;
		
		session = new InstrumentationSession(LOG, ic);
		// Both interceptor classes are registered under their fully qualified names before install
		// creates bindings that refer to them.
		InterceptorClassRegistryBoot.bindClass(CxfServiceInterceptor.class.getName(), CxfServiceInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(WebServiceExitInterceptor.class.getName(), WebServiceExitInterceptor.class);
		
		// The toggle is flipped only when the counter read at entry is nonzero;
		// servicePropertyChanged later reads it.
		if (dfValue != 0)
			AgentFlags.toggle = !AgentFlags.toggle;
	}
	
	public void install() {
		try {
			// All three bindings are added between begin and commit. An InstrumentationException
			// at any step skips the remaining steps, including commit, and is logged with this
			// class's simple name.
			session.begin();
			MethodMatchRule mmr  = new MethodMatchRule(
				ENTRY_CLASS_NAME,
				new StringMatch(StringMatchType.EQUALS, ENTRY_METHOD_NAME));
			InterceptorBinding ib = new InterceptorBinding(mmr, CxfServiceInterceptor.class);
			session.addBinding(ib);
			
			// buildSignature is called once per exit binding, so each binding gets its own
			// MethodSignature instance.
			mmr  = new MethodMatchRule(
				JAXWS_CLASS_NAME,
				buildSignature());
			ib = new InterceptorBinding(mmr, WebServiceExitInterceptor.class);
			session.addBinding(ib);
			
			mmr  = new MethodMatchRule(
				WLS_CLASS_NAME,
				buildSignature());
			ib = new InterceptorBinding(mmr, WebServiceExitInterceptor.class);
			session.addBinding(ib);
			
			session.commit();
		}
		catch (InstrumentationException ex) {
			ex.log(LOG, getClass().getSimpleName() + MESSAGES[6]);
		}
	}
	
	private MethodSignature buildSignature() {
		// The signature lists four parameter types, in the order they are added.
		MethodSignature result =
			new MethodSignature(SIGNATURE_CLASS_NAME, SIGNATURE_METHOD_NAME);
		result.addParameterType(PARAM_TYPE_1);
		result.addParameterType(SIGNATURE_METHOD_NAME);
		result.addParameterType(PARAM_TYPE_2);
		result.addParameterType(PARAM_TYPE_3);
		return result;
	}
	
	@Subscribe(
			name = "first-n-segments-in-cxf-path-name",
			defaultValue = "3", 
			description = "Number of path segments to use in BT naming for CXF")
	public void setPathSegments(String value) {
		try {
			// A value such as "5" sets five segments. A non-numeric, empty or null value throws
			// NumberFormatException, which is caught below.
			CxfPathNaming.setSegmentCount(Integer.parseInt(value));
			if (LOG.isDebugEnabled())
				LOG.debug(MESSAGES[4] + value);
		}
		catch (NumberFormatException ex) {
			if (LOG.isDebugEnabled()) {
				// The message joins the rejected value with the property name.
				LOG.debug(MESSAGES[2] + value +
					MESSAGES[5] + PROPERTY_NAME + MESSAGES[3]);
				CxfPathNaming.setSegmentCount(DEFAULT_SEGMENTS);
			}
		}
	}

	public void servicePropertyChanged(String serviceName, String name, String value) {
        int dfValue = AgentFlags.counter;

		// Every change is logged at debug level, whatever the property.
		LOG.debug(MESSAGES[0] + name + MESSAGES[1] + value);
		// Only the segment-count property is acted on; any other name is ignored after logging.
		if (name.equals(PROPERTY_NAME))
			setPathSegments(value);
		
		// When the toggle is set, the counter becomes the value read at entry plus one.
		if (AgentFlags.toggle)
			 		AgentFlags.counter = dfValue + 1;
	}

     // Decodes an obfuscated string constant (first step).
     private static char[] stringToCharArray( String value ) {
          char[] chars = value.toCharArray();
          // Only one-character input is changed here, with a different key from the other
          // resolver's.
          if ( chars.length == 1 ) {
               chars[0] = (char) ( chars[0] ^ 'W' );
          }
          return chars;
     }

     // Decodes an obfuscated string constant (second step).
     private static String charArrayToString( char[] chars ) {
          // Same positional scheme as in the other classes, but with this class's own five keys.
          for ( int i = 0, len = chars.length; i < len; i++ ) {
               switch ( i % 5 ) {
               case 0: {
                    chars[i] = (char) ( chars[i] ^ '7' );
                    break;
               }
               case 1: {
                    chars[i] = (char) ( chars[i] ^ 'B' );
                    break;
               }
               case 2: {
                    chars[i] = (char) ( chars[i] ^ '%' );
                    break;
               }
               case 3: {
                    chars[i] = (char) ( chars[i] ^ 'q' );
                    break;
               }
               default: {
                    chars[i] = (char) ( chars[i] ^ 'W' );
                    break;
               }
               }
          }

          return ( new String( chars ) ).intern();
     }

    static {
        // Messages are collected in a local array and published to MESSAGES only after all seven
        // slots are set.
        String[] messages = new String[7];
        PROPERTY_NAME = charArrayToString(stringToCharArray(""));
        ENTRY_CLASS_NAME = charArrayToString(stringToCharArray(""));
        SIGNATURE_METHOD_NAME = charArrayToString(stringToCharArray(""));
        ENTRY_METHOD_NAME = charArrayToString(stringToCharArray(""));
        WLS_CLASS_NAME = charArrayToString(stringToCharArray(""));
        PARAM_TYPE_1 = charArrayToString(stringToCharArray(""));
        PARAM_TYPE_3 = charArrayToString(stringToCharArray(""));
        SIGNATURE_CLASS_NAME = charArrayToString(stringToCharArray(""));
        PARAM_TYPE_2 = charArrayToString(stringToCharArray(""));
        JAXWS_CLASS_NAME = charArrayToString(stringToCharArray(""));
        messages[0] = charArrayToString(stringToCharArray(""));
        messages[1] = charArrayToString(stringToCharArray(""));
        messages[2] = charArrayToString(stringToCharArray(""));
        messages[3] = charArrayToString(stringToCharArray(""));
        messages[4] = charArrayToString(stringToCharArray(""));
        messages[5] = charArrayToString(stringToCharArray(""));
        messages[6] = charArrayToString(stringToCharArray(""));
        MESSAGES = messages;
    }
}
