/*
 * Registers each instrumented class as an EJB call type with the snapshot manager whenever the
 * bytecode engine reports a processed instrumentation point. The registered label is a static
 * prefix followed by the short class name, which is resolved from the class context and the
 * transformation. Class-level events do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciInstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciTransformation;
import com.fenvetra.ee.controller.api.constants.CallType;

public class EjbExitCallHandler implements BciEventListener {

	public void classProcessed(BciClassContext classContext,
			BciContext context) {

	}

	public void pointProcessed(BciClassContext classContext,
			BciInstrumentationPoint instrumentationPoint,
			BciTransformation transformation, BciContext context) {
		String shortClassname = EjbNameResolver.getShortClassName(classContext, transformation);
		// Class names arrive in slash-separated internal form, so slashes become dots before
		// registration; for example "a/b/Foo" is registered as "a.b.Foo".
		TransactionMonitorService3.getTransactionMonitor().getSnapshotManager().registerCallType(classContext.getClassName().replace('/', '.'), CallType.EJB, prefix + shortClassname);
	}
	private static final String prefix;
	static {
		// The prefix is built by XORing each character with a key picked by index modulo 5 from a
		// five-entry cycle, then interned.
		char[] chars = "".toCharArray();
		int length = chars.length;

		for(int index = 0; length > index; ++index) {
			int position = index;
			char current = chars[index];
			char key;
			switch(index % 5) {
			case 0:
				key = '&';
				break;
			case 1:
				key = '>';
				break;
			case 2:
				key = '$';
				break;
			case 3:
				key = 'l';
				break;
			default:
				key = 17;
			}

			chars[position] = (char)(current ^ key);
		}

		prefix = (new String(chars)).intern();
	}
}
