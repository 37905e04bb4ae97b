/*
 * Trims the text and parses a decimal Integer; "1.5" or empty text throws NumberFormatException.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

class NumberHandler implements Handler {

    public Object convert(String data) {
        return Integer.valueOf(data.trim());
    }
}
