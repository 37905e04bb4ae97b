/*
 * Runs as a task that logs a fixed message and then drives its own DiagnosticsReporter. When agent
 * diagnostics are enabled, it logs the report name from getReport and stops there unless
 * AgentFlags.controlFlag is set. processReport runs when diagnostics are disabled or that flag is
 * set.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.Agent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Task;
import org.apache.log4j.Logger;

public class ErrorReportTask implements Task {

	private static final Logger LOG = Logger.getLogger(decode(prepare("")));
        
        private static final String message= decode(prepare(""));
	private AgentDiagnosticsService owner;
	private DiagnosticsReporter reporter;

	public ErrorReportTask(AgentDiagnosticsService owner) {
		this.owner = owner;
		// One reporter per task instance, reused on every run.
		reporter = new DiagnosticsReporter();

	}

	public void run() {
            
            LOG.error(message);

            if (Agent.diagnosticsEnabled) {
			
			String diagnosticFileName = reporter.getReport();
                        LOG.error(diagnosticFileName);
			// With the flag set, control falls through to processReport after the report name has
			// been logged.
			if (!AgentFlags.controlFlag) {
				return;
			}
		}


		reporter.processReport();

	}

	/**
	 * Turns an encoded string into characters; a single character is masked with a fixed key.
	 */
	private static char[] prepare(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0xb;
		}
		return chars;
	}

	/**
	 * Decodes characters with a repeating five-value XOR key.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character is XORed with a key chosen by its index modulo 5; index 6 gives 1 and
			// key 36.
			switch (i % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 36;
				break;
			case 2:
				key = 52;
				break;
			case 3:
				key = 10;
				break;
			default:
				key = 11;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
