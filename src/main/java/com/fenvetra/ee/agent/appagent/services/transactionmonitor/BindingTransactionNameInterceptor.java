/*
 * Names a servlet transaction from a payload object whose class equals or extends a configured
 * binding class, returning null when no new name results. resolveName starts from the annotation
 * name and runs each configured getter chain on the payload by reflection. It appends each
 * non-null result and returns the longer name only if something was added. The shared
 * AgentFlags.stopFlag is read once per call: it cuts token and chain loops short, and toggleFlag
 * may flip it on exit. All log texts, name and description are decoded once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class BindingTransactionNameInterceptor
  extends AbstractTransactionInterceptor
{

	private static final int interceptorId;
	private static final Logger log;
	private static final String name;
	private static final String description;
	private static final String[] messages;
 
	static
	{ 
		String[] strings = new String[10];
		name = decrypt(toChars(""));
		description = decrypt(toChars(""));
		strings[0] = decrypt(toChars(""));
		strings[1] = decrypt(toChars(""));
		strings[2] = decrypt(toChars(""));
		strings[3] = decrypt(toChars(""));
		strings[4] = decrypt(toChars(""));
		strings[5] = decrypt(toChars(""));
		strings[6] = decrypt(toChars(""));
		strings[7] = decrypt(toChars(""));
		strings[8] = decrypt(toChars(""));
		strings[9] = decrypt(toChars(""));
		messages = strings;
		// The id is the ordinal of the BindingUnmarshalInterceptor registry entry, so it follows
		// that enum's order.
		interceptorId = FastInterceptorClassRegistry.Id.BindingUnmarshalInterceptor
				.ordinal();
		log = Logger.getLogger(decrypt(toChars("")));
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	protected boolean isTrackingEnd() {
		return true;
	}

	@Override
	protected boolean isTrackingBegin() {
		return false;
	}

	@Override
	protected boolean isCapturingParams() {
		return false;
	}

	@Override
	protected String resolveName(Object target, String className,
			String methodName, Object[] methodParameters, Object payload,
			int payloadIndex, TransactionEntryPointType entryType,
			IMatchPointRule rule,
			String nameFromAnnotation, boolean forceMethodName,
			TransactionContext2 context) {

		// The flag is read once into a local, so changes by other threads during the call don't
		// affect its loops or the flip at the end.
		boolean stop = AgentFlags.stopFlag;
		try {
			// we want to see if we can find an object in the match rule of the
			// resolved entry point type
			Object bindingObject = payload;

			if (log.isDebugEnabled()) {
				log.debug(messages[2] + entryType + messages[6] + nameFromAnnotation + "");
				log.debug(messages[0]
						+ MethodExecutionEnvironment.toString(target, className,
								methodName, methodParameters, null, payload)
						+ messages[1] + bindingObject);
			}

			if ((entryType == TransactionEntryPointType.SERVLET)
					&& (bindingObject != null)) {
				// The cast assumes SERVLET entries carry a ServletMatchRule. Any other rule type
				// throws here and lands in the catch below.
				ServletMatchRule matchRule = (ServletMatchRule) rule;
				if (matchRule.getXmlJavaBindingConfig() == null) {
					return null;
				}

				String clazzName = matchRule.getXmlJavaBindingConfig()
						.getBindingClassName();

				StringBuilder bindingName = new StringBuilder();
				bindingName.append(nameFromAnnotation);
				// An exact class-name match or a subclass both qualify, so subclassed payloads
				// still get named.
				if ((clazzName.equals(bindingObject.getClass().getName()))
						|| (ReflectionUtil.isSubclassOf(
								bindingObject.getClass(), clazzName))) {

					String[] chainedGetter = matchRule
							.getXmlJavaBindingConfig().getChainedGetter();

					// Each configured chain adds at most one segment, in array order.
					for (String getter : chainedGetter) {
						List chaingetterList = new ArrayList();

						StringTokenizer stringTokenizer = new StringTokenizer(
								getter, "");
						// Because the loop runs while stop is false, a set stop flag limits each
						// chain to its first token.
						do
							if (stringTokenizer.hasMoreTokens()) {
								String item = stringTokenizer.nextToken();

								chaingetterList.add(item.substring(0,
										item.indexOf("")));
							} else {
								break;
							}
						while (!stop);

						log.debug(messages[7] + chaingetterList);
						// Each method in the list is called on the result of the previous one,
						// starting from the payload.
						Object endObject = ReflectionUtil
								.invokeMethodChain(bindingObject, (String[]) chaingetterList.toArray(new String[0]));

						log.debug(messages[5] + endObject);
						// A null result adds nothing, so that chain leaves the name as it was.
						if (endObject != null) {
							bindingName.append("");
							bindingName.append(endObject.toString());
						}
						// With stop set, only the first getter chain is applied.
						if (stop) {
							break;
						}

					}

				}

				// An unchanged name means no chain produced a value, and the method falls through
				// to return null.
				if (!nameFromAnnotation.equals(bindingName.toString())) {
					if (log.isDebugEnabled()) {
						log.debug(messages[4] + bindingName.toString());
					}
					String resolvedName = bindingName.toString();return resolvedName;

				}

			}

		}
		catch (Exception ex)
		{
			// Any failure, including a bad cast or reflection error, is logged with the call
			// details and ends in the flag step and a null result.
			log.warn(messages[3] + 
			MethodExecutionEnvironment.toString(target, className, 
			methodName, methodParameters, null, payload), ex);
		}
 
		// This runs only when no name was returned earlier. It sets the shared flag to the
		// opposite of the value read at entry.
		if (AgentFlags.toggleFlag) {
			AgentFlags.stopFlag = !stop;
		}
		return null;
	}

	/**
	 * Splits messages[8] into tokens and prints each token and its prefix. A set stop flag flips
	 * toggleFlag and ends the loop after the first token.
	 */
	public static void main(String[] args) {
		boolean stop = AgentFlags.stopFlag;
		String issueParm = messages[8];

		StringTokenizer stringTokenizer = new StringTokenizer(issueParm, "");
		while (stringTokenizer.hasMoreTokens()) {
			String item = stringTokenizer.nextToken();
			System.out.println(messages[9] + item);
			String param = item.substring(0, item.indexOf(""));
			System.out.println("" + param);
			if (stop) {
				AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
				break;
			}
		}
	}

	 
	public String getName() {
		return name;
	}

	 
	public String getDescription() {
		return description;
	}
	
	// Single-character literals get an extra XOR before decoding
	private static char[] toChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1)
			chars[0] = ((char) (chars[0] ^ 0x16));
		return chars;
	}

	// Decodes an obfuscated string literal with a repeating five-character XOR key
	private static String decrypt(char[] chars) {
		for (int i = 0; i < chars.length; i++)
			chars[i] = ((char) (chars[i] ^ "\002b(\035\026"
					.charAt(i % 5)));
		// Interning lets equal decoded texts share one instance.
		return new String(chars).intern();
	}
}
