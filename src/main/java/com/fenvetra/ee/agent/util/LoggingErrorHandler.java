/*
 * Implements the SAX ErrorHandler callbacks, logging each problem as systemId:line:column:
 * message; recoverable problems return normally, so the parser continues.
 */
package com.fenvetra.ee.agent.util;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reports the problems a validating XML parse finds to a logger: warnings and errors are logged and the parse goes
 * on, a fatal error stops it.
 */
public class LoggingErrorHandler implements ErrorHandler {

    private final Logger logger;

    public LoggingErrorHandler(Logger logger) {
        this.logger = logger;
    }

    public void warning(SAXParseException e) {
        logger.warn(describe(e));
    }

    public void error(SAXParseException e) {
        logger.error(describe(e));
    }

    public void fatalError(SAXParseException e) throws SAXException {
        logger.error(describe(e));
        // Rethrowing the same exception ends the parse and passes the exception to the caller of
        // the parse.
        throw e;
    }

    private static String describe(SAXParseException e) {
        // A missing system id shows as null, and an unknown position as -1.
        return e.getSystemId() + ':' + e.getLineNumber() + ':' + e.getColumnNumber() + ": " + e.getMessage();
    }
}
