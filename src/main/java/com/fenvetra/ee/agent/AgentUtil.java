/*
 * Fills the end-user-monitoring script template through TemplateFiller, with one named value per
 * parameter; trimming the output is a separate step in finalizeScript.
 */
package com.fenvetra.ee.agent;

import com.fenvetra.ee.util.TemplateException;
import com.fenvetra.ee.util.TemplateFiller;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the end-user-monitoring script the agent injects into pages: the configured template with its fields
 * filled (each field named after the value it takes).
 */
public final class AgentUtil {

    private static final AgentUtil INSTANCE = new AgentUtil();

    private AgentUtil() {
    }

    public static AgentUtil getInstance() {
        return INSTANCE;
    }

    public String renderTemplate(String template, String cloudApplicationKey, String beaconUrl, String jsUrl,
                                 String externalJsUrl, String templateBase) throws TemplateException {
        // A new map is built on each call, so concurrent renders share no state; each key has to
        // match a field name used in the template.
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("cloudApplicationKey", cloudApplicationKey);
        fields.put("beaconUrl", beaconUrl);
        fields.put("jsUrl", jsUrl);
        fields.put("externalJsUrl", externalJsUrl);
        fields.put("templateBase", templateBase);
        // A template error raised by the filler reaches the caller as TemplateException.
        return TemplateFiller.substitute(template, fields);
    }

    /** The script as injected: without the surrounding blank space the template leaves. */
    public String finalizeScript(String script) {
        return script.trim();
    }
}
