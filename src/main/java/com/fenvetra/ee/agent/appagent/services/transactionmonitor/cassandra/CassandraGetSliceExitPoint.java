/*
 * Reports one intercepted Cassandra call: addProperties records a buffer, a string, batch details
 * and the target from arguments 0 to 3, and the accessors return an id, name and description
 * decoded once during class initialization. Unlike the property helpers, the last step of
 * addProperties writes shared state in AgentFlags.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import org.apache.log4j.Logger;

import java.util.List;

public class CassandraGetSliceExitPoint extends AbstractCassandraExitPoint {
	
	private static final String name = decode(prepare(""));
	private static final String description = decode(prepare(""));
	private static final Logger logger = Logger.getLogger(decode(prepare("")));
	private static final int interceptorId = FastInterceptorClassRegistry.Id.CassandraGetSliceExitPointInterceptor.ordinal();

	@Override
	protected void addProperties(Object bs, Object[] parameters,
			List<NameValuePair> props) {

		// The counter is sampled before the helpers run, so the toggle depends on that earlier
		// value; any nonzero count, positive or negative, flips AgentFlags.flag on every call.
		int counter = AgentFlags.counter;
		addBufferProperty(parameters[0], props);
		addStringProperty(parameters[1], props);
		addBatchProperties(parameters[2], props);
		addTargetProperty(parameters[3], props);
		if (counter != 0) {
			AgentFlags.flag = !AgentFlags.flag;
		}
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	// Single-character constants carry an extra XOR on their only character.
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char)(chars[0] ^ 59);
		}
		return chars;
	}

	// Reverses the position-dependent XOR applied to string constants.
	private static String decode(char[] chars) {
		char key = (char)0;
		char[] buffer = chars;
		int length = buffer.length;
		for (int index = 0; length > index; index = index + (1 << 4)/(1 << 4)) {
			switch (index % 5) {
				case 0: key = (char)107; break;
				case 1: key = (char)32; break;
				case 2: key = (char)40; break;
				case 3: key = (char)6; break;
				default: key = (char)59; break;
			}
			buffer[index] = (char)(buffer[index] ^ key);
		}
		// Interning makes equal decoded strings share one instance, so they can be compared by
		// reference.
		return new String(buffer).intern();
	}
}
