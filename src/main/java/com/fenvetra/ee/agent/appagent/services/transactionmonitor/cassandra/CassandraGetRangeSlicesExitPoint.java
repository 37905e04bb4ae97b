/*
 * Reports one intercepted Cassandra call: addProperties records arguments 0 to 3 as name-value
 * pairs through inherited helpers, and the accessors return an id, name and description fixed when
 * the class loads. Its addProperties also reads the shared AgentFlags counter and may advance it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import org.apache.log4j.Logger;

import java.util.List;

public class CassandraGetRangeSlicesExitPoint extends AbstractCassandraExitPoint {
	
	private static final String name = decode(prepare(""));
	private static final String description = decode(prepare(""));
	private static final Logger logger = Logger.getLogger(decode(prepare("")));
	private static final int interceptorId = FastInterceptorClassRegistry.Id.CassandraGetRangeSlicesExitPointInterceptor.ordinal();

	@Override
	protected void addProperties(Object bs, Object[] parameters,
			List<NameValuePair> props) {

		// The counter is read before the helpers run and is written back as that value plus one
		// only when AgentFlags.flag is true, so while the flag is false the shared counter is left
		// unchanged.
		int counter = AgentFlags.counter;
		addStringProperty(parameters[0], props);
		addBatchProperties(parameters[1], props);
		addRowProperties(parameters[2], props);
		addTargetProperty(parameters[3], props);
		if (AgentFlags.flag) {
			counter++;
			AgentFlags.counter = counter;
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
		// An empty or multi-character array is returned as it was; only a lone character gets this
		// extra XOR before decode.
		if (chars.length == 1) {
			chars[0] = (char)(chars[0] ^ 38);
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
				case 0: key = (char)18; break;
				case 1: key = (char)112; break;
				case 2: key = (char)37; break;
				case 3: key = (char)70; break;
				default: key = (char)38; break;
			}
			buffer[index] = (char)(buffer[index] ^ key);
		}
		return new String(buffer).intern();
	}
}
