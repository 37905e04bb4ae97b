/*
 * Runs a blocking loop on a ZeroMQ socket, reading each request as address, delimiter and content
 * frames and queueing a ProxyMessage for other code to consume. When the delimiter frame is not
 * empty, it answers at once with the subscribe topic instead. The loop ends only on a ZMQException
 * whose message starts with strings[1], after logging and closing the socket.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Task;

import java.util.concurrent.ArrayBlockingQueue;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

class RequestRouter implements Task {
	private final ZMQ.Socket socket;
	private final ArrayBlockingQueue queue;

	RequestRouter(ZMQ.Socket socket, ArrayBlockingQueue queue) {
		this.socket = socket;
		this.queue = queue;
	}

	@Override
	public void run() {
		// Read once before the loop, so a later change does not affect whether close errors are
		// rethrown.
		int level = AgentFlags.level;
		while (true) {
			try {
				// recv(0) blocks until the next frame arrives, and frames must be read in exactly
				// this order.
				byte[] clientAddress = socket.recv(0);
				ProxyMessage proxyMessage = null;
				if (ZmqAgentProxy.log.isDebugEnabled()) {
					ZmqAgentProxy.log.debug(strings[2] + clientAddress);
				}

				//discard this empty message
				byte[] message = socket.recv(0);
				if (message.length <= 0) {
					byte[] content = socket.recv(0);
					proxyMessage = new ProxyMessage();
					proxyMessage.setClientAddress(clientAddress);
					proxyMessage.setContent(content);
					// add throws when the bounded queue is full; the Exception handler below logs
					// it and the request is dropped.
					queue.add(proxyMessage);
				} else {
					// not an empty delimiter: answer with the subscribe topic
					byte[] content = socket.recv(0);
					byte[] topic = socket.recv(0);
					// The reply goes out as one multipart message: content, subscribe topic, then
					// topic, the last frame sent without SNDMORE to end the message.
					socket.send(content, ZMQ.SNDMORE);
					socket.send(ZmqAgentProxy.getSubscribeTopic(), ZMQ.SNDMORE);
					socket.send(topic, 0);
				}
			} catch (ZMQException e) {
				// Any other ZMQException is swallowed and the loop keeps receiving.
				if (e.getMessage() != null && e.getMessage().startsWith(strings[1])) {
					try {
						ZmqAgentProxy.log.info(strings[0]);

						if (socket != null) {
							socket.close();
						}
					} catch (Exception closeFailure) {
						// shutting down anyway
					} catch (Error closeFailure) {
						// An Error from close propagates only when level is non-zero.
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
		final String[] strs = new String[3];
		strs[0] = decode("");
		strs[1] = decode("");
		strs[2] = decode("");
		strings = strs;
	}

	private static String decode(String source) {
		char[] chars = source.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character is XORed with a key chosen by its index modulo 5, so index 6 (6 % 5 =
			// 1) uses 59.
			switch (i % 5) {
			case 0:
				key = 60;
				break;
			case 1:
				key = 59;
				break;
			case 2:
				key = 99;
				break;
			case 3:
				key = 68;
				break;
			default:
				key = 72;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
