/*
 * Queries every MBean server registered with MBeanServerFactory. For each matching name it returns
 * a bare MBean entry holding the canonical name and no attributes.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * Answers a JMX query for the agent's own domain on WebSphere: the names of the MBeans the query's pattern
 * matches on every MBean server.
 */
public class WebSphereMBeanHandler {

    private final AgentLogger log;

    public WebSphereMBeanHandler(AgentLogger log) {
        this.log = log;
    }

    public MBean[] queryMBeans(MBeanQuery query) {
        List<MBean> beans = new ArrayList<MBean>();
        try {
            String pattern = query.getMbeanPattern();
            // A null or empty pattern becomes *:*, which matches every MBean.
            ObjectName name = new ObjectName(StringUtils.isEmpty(pattern) ? "*:*" : pattern);
            // A null agent id asks for every MBean server the factory knows in this JVM.
            for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
                for (ObjectName found : server.queryNames(name, null)) {
                    MBean bean = new MBean();
                    bean.setObjectName(found.getCanonicalName());
                    bean.setAttributesPresent(false);
                    bean.setAttributes(new MBeanAttribute[0]);
                    beans.add(bean);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a malformed pattern, is only logged, and the entries found
            // before it are still returned.
            log.warn("cannot query " + query, e);
        }
        return beans.toArray(new MBean[beans.size()]);
    }
}
