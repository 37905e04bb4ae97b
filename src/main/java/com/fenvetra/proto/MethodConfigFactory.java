/*
 * Builds a MethodInvocationDataGathererConfig by copying three attributes of the element onto it.
 * When an objectDataTransformer child is present, it also attaches a transformer built from that
 * child's type and its comma-separated getters. A null element gives null, so a caller can pass an
 * optional child element straight through without checking it first.
 */
package com.fenvetra.proto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * Reads a method data gatherer (which argument, or the return value, and how to turn it into a value) from a
 * configuration element whose attributes are the gatherer's fields: {@code gathererType}, {@code position},
 * {@code name}, with an optional {@code <objectDataTransformer type=".." getters="a,b"/>}.
 */
public final class MethodConfigFactory {

    private MethodConfigFactory() {
    }

    /** The gatherer the element describes, or null without an element. */
    public static MethodInvocationDataGathererConfig create(Element element) {
        if (element == null) {
            return null;
        }
        MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        config.setGathererType(XmlUtil.getAttribute(element, "gathererType"));
        config.setPosition(StringUtils.parseInt(XmlUtil.getAttribute(element, "position"), -1));
        config.setName(XmlUtil.getAttribute(element, "name"));
        Element transformer = XmlUtil.getChildElement(element, "objectDataTransformer");
        if (transformer != null) {
            String getters = XmlUtil.getAttribute(transformer, "getters");
            // An absent or empty getters attribute gives a null getter list, not an array holding
            // one empty string. getters="a,b" gives {"a", "b"}, split with no trimming, so "a, b"
            // keeps the leading space in " b".
            config.setObjectDataTransformer(new ObjectDataTransformer(XmlUtil.getAttribute(transformer, "type"),
                    getters == null || getters.length() == 0 ? null : getters.split(",")));
        }
        return config;
    }
}
