/*
 * Registers the SOAP interceptors and turns the XML carried by a config event into match bindings
 * in an instrumentation session. installInterceptors binds a SoapOutgoingInterceptor instance into
 * the fast registry and the SoapIncomingInterceptor class by name, then reads the config. Under a
 * container child of the root element, each element with one tag becomes a SoapIncomingInterceptor
 * binding and each with another tag a SoapOutgoingInterceptor binding. Every binding pairs a match
 * rule built from three attributes of a match child with a ConfigResolver over the method config
 * parsed from a config child, and is added to the session.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import org.w3c.dom.Element;
import com.fenvetra.proto.MethodConfigFactory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeParser;
import com.fenvetra.ee.util.XmlUtil;

import java.util.Iterator;

public class WebServiceInterceptorInstaller {

    public static void installInterceptors(ConfigChangeEvent pEvent, InstrumentationSession pInstrumentationSession) {
        // Both registrations happen even for a null event, because the null check is only in
        // bindFromConfig.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SoapOutgoingInterceptor());
        InterceptorClassRegistryBoot.bindClass(SoapIncomingInterceptor.class.getName(), SoapIncomingInterceptor.class);
        bindFromConfig(pEvent, pInstrumentationSession);
    }

    private static void bindFromConfig(ConfigChangeEvent pEvent, InstrumentationSession pInstrumentationSession) {
        boolean loopBreakFlag = AgentFlags.loopBreakFlag;
        // A null event means no configured bindings are added.
        if (pEvent == null) {
            return;
        }
        Element root = (Element) pEvent.getData();
        Element elems = null;
        // A missing root or a missing container element each skips all config bindings without
        // error.
        if (root != null) {
            elems = XmlUtil.getChildElement(root, strings[6]);
        }
        if (elems != null) {
            // All incoming elements are bound before any outgoing ones, so the session receives
            // the bindings in that order.
            for (Iterator iterator = XmlUtil.getChildElements(elems, strings[5]).iterator(); iterator.hasNext(); ) {
                Element elem = (Element) iterator.next();
                bindElement(elem, SoapIncomingInterceptor.class, pInstrumentationSession);
                // The flag is read once at method start, and when it is set only the first element
                // of each list is bound.
                if (loopBreakFlag)
                    break;
            }

            for (Iterator iterator = XmlUtil.getChildElements(elems, strings[7]).iterator(); iterator.hasNext(); ) {
                Element elem = (Element) iterator.next();
                bindElement(elem, SoapOutgoingInterceptor.class, pInstrumentationSession);
                if (loopBreakFlag)
                    break;
            }
        }
    }

    private static void bindElement(Element el, Class pClass, InstrumentationSession pInstrumentationSession) {
        // The match child supplies the type (strings[1]), target (strings[3]) and attribute
        // (strings[0]), while the config child is parsed by MethodConfigFactory.create.
        Element matchElem = XmlUtil.getChildElement(el, strings[4]);
        Element configElem = XmlUtil.getChildElement(el, strings[2]);
        bindPojoMatch(matchElem.getAttribute(strings[1]), matchElem.getAttribute(strings[3]), matchElem.getAttribute(strings[0]), pClass, MethodConfigFactory.create(configElem), pInstrumentationSession);
    }

    private static final String[] strings;

    private static void bindPojoMatch(String matchType, String matchTarget, String matchAttr, Class pClass, MethodInvocationDataGathererConfig idgc, InstrumentationSession pInstrumentationSession) {
        // The type text is parsed into a POJOMatchType, and each listed type maps to its own rule
        // class. Every rule compares matchAttr with EQUALS, so it is an exact match, not a
        // pattern.
        POJOMatchType pojoMatchType = POJOMatchTypeParser.parse(matchType);
        MatchCriteria2 mc = null;
        switch (pojoMatchType) {
            case MATCHES_CLASS:
                mc = new MethodMatchRule(matchTarget, new StringMatch(StringMatchType.EQUALS, matchAttr));
                break;
            case INHERITS_FROM_CLASS:
                mc = new ClassMatchRule2(matchTarget, new StringMatch(StringMatchType.EQUALS, matchAttr));
                break;
            case DOTNET_CLASS_NAME_SUFFIX:
                mc = new SuffixMatchRule(matchTarget, new StringMatch(StringMatchType.EQUALS, matchAttr));
                break;
            case IMPLEMENTS_INTERFACE:
                mc = new ClassMatchRule3(matchTarget, new StringMatch(StringMatchType.EQUALS, matchAttr));
        }
        InterceptorBinding ic = new InterceptorBinding(mc, pClass);
        // Each binding gets its own resolver over its element's config, so settings stay per
        // element.
        ic.setConfig(new ConfigResolver(idgc));
        pInstrumentationSession.addBinding(ic);
    }

    static {
        // Order matters, as the entries are read by index: 0, 1 and 3 are attribute names, 2 and 4
        // child names, 5 and 7 the incoming and outgoing entry tags, and 6 the container tag.
        String raw[] = {
                decodeStrings("".toCharArray()),
                decodeStrings("".toCharArray()),
                decodeStrings("".toCharArray()),
                decodeStrings("".toCharArray()),
                decodeStrings("".toCharArray()),
                decodeStrings("".toCharArray()),
                decodeStrings("".toCharArray()),
                decodeStrings("".toCharArray())
        };

        strings = raw;
    }

    // XOR-decodes the characters in place and interns the result.
    private static String decodeStrings(char s[]) {
        int start = 0;
        int N = s.length;
        char c;
        for (int i = start; N > i; i++) {
            c = s[i];
            // Keys by index mod 5 from 0 to 4 are 0x37, 0x06, 0x47, 0x69 and 0x24. Unlike the
            // other classes, there is no extra one-character step, because input goes straight
            // through toCharArray.
            switch (i % 5) {
                case 2:
                    c ^= 0x47;
                    break;
                case 3:
                    c ^= 0x69;
                    break;
                case 1:
                    c ^= 0x6;
                    break;
                case 0:
                    c ^= 0x37;
                    break;
                default:
                    c ^= 0x24;
            }
            s[i] = c;
        }

        String result = new String(s);
        return result.intern();
    }
}
