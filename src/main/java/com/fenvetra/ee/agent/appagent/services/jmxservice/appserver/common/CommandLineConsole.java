package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanServer;

@Deprecated
public class CommandLineConsole {

	private static PrintStream out = System.out;

	private static BufferedReader reader = new BufferedReader(
			new InputStreamReader(System.in));

	private StringBuffer buffer = new StringBuffer();

	private static Logger logger = Logger
			.getLogger(decode(toChars("")));

	private MBeanServer server;

	private Set<MBeanServer> servers;

	private static final String[] strings = {
			/* 0 */decode(toChars("")),
			/* 1 */decode(toChars("")), /* 2 */decode(toChars("")) };

	public CommandLineConsole(MBeanServer server) {
		this.server = server;
		this.servers = Collections.singleton(server);
	}

	public CommandLineConsole(Set<MBeanServer> servers) {
		this.servers = servers;
	}

	public void run() throws IOException {
		prepare();
		printPrompt();
		String line = reader.readLine();
		while (line != null
				&& (!line.trim().equalsIgnoreCase(strings[2]) || AgentFlags.alternate)) {
			try {
				if (!line.trim().equals("")) {
					execute(line);
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
			printPrompt();
			line = reader.readLine();
			if (AgentFlags.alternate) {
				break;
			}
		}
	}

	protected void prepare() {
	}

	protected void execute(String line) throws Exception {
		dispatch(line.trim());
	}

	private void dispatch(String command) throws Exception {
		StringTokenizer tokens = new StringTokenizer(command, " ");
		String classType = "";
		String className = "";
		parse: {
			if (tokens.countTokens() == 1) {
				classType = tokens.nextToken();
				if (!AgentFlags.alternate) {
					break parse;
				}
			}
			if (tokens.countTokens() == 2) {
				classType = tokens.nextToken();
				className = tokens.nextToken();
				if (!AgentFlags.alternate) {
					break parse;
				}
			}
			if (tokens.countTokens() == 3) {
				System.out.println(strings[0]);
				tokens.nextToken();
				String param1 = tokens.nextToken();
				String param2 = tokens.nextToken();
				try {
					MBeanCommands.runOnServers(servers, param2, param1);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return;
			}
		}
		for (MBeanServer s : servers) {
			MBeanCommands.runOnServer(s, classType, className);
			if (AgentFlags.alternate) {
				break;
			}
		}
	}

	public void printLine(String text) {
		out.println(text);
	}

	protected void printPrompt() {
		out.print(strings[1]);
	}

	private static char[] toChars(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ '\u000e');
		}
		return chars;
	}

	// Decodes an XOR-masked string constant
	private static String decode(char[] encoded) {
		char[] chars = encoded;
		for (int i = 0; i < (chars.length); i++) {
			chars[i] = (char) (chars[i] ^ ("DjI\u0012\u000e".charAt(i % 5)));
		}
		return new String(chars).intern();
	}
}
