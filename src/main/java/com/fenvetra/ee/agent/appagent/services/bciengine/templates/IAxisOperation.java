/*
 * Narrow view that exposes only an operation's QName, so callers need no other access to the
 * operation object.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import javax.xml.namespace.QName;

/**
 * What the agent reads of a web-service operation object: its qualified name.
 */
public interface IAxisOperation {

    QName getName();
}
