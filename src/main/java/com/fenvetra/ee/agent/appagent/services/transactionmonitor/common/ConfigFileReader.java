/*
 * A file path is checked and opened here, then the stream goes to the parsing overload, which
 * reads the document and builds the set from its three entries. Every failure, in opening or in
 * parsing, ends in a warning and the same empty set, so callers never see an exception from
 * reading rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomRuleSet;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.rest.controller.request.BaseRequest;
import com.fenvetra.ee.util.XmlUtil;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a custom-activity rule file (the agent's own file, or a framework's rules on the class path) into a
 * {@link ConfigurationSet}. The file is written in the agent's object form, the one its controller requests use
 * (BaseRequest): entries "configuration" (an ActivityProducerConsumerConfiguration each), "namingRule"
 * (CustomActivityNamingRule) and at most one "ruleSet" (CustomRuleSet), each value named after the field it sets.
 * A file that is missing or unreadable gives an empty set.
 */
final class ConfigFileReader {

    private static final Logger LOGGER = Logger.getLogger(ConfigFileReader.class.getName());
    /**
     * The entry names looked up in the parsed document; they must match the names in the rule
     * files.
     */
    static final String CONFIGURATION = "configuration";
    static final String NAMING_RULE = "namingRule";
    static final String RULE_SET = "ruleSet";

    private ConfigFileReader() {
    }

    static ConfigurationSet read(String path) {
        File file = new File(path);
        // False for a path that does not exist and for a directory; both give the empty set
        // without a warning.
        if (!file.isFile()) {
            return empty();
        }
        // try-with-resources closes the file stream even when parsing fails.
        try (InputStream in = new FileInputStream(file)) {
            return read(in, path);
        } catch (IOException e) {
            LOGGER.warn("cannot read custom activity rules from " + path, e);
            return empty();
        }
    }

    /** @param source the file or framework the rules come from, for the log */
    static ConfigurationSet read(InputStream in, String source) {
        // Does not close the stream, which stays the caller's to close; any exception, including
        // malformed XML or a wrong value type, becomes a warning naming the source.
        try {
            RuleDocument document = new RuleDocument();
            document.read(in);
            // Arrays are read for configurations and naming rules, a single object for the rule
            // set.
            return new ConfigurationSet(document.getArray(CONFIGURATION, ActivityProducerConsumerConfiguration.class),
                    document.getArray(NAMING_RULE, CustomActivityNamingRule.class),
                    document.getObject(RULE_SET, CustomRuleSet.class));
        } catch (Exception e) {
            LOGGER.warn("invalid custom activity rules in " + source, e);
            return empty();
        }
    }

    private static ConfigurationSet empty() {
        // All three parts null; this is the set returned for every failure.
        return new ConfigurationSet(null, null, null);
    }

    /**
     * Overriding getObject and getArray here, in this package, makes those protected methods of
     * BaseRequest callable from ConfigFileReader, which is not a subclass.
     */
    private static final class RuleDocument extends BaseRequest {

        RuleDocument() {
            super(null);
        }

        void read(InputStream in) throws Exception {
            // The XML is parsed first, then populate fills the document that the getters read
            // from.
            populate(XmlUtil.parse(in));
        }

        @Override
        protected <T> T getObject(String name, Class<T> type) {
            return super.getObject(name, type);
        }

        @Override
        protected <T> T[] getArray(String name, Class<T> type) {
            return super.getArray(name, type);
        }
    }
}
