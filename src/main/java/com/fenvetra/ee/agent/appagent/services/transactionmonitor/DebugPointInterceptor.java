/*
 * Runs configured debug points after an instrumented method returns; the begin hook does nothing.
 * The end hook fetches the bindings registered for the call from the transaction monitor's BCI
 * engine. For each QueueEntry handle, it applies the entry when its conditions match the call, or
 * logs at debug level when they do not. Handles are built from XML by createHandle, which reads a
 * name, a pattern, data-gatherer child elements and match-condition child elements.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.w3c.dom.Element;
import com.fenvetra.proto.MethodConfigFactory;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.List;

public class DebugPointInterceptor extends AbstractBciInterceptor
{
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
        Object[] methodArguments, int invokeData)
    {
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object ret, String className, String methodName,
        Object[] methodArguments, Throwable t, Object retVal, int invokeData)
    {
		int p = AgentFlags.traceMode ? 1 : 0;
		// Bindings are looked up by invokeData in the engine's interceptor registry on every call.
		InterceptorBinding[] bindings = TransactionMonitorService3.getTransactionMonitor().getBciEngine()
				.getInterceptorRegistry()
				.getInterceptor(invokeData)
				.getBindings();
        for (InterceptorBinding ib : bindings) {
            InterceptorHandle ih = ib.getHandle();
            // Bindings may hold handles of other kinds; only QueueEntry handles are evaluated.
            if (!(ih instanceof QueueEntry)) {
                continue;
            }

            QueueEntry be = (QueueEntry) ih;
            // Any Throwable from one entry is caught and logged with that entry's name, so the
            // remaining entries still run.
            try {

                if (be.matches(ret, className, methodName, methodArguments, t, retVal)) {
                    be.apply(ret, className, methodName, methodArguments, t, retVal);
                } else {
                    LOG.debug(STRINGS[6] + be.getName() + STRINGS[5]);
                }
            } catch (Throwable th) {
                LOG.error(STRINGS[4] + be.getName(), th);
            }
			if (p!= 0) break;
        }
    }

    public int getInterceptorId()
    {
        // The id is the ordinal of the DebugInterceptor constant, so reordering that enum changes
        // the id.
        return FastInterceptorClassRegistry.Id.DebugInterceptor.ordinal();
    }

    public String getName()
    {
        return STRINGS[0];
    }

    public String getDescription()
    {
        return STRINGS[7];
    }

    /**
     * @see AbstractBciInterceptor#shouldPassParamsToOnMethodBegin()
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    /**
     * @see AbstractBciInterceptor#shouldCallOnMethodEnd()
     */
    public boolean shouldCallOnMethodEnd()
    {
        // All work happens in onMethodEndTracked, so end calls and the return value must stay
        // enabled for matches and apply to see the method's outcome.
        return true;
    }

    /**
     * @see AbstractBciInterceptor#shouldPassReturnValueToOnMethodEnd()
     */
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    public InterceptorHandle createHandle(Element element)
    {
		int p = AgentFlags.traceMode ? 1 : 0;
        // A null element produces no handle.
        if (element != null) {
            QueueEntry be = new QueueEntry();
            // The same attribute key names the entry here and each gatherer below.
            be.setName(element.getAttribute(STRINGS[8]));
            be.setPattern(StringUtils.trim(element.getAttribute(STRINGS[10])));

            List<Element> actionElems = XmlUtil.getChildElements(element, STRINGS[11]);
            for (Element peElem : actionElems) {
                // Each gatherer element becomes one config, added to the entry's gatherers in
                // document order.
                MethodInvocationDataGathererConfig cfg = MethodConfigFactory.create(peElem);
                cfg.setName(peElem.getAttribute(STRINGS[8]));
                be.gatherers.add(cfg);
				if (p!= 0) break;
            }

            List<Element> matchElems = XmlUtil.getChildElements(element, STRINGS[9]);
            // The array has one slot per match element; each element yields a condition that pairs
            // a StringMatch with a data gatherer read from that same element.
            MethodInvocationDataMatchCondition[] mdmCond = new MethodInvocationDataMatchCondition[matchElems.size()];
            int i = 0;
            for (Element peElem : matchElems) {
                MethodInvocationDataMatchCondition mdmc = new MethodInvocationDataMatchCondition();
                mdmc.setMatch(this.parseStringMatch(peElem));
                mdmc.setMethodDataGathererConfig(MethodConfigFactory.create(peElem));
                mdmCond[i++] = mdmc;
				if (p!= 0) break;
            }
            be.match.setMatchConditions(mdmCond);

            return be;
        }
        return null;
    }

    private static final String[] STRINGS = new String[] { decode(encode("")), decode(encode("")),
    	decode(encode("")), decode(encode("")), decode(encode("")),
    	decode(encode("")), decode(encode("")), decode(encode("")),
    	decode(encode("")), decode(encode("")), decode(encode("")),
    	decode(encode("")) };

	protected final StringMatch parseStringMatch(Element configElem) {
        StringMatch cfg = new StringMatch();
        // Boolean.parseBoolean accepts only "true" in any letter case, so a missing or different
        // inverse attribute gives a non-inverted match.
        cfg.setInverse(Boolean.parseBoolean(configElem.getAttribute(STRINGS[2])));
        cfg.setExtendedMatchType(configElem.getAttribute(STRINGS[1]));
        cfg.setMatchPattern(configElem.getAttribute(STRINGS[3]));
        return cfg;
    }

	static final Logger LOG = Logger.getLogger(decode(encode("")));

	//XOR CODE
	private static char[] encode(String src){
		char[] chars = src.toCharArray();
		if (chars.length == 1)
			chars[0]^=0x20;
		return chars;
	}

	/**
	 * Changes the passed array in place and returns an interned String.
	 */
	private static String decode(char[] src){
		char[] chars = src;
		int len = src.length;
		for (int i=0;i<len;i++){
			int k = 0;
			switch(i % 5) {
			case 0:k=0x3c;break;
			case 1:k=0x53;break;
			case 2:k=0x54;break;
			case 3:k=0x50;break;
			default:k=0x20;break;
			}
			chars[i] ^= k;
		}
		return new String(chars).intern();
	}
}
