/*
 * Describes a rule that turns MBeans matched by an MBeanQuery into metrics of a category, through
 * its JMXAttributeDefinition array, with an id, a lastUpdated value, naming fields, and exclude
 * and enabled switches. All fields are read-only.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

public class JMXMetricRule {

    private JMXAttributeDefinition[] attributeDefinitions;
    private String beanName;
    private long id;
    private String instanceIdentifier;
    private String instanceName;
    private long lastUpdated;
    private MBeanQuery mbeanQuery;
    private String metricCategory;
    private boolean exclude;

    public JMXAttributeDefinition[] getAttributeDefinitions() {
        return attributeDefinitions;
    }

    public String getBeanName() {
        return beanName;
    }

    public long getId() {
        return id;
    }

    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public MBeanQuery getMbeanQuery() {
        return mbeanQuery;
    }

    public String getMetricCategory() {
        return metricCategory;
    }

    public boolean isExclude() {
        return exclude;
    }

    /**
     * Both exclude and enabled default to false, so a rule filled without them is neither excluded
     * nor enabled; readers test each one separately.
     */
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
