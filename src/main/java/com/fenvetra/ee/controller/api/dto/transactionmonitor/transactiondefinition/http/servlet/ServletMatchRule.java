/*
 * Describes one servlet entry point rule. It holds StringMatch tests on class, host, port, servlet
 * name and URI, and arrays of cookie, header and parameter tests. It also holds a method split
 * config, XML binding and XPath settings, and free-form name/value rule properties. Of these, only
 * id and ruleProperties can be set.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;

public class ServletMatchRule implements IMatchPointRule {

    private StringMatch className;
    private CookieMatchData[] cookies;
    /**
     * Headers reuse HTTPParameterMatchData, the same type as the parameters array.
     */
    private HTTPParameterMatchData[] headers;
    private StringMatch host;
    /**
     * Typed as Object, so its form is not fixed by this class, and callers must check its runtime
     * type.
     */
    private Object httpMethod;
    private MethodTransactionSplitConfig methodSplitConfig;
    private HTTPParameterMatchData[] parameters;
    /**
     * The port is tested as a string through StringMatch, so a port number must be turned into
     * text first. EQUALS "8080" does not match "08080".
     */
    private StringMatch port;
    private NameValuePair[] ruleProperties;
    private StringMatch servletName;
    private StringMatch uri;
    private XmlJavaBindingConfig xmlJavaBindingConfig;
    private XPathExpressionConfig[] xpathExpressionConfig;
    /**
     * Both flags default to false and have getters but no setters.
     */
    private boolean enabled;
    private boolean excluded;
    private long id;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setId(long id) {
        this.id = id;
    }

    public StringMatch getClassName() {
        return className;
    }

    public CookieMatchData[] getCookies() {
        return cookies;
    }

    public HTTPParameterMatchData[] getHeaders() {
        return headers;
    }

    public StringMatch getHost() {
        return host;
    }

    public Object getHttpMethod() {
        return httpMethod;
    }

    public MethodTransactionSplitConfig getMethodSplitConfig() {
        return methodSplitConfig;
    }

    public HTTPParameterMatchData[] getParameters() {
        return parameters;
    }

    public StringMatch getPort() {
        return port;
    }

    public NameValuePair[] getRuleProperties() {
        return ruleProperties;
    }

    public StringMatch getServletName() {
        return servletName;
    }

    public StringMatch getUri() {
        return uri;
    }

    public XmlJavaBindingConfig getXmlJavaBindingConfig() {
        return xmlJavaBindingConfig;
    }

    public XPathExpressionConfig[] getXpathExpressionConfig() {
        return xpathExpressionConfig;
    }

    public void setRuleProperties(NameValuePair[] ruleProperties) {
        this.ruleProperties = ruleProperties;
    }
}
