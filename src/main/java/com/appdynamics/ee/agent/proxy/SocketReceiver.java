/*
 * Blocks on a ZeroMQ socket and queues every received frame unchanged as a byte array, with no
 * parsing. It stops only on a ZMQException whose message starts with strings[1], logging, closing
 * the socket and leaving the loop. Other failures are logged or ignored, and receiving continues.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Task;

import java.util.concurrent.ArrayBlockingQueue;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

class SocketReceiver implements Task {
	private final ZMQ.Socket socket;
	private final ArrayBlockingQueue queue;

	SocketReceiver(ZMQ.Socket socket, ArrayBlockingQueue queue) {
		this.socket = socket;
		this.queue = queue;
	}

	@Override
	public void run() {
		int level = AgentFlags.level;
		while (true) {
			try {
				byte[] message = socket.recv(0);
				// add throws if the bounded queue is full; the handler below logs it and the frame
				// is lost.
				queue.add(message);
			} catch (ZMQException e) {
				if (e.getMessage() != null && e.getMessage().startsWith(strings[1])) {
					try {
						ZmqAgentProxy.log.info(strings[0]);

						if (socket != null) {
							socket.close();
						}
					} catch (Exception closeFailure) {
						// shutting down anyway
					} catch (Error closeFailure) {
						// level was read once before the loop; a non-zero value lets an Error from
						// close escape the thread.
						if (level != 0) {
							throw closeFailure;
						}
					}
					break;
				}
			} catch (Exception ex) {
				//log error and ignore this message
				ZmqAgentProxy.log.error(ex);
			}
		}
	}

	private static final String[] strings;

	static {
		final String[] strs = new String[2];
		strs[0] = decode("");
		strs[1] = decode("");
		strings = strs;
	}

	private static String decode(String source) {
		char[] chars = source.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with the index modulo 5, so index 6 uses 29.
			switch (i % 5) {
			case 0:
				key = 3;
				break;
			case 1:
				key = 29;
				break;
			case 2:
				key = 65;
				break;
			case 3:
				key = 83;
				break;
			default:
				key = 42;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
