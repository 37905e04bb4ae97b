/*
 * Both methods act on the static DiagnosticsXmlStore, so every reporter instance shares one store:
 * getReport saves it, and processReport then moves on to new sections.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

/**
 * Writes the diagnostics the agent gathered (the diagnostics XML store) to its file, and starts a new section.
 */
public class DiagnosticsReporter {

    /** Saves the diagnostics; @return the file they are in, null when the store could not be set up. */
    public String getReport() {
        if (!DiagnosticsXmlStore.initFlag.get()) {
            return null;
        }
        // The system properties are added again at every save, right before the document is
        // written.
        DiagnosticsXmlStore.addSystemPropertyNode();
        DiagnosticsXmlStore.saveDocument();
        return DiagnosticsXmlStore.getFilePath();
    }

    /** Ends the current report: the next entries go to new sections. */
    public void processReport() {
        DiagnosticsXmlStore.resetCursors();
    }
}
