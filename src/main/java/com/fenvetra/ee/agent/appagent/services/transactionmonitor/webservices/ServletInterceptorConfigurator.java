/*
 * Sets up servlet interception. The constructor registers the entry and error call names with the
 * snapshot manager as servlet calls and binds three interceptor classes by name. configure then
 * opens a session, adds entry, exit and error bindings, registers the entry points and commits.
 * Each rule ties a method to an interceptor class when one field equals a fixed string exactly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ExitInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;

/**
 * Configures an instrumentation session for intercepting servlets
 */
public class ServletInterceptorConfigurator extends AbstractServletConfigurator {

    /**
     * Logger for this class
     */
    private final static Logger logger = Logger.getLogger(decode(encode("")));

	private static final String[] strings = new String[] {
			decode(encode("")),
			decode(encode(""))
	};

    public static final String servletEntryName = decode(encode(""));
    public static final String servletErrorName = decode(encode(""));

    private final static String exitMatchField = decode(encode(""));
    private final static String exitMatchValue = decode(encode(""));
    private final static String entryMatchField = decode(encode(""));
    private final static String entryMatchValue = decode(encode(""));
    private final static String errorMatchField = decode(encode(""));

    private final static String errorMatchValue = decode(encode(""));

    /**
     * The instrumentation session used to register the servlet rules.
     */
    private final InstrumentationSession session;

    /**
     * The session is created here but stays idle until configure begins it, so configure must be
     * called for any binding to take effect.
     */
    public ServletInterceptorConfigurator(final InstrumentationContext epc, final SnapshotManager snapshotContext) {
        super(epc);

		int flag = AgentFlags.intFlag;

		session = new InstrumentationSession(logger, epc);

		// Both names are registered with CallType.SERVLET and the same extra value, strings[1], so
		// entry and error calls share one call type.
		snapshotContext.registerCallType(servletEntryName, CallType.SERVLET, strings[1]);
		snapshotContext.registerCallType(servletErrorName, CallType.SERVLET, strings[1]);

		InterceptorClassRegistryBoot.bindClass(WasJaxRpcServiceInterceptor.class.getName(), WasJaxRpcServiceInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ExitInterceptor.class.getName(), ExitInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(HttpErrorInterceptor.class.getName(), HttpErrorInterceptor.class);

		if (flag != 0) {
			AgentFlags.toggle = !AgentFlags.toggle;
		}
	}

    /**
     * begin must precede every addBinding call and commit must follow them all. An
     * InstrumentationException from any step skips the later steps, commit included, and is logged
     * with the simple class name followed by strings[0].
     */
    public void configure() {
        try {

            session.begin();

            addServletEntryRule();
            addServletExitRule();
            addServletErrorRule();

            registerEntryPoints(servletEntryName, servletErrorName);

            session.commit();
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + strings[0]);
        }

    }

    private void addServletExitRule() {
        // The match needs exitMatchField to equal exitMatchValue exactly, with no prefix or
        // pattern matching.
        final MethodMatchRule exitRule = new MethodMatchRule(exitMatchField, new StringMatch(StringMatchType.EQUALS, exitMatchValue));
        final InterceptorBinding exitBinding = new InterceptorBinding(exitRule, ExitInterceptor.class);
        session.addBinding(exitBinding);
    }

    private void addServletEntryRule() {
        final MethodMatchRule entryRule = new MethodMatchRule(entryMatchField, new StringMatch(StringMatchType.EQUALS, entryMatchValue));
        final InterceptorBinding entryBinding = new InterceptorBinding(entryRule, WasJaxRpcServiceInterceptor.class);
        session.addBinding(entryBinding);
    }

    private void addServletErrorRule() {
        InterceptorClassRegistryBoot.bindClass(HttpErrorInterceptor.class.getName(), HttpErrorInterceptor.class);

        final MethodMatchRule errorRule = new MethodMatchRule(errorMatchField, new StringMatch(StringMatchType.EQUALS, errorMatchValue));
        final InterceptorBinding errorBinding = new InterceptorBinding(errorRule, HttpErrorInterceptor.class);
        session.addBinding(errorBinding);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

	/**
	 * Only a one-character string is changed, by XOR with 'q'; other lengths come back as a plain
	 * char array. A one-character value is therefore XORed twice, first with 'q' here and then
	 * with sKey[0] in decode.
	 */
	private static char[] encode(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 'q');
		}
		return chars;
	}

	/**
	 * Each char is XORed in place with sKey[i % 5], cycling through the five keys; at index 7 the
	 * key is sKey[2], 0x42. The result is interned, so equal results share one String instance.
	 */
	private static String decode(char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			chars[i] = (char) (chars[i] ^ sKey[i % 5]);
		}
		return new String(chars).intern();
	}

	private static final int[] sKey = {
		0x4F, 0x05, 0x42, 0x6A, 0x71
	};

}
