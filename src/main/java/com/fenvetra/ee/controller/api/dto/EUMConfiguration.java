/*
 * Read-only settings for end-user monitoring. They include an enabled and an automatic flag,
 * beacon, script and fetch URLs, an application key and an account name, and a script template.
 * There are also servlet include and exclude rules, injection rules and parser rules. The
 * frameworks for attribute injection come as one string, not an array, so any splitting is left to
 * the caller.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

public class EUMConfiguration {

    private String eumBeaconUrl;
    private String eumCloudApplicationKey;
    private String eumJSUrl;
    /**
     * Include and exclude rules are both ServletMatchRule arrays. This class applies neither, so
     * which one wins is decided by the code that reads them.
     */
    private ServletMatchRule[] excludeRules;
    private String externalJSFetchURL;
    private String frameworksToEnableAttributeInjection;
    private String globalAccountName;
    private ServletMatchRule[] includeRules;
    private String injectedJSTemplate;
    private EUMInjectionRule[] injectionRules;
    private EUMParserRule[] parsingRules;
    private boolean automatic;
    private boolean enabled;

    public String getEumBeaconUrl() {
        return eumBeaconUrl;
    }

    public String getEumCloudApplicationKey() {
        return eumCloudApplicationKey;
    }

    public String getEumJSUrl() {
        return eumJSUrl;
    }

    public ServletMatchRule[] getExcludeRules() {
        return excludeRules;
    }

    public String getExternalJSFetchURL() {
        return externalJSFetchURL;
    }

    public String getFrameworksToEnableAttributeInjection() {
        return frameworksToEnableAttributeInjection;
    }

    public String getGlobalAccountName() {
        return globalAccountName;
    }

    public ServletMatchRule[] getIncludeRules() {
        return includeRules;
    }

    public String getInjectedJSTemplate() {
        return injectedJSTemplate;
    }

    public EUMInjectionRule[] getInjectionRules() {
        return injectionRules;
    }

    public EUMParserRule[] getParsingRules() {
        return parsingRules;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
