/*
 * apply walks the root logger's appenders and replaces each layout with a ScrubbingLayout, which
 * formats with the old layout and then passes the text through the scrubber. Nothing happens when
 * the scrubber is inactive, and only appenders attached when apply runs are covered.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.scrub.Scrubber;
import com.fenvetra.ee.util.logging.AgentLogger;
import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import java.util.Enumeration;

/**
 * Puts a scrubber in front of the layouts of the root logger's appenders, so that what they write is scrubbed.
 */
public final class LogScrubbingSetup {

    private LogScrubbingSetup() {
    }

    public static void apply(AgentLogger log, Scrubber scrubber) {
        if (!scrubber.isActive()) {
            return;
        }
        Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();
            Layout layout = appender.getLayout();
            // The instanceof check keeps a second apply from wrapping an appender again and
            // scrubbing twice; an appender without a layout is left alone.
            if (layout != null && !(layout instanceof ScrubbingLayout)) {
                appender.setLayout(new ScrubbingLayout(layout, scrubber));
                log.info("log scrubbing on appender " + appender.getName());
            }
        }
    }

    static final class ScrubbingLayout extends Layout {
        private final Layout layout;
        private final Scrubber scrubber;

        ScrubbingLayout(Layout layout, Scrubber scrubber) {
            this.layout = layout;
            this.scrubber = scrubber;
        }

        @Override
        public String format(LoggingEvent event) {
            return scrubber.scrub(layout.format(event));
        }

        @Override
        public boolean ignoresThrowable() {
            // These methods delegate, so the appender treats the wrapper just like the layout it
            // replaced.
            return layout.ignoresThrowable();
        }

        @Override
        public void activateOptions() {
            layout.activateOptions();
        }
    }
}
