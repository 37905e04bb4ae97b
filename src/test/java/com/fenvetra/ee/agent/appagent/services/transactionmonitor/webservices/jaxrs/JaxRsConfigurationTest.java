/*
 * Checks that a JAX-RS naming pattern set through the service property is parsed into literal and
 * keyword segments, and that malformed patterns are refused. parsePatterns returns null for them,
 * and a refused property update leaves the last parsed list in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The JAX-RS naming pattern set through the service property is parsed into the segments the formatter joins. */
class JaxRsConfigurationTest {

    @Test
    void patternPropertyIsParsedIntoSegments() {
        JaxRsConfiguration configuration = new JaxRsConfiguration();
        // The backslash escapes the first brace, so it joins the literal "/orders{"; the brace
        // group with nothing before its colon comes back as the KEYWORD_PATH segment with format
        // getId.toString.
        configuration.servicePropertyChanged("", JaxRsConfiguration.PATTERNS_PROPERTY, "/orders\\{{:getId.toString}");
        List<JaxRsSegment> segments = JaxRsConfiguration.getPatterns();
        assertEquals(2, segments.size());
        assertTrue(segments.get(0) instanceof JaxRsLiteralSegment);
        assertEquals("/orders{", segments.get(0).getName());
        assertEquals(JaxRsConfiguration.KEYWORD_PATH, segments.get(1).getName());
        assertEquals("getId.toString", segments.get(1).getFormat());

        StringBuilder out = new StringBuilder();
        // A literal segment accepts a null first argument here and appends only its own text.
        segments.get(0).appendTo(null, out);
        assertEquals("/orders{", out.toString());
    }

    @Test
    void malformedPatternsAreRefused() {
        // Refused in turn: a closing brace with no opener, nested braces, an unclosed brace, and
        // an unknown keyword.
        assertNull(JaxRsConfiguration.parsePatterns("a}b"));
        assertNull(JaxRsConfiguration.parsePatterns("a{b{c}}"));
        assertNull(JaxRsConfiguration.parsePatterns("a{:getX"));
        assertNull(JaxRsConfiguration.parsePatterns("{unknown}"));

        JaxRsConfiguration configuration = new JaxRsConfiguration();
        configuration.servicePropertyChanged("", JaxRsConfiguration.PATTERNS_PROPERTY, "{}");
        List<JaxRsSegment> parsed = JaxRsConfiguration.getPatterns();
        // Whatever "{}" left as the current patterns must still be the same list object after the
        // malformed "x}", so a refused value never replaces it.
        configuration.servicePropertyChanged("", JaxRsConfiguration.PATTERNS_PROPERTY, "x}");
        assertSame(parsed, JaxRsConfiguration.getPatterns());
    }
}
