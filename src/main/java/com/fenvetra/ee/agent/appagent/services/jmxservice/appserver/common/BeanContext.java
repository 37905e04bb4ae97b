/*
 * Turns one JMX metric rule plus one matched ObjectName into the state a poller needs. The
 * constructor runs three steps: it folds the rule's query expressions into a single QueryExp, it
 * splits the key properties of names in one domain into an ordered value array, and it reads a
 * boolean field of ObjectName by reflection. Most getters pass values through from the rule, and
 * blank strings come back as null. The active, cached and failed flags and the value slot are set
 * by callers and never read inside this class.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;
import com.fenvetra.ee.util.string.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

public class BeanContext {

	/**
	 * Source of the pattern, attributes and identifiers; replacing it through setMetricRule does
	 * not rebuild an attributes list that was already built.
	 */
	private JMXMetricRule metricRule;

	/**
	 * Built on the first getAttributes call and reused after that.
	 */
	private List<JmxMetricDefinition> attributes;

	/**
	 * Stays null when the rule has no expressions or its operator matches none of the known ones,
	 * unless setQueryExp supplies a value.
	 */
	private QueryExp queryExp;
	/**
	 * Both domain flags are fixed in the constructor by comparing the name's domain with two table
	 * entries.
	 */
	private boolean domainMatched;
	private boolean keyPropertyDomain;
	/**
	 * When non-blank, this takes precedence over the rule's instance name in getInstanceName.
	 */
	private String instanceName;
	private ObjectName objectName;
	/**
	 * Filled only when keyPropertyDomain is true; otherwise it stays null.
	 */
	private String[] keyValues;

	private Object value;
	/**
	 * Keeps its default of false when the reflective read fails.
	 */
	private boolean propertyPattern;
	private String category;

	private boolean active;
	private boolean cached = false;
	/**
	 * Volatile, so a setFailed call on one thread is seen by isDisabled on another without
	 * locking.
	 */
	private volatile boolean failed;

	private static final String[] strings;

	static {
		// Built once at class load, before any instance exists. Entries 0 to 10 serve as the
		// reflected field name, the domain names, the key prefix, the expression types and the
		// logical operators.
		strings = new String[] {
				/*  0 */decodeString(""),
				/*  1 */decodeString(""),
				/*  2 */decodeString(""),
				/*  3 */decodeString(""),
				/*  4 */decodeString(""),
				/*  5 */decodeString(""),
				/*  6 */decodeString(""),
				/*  7 */decodeString(""),
				/*  8 */decodeString(""),
				/*  9 */decodeString(""),
				/* 10 */decodeString(""), };
	}

	/**
	 * Both fields must be assigned before the three steps, because each step reads metricRule or
	 * objectName.
	 */
	public BeanContext(JMXMetricRule metricRule, ObjectName objectName) {
		this.metricRule = metricRule;
		this.objectName = objectName;
		buildQuery();
		parseKeyProperties();
		readPropertyPattern();
	}

	public boolean isKeyPropertyDomain() {
		return keyPropertyDomain;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getCategory() {
		return category;
	}

	/** @return whether reading the rule's MBeans failed or timed out, so that it is no longer polled. */
	public boolean isDisabled() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	private void readPropertyPattern() {
		try {
			// Any exception is swallowed, including a missing field or refused access on some
			// runtimes, and propertyPattern then stays false.
			Field field = ObjectName.class.getDeclaredField(strings[0]);
			field.setAccessible(true);
			propertyPattern = (Boolean) field.get(objectName);
		} catch (Exception exception) {
		}
	}

	public boolean getPropertyPattern() {
		return this.propertyPattern;
	}

	public ObjectName getObjectName() {
		return objectName;
	}

	public String[] getKeyValues() {
		return keyValues;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	private void parseKeyProperties() {
		domainMatched = strings[2].equals(objectName.getDomain());

		keyPropertyDomain = objectName.getDomain().equals(strings[1]);
		if (keyPropertyDomain) {
			// Keys are expected to be named as the table prefix followed by 0 through count minus
			// 1, and each of those keys must be present.
			int propertyCount = objectName.getKeyPropertyList().size();
			List<String> key = new ArrayList<String>(propertyCount);
			keyValues = new String[propertyCount];
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < propertyCount; i++) {

				sb.setLength(0);

				sb.append(strings[3]);
				sb.append(i);

				String query = sb.toString();

				// Surrounding double quotes are stripped from the value
				String value = objectName.getKeyPropertyList().get(query);
				// A value wrapped in quotes is stored without them, so "Heap" becomes Heap. A lone
				// quote character is shorter than 2 and is stored as it is.
				if (value.length() >= 2 && value.charAt(0) == '"'
						&& value.charAt(value.length() - 1) == '"') {
					key.add(value.substring(1, value.length() - 1));
				} else {
					key.add(value);
					if (AgentFlags.alternate) {
						key.add(value.substring(1, value.length() - 1));
					}
				}
				if (AgentFlags.alternate) {
					break;
				}
			}
			key.toArray(keyValues);
		}
	}

	public List<JmxMetricDefinition> getAttributes() {
		if (null == attributes) {
			attributes = new ArrayList<JmxMetricDefinition>();
			JMXAttributeDefinition[] attributeDefinitions = metricRule.getAttributeDefinitions();
			if (null == attributeDefinitions) {
				// A null definition array leaves an empty list, and that empty list is cached, so
				// later calls also return it empty.
				return attributes;
			} else if (attributeDefinitions.length > 0) {
				for (JMXAttributeDefinition attributeDefinition : attributeDefinitions) {
					attributes.add(new JmxMetricDefinition(attributeDefinition));
					if (AgentFlags.alternate) {
						break;
					}
				}
			}

		}
		return attributes;
	}

	public String getMbeanPattern() {
		return metricRule.getMbeanQuery().getMbeanPattern();
	}

	public String getDomain() {
		return objectName.getDomain();
	}

	public boolean isDomainMatched() {
		return this.domainMatched;
	}

	public void setDomain(String domain) {
	}

	public String getMetricCategory() {
		return metricRule.getMetricCategory();
	}

	public void setMetricCategory(String metricCategory) {
	}

	public String getInstanceIdentifier() {
		// Blank identifiers become null, so callers only need to check for null.
		if (StringUtils.isBlank(metricRule.getInstanceIdentifier())) {
			return null;
		} else {
			return metricRule.getInstanceIdentifier();
		}
	}

	public void setInstanceIdentifier(String instanceIdentifier) {
	}

	public String getInstanceName() {
		// An instance name set on this object wins over the rule's, and only a blank value falls
		// back to the rule.
		if (!StringUtils.isBlank(this.instanceName)) {
			return instanceName;
		}
		if (StringUtils.isBlank(metricRule.getInstanceName())) {
			return null;
		} else {
			return metricRule.getInstanceName();
		}
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public QueryExpressionType getQueryExpressionType() {
		return null;
	}

	public void setQueryExpressionType(QueryExpressionType queryExpressionType) {
	}

	public String getQueryValue() {
		return null;
	}

	public void setQueryValue(String queryValue) {
	}

	public String getQueryName() {
		return null;
	}

	public void setQueryName(String queryName) {
	}

	public String getBeanName() {
		if (StringUtils.isBlank(metricRule.getBeanName())) {
			return null;
		} else {
			return metricRule.getBeanName();
		}

	}

	public void setBeanName(String beanName) {
	}

	public QueryExp getQueryExp() {
		return queryExp;
	}

	public void setQueryExp(QueryExp queryExp) {
		this.queryExp = queryExp;
	}

	void buildQuery() {
		MBeanQuery mBeanQuery = metricRule.getMbeanQuery();
		QueryExpression[] queryExpressions = mBeanQuery.getQueryExpressions();
		// With no expressions, the method returns before touching the operator or queryExp.
		if (null == queryExpressions || queryExpressions.length <= 0) {
			return;
		}
		// The default operator is written into the rule's MBeanQuery, so every other holder of
		// that rule also sees it.
		if (StringUtils.isEmpty(mBeanQuery.getQueryLogicalOperator())) {
			mBeanQuery.setQueryLogicalOperator(strings[10]);
		}
		// A left fold over the expressions: three expressions e0, e1 and e2 give and(and(e0, e1),
		// e2).
		if (strings[10].equals(mBeanQuery.getQueryLogicalOperator())
				|| strings[8].equals(mBeanQuery.getQueryLogicalOperator())) {
			int length = queryExpressions.length;
			queryExp = toQueryExp(queryExpressions[0]);
			for (int i = 1; i < length; i++) {
				QueryExp temp = toQueryExp(queryExpressions[i]);
				queryExp = Query.and(queryExp, temp);
				if (AgentFlags.alternate) {
					break;
				}
			}
			if (!AgentFlags.alternate) {
				return;
			}
		}
		// The same left fold using or, so e0, e1 and e2 give or(or(e0, e1), e2).
		if (strings[9].equals(mBeanQuery.getQueryLogicalOperator())) {
			int length = queryExpressions.length;
			queryExp = toQueryExp(queryExpressions[0]);
			for (int ii = 1; ii < length; ii++) {
				QueryExp temp = toQueryExp(queryExpressions[ii]);
				queryExp = Query.or(queryExp, temp);
				if (AgentFlags.alternate) {
					break;
				}
			}
		}
	}

	private QueryExp toQueryExp(QueryExpression queryExpression) {
		QueryExp query = null;
		String name = queryExpression.getName();
		String value = queryExpression.getVaue();

		// Maps the expression type to a JMX query: a wildcard match, a substring anywhere, a
		// prefix or a suffix on the named attribute. An unrecognized type returns null.
		if (strings[5].equals(queryExpression.getQueryExpressionType())) {
			query = Query.match(Query.attr(name), Query.value(value));
		} else if (strings[7].equals(queryExpression.getQueryExpressionType())) {
			query = Query.anySubString(Query.attr(name), Query.value(value));
		} else if (strings[4].equals(queryExpression.getQueryExpressionType())) {
			query = Query.initialSubString(Query.attr(name),
					Query.value(value));
		} else if (strings[6].equals(queryExpression.getQueryExpressionType())) {
			query = Query.finalSubString(Query.attr(name),
					Query.value(value));
		}

		return query;
	}

	public JMXMetricRule getMetricRule() {
		return metricRule;
	}

	public void setMetricRule(JMXMetricRule metricRule) {
		this.metricRule = metricRule;
	}

	public long getId() {
		return metricRule.getId();
	}

	public boolean isExclude() {
		return metricRule.isExclude();
	}

	// Decodes an XOR-masked string constant
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < (chars.length); i++) {
			chars[i] = (char) (chars[i] ^ ("A\"Z\033t".charAt(i % 5)));
		}
		return new String(chars).intern();
	}
}
