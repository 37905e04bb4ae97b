/*
 * A single callback that returns the edited form of one line of configuration text.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Edits the agent configuration XML file, line by line, as it is copied for a new agent.
 */
public interface XmlEditor {

    String editLine(String line);
}
