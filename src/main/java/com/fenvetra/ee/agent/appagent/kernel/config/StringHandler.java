/*
 * Converts a property's text by returning it unchanged, with no parsing.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

class StringHandler implements Handler {

    public Object convert(String data) {
        return data;
    }
}
