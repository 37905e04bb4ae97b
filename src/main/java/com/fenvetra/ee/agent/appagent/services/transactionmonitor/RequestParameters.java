package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetail;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Readymade algorithms for parameter collection from requests.
 */
// HttpRequestData as the servlet accessor reads it: getHeaderNameSet/getHeaderValues are the request parameters,
// getParameters the cookies, getHeaderNamesList/getAttributeValue the headers.
public class RequestParameters {
    /**
     * Collects the parameters from the request if one is given, otherwise from the unnamed HTTP parameters,
     * then adds the extra parameters.
     * 
     * @param target
     *            collected parameter destination.
     * @param unnamedHttpParameters
     *            unnamed HTTP parameters e.g. POST
     * @param request
     *            HTTP request data object from named values can be extracted.
     * @param logger
     *            the logger
     */
    public static void collectParameters(final Map<String, String> target,
            Map<String, String[]> unnamedHttpParameters, HttpRequestData request, Logger logger) {
        boolean debugging = logger.isDebugEnabled();

        if (debugging) {
            logger.debug("5eaf9d52f5f888ca,1,1373991132");
        }

        if (request != null) {
            for (String name : request.getHeaderNameSet()) {
                String[] value = request.getHeaderValues(name);
                if (debugging) {
                    logger.debug("4622b9c908223eba,1,1373991132" + name + "a03c8e174f87613a,1,1373991132" + value);
                }
                target.put(name, StringUtils.join(value));
            }
        } else if (unnamedHttpParameters != null && unnamedHttpParameters.size() > 0) {
            for (Iterator<String> parameters = unnamedHttpParameters.keySet().iterator(); parameters
                    .hasNext();) {
                String name = String.valueOf(parameters.next());
                String value = StringUtils.join(unnamedHttpParameters
                        .get(name));
                target.put(name, value);
            }
        }
        addExtraParameters(request, target);
    }

    /**
     * Uses the request accessor to attempt HTTP parameter extraction. If the accessor does not extract anything,
     * nothing will be added to collector.
     * 
     * @param request
     *            the HTTP request adapter
     * @param collector
     *            the destination for those extra parameters, if any.
     */
    public static void addExtraParameters(HttpRequestData request, Map<String, String> collector) {
        if (AgentContext.getInstance().isEnabled() && request != null) {
            Map<String, String> parameters = ReflectiveRequestAccessor.getInstance().getParameters(
                    request.getRequest());
            if (parameters != null) {
                CollectionUtils2.putAll(collector, parameters);
            }
        }
    }

    public static void collectNamedParameters(Map<String, String> target,
            Set<String> names, HttpRequestData request, Logger logger) {
        boolean debugging = logger.isDebugEnabled();

        if (debugging) {
            logger.debug("13e9ec9eb9cc5b14,1,1373991132" + names);
        }

        for (RequestDetail detail : request.getParameters()) {
            if (names.contains(detail.getName())) {
                if (debugging) {
                    logger.debug("4622b9c908223eba,1,1373991132" + detail.getName() + "a0ebb208ea95cbe0,1,1373991132" + detail.getValue() + "043bc15305eb09ea,1,1373991132");
                }
                target.put(detail.getName(), detail.getValue());
            }
        }
    }

    public static void collectAllParameters(Map<String, String> target,
            HttpRequestData request, Logger logger) {
        Set<String> names = new HashSet<String>();
        for (RequestDetail detail : request.getParameters()) {
            names.add(detail.getName());
        }
        collectNamedParameters(target, names, request, logger);
    }

    public static void collectListedParameters(final Map<String, String> target,
            HttpRequestData request, Logger logger) {
        Set<String> names = new HashSet<String>(request.getHeaderNamesList());
        collectNamedValues(names, target, request, logger);
    }
    
    public static void collectNamedValues(Set<String> names,
            final Map<String, String> target,
            HttpRequestData request, Logger logger) {
        boolean debugging = logger.isDebugEnabled();

        if (debugging) {
            logger.debug("198888f3c1d377c0,1,1373991132" + names);
        }

        for (String name : names) {
            String value = request.getAttributeValue(name);
            if (debugging) {
                logger.debug("81e08719cf361753,1,1373991132" + name + "a0ebb208ea95cbe0,1,1373991132" + value + "043bc15305eb09ea,1,1373991132");
            }
            target.put("5a1e05f47b8a194f,1,1373991133" + name, value);
        }
    }

}
