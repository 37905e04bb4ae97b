/*
 * Trims the text and yields true only for "true" in any case, else false.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

class BooleanHandler implements Handler {

    public Object convert(String data) {
        return Boolean.valueOf(data.trim());
    }
}
