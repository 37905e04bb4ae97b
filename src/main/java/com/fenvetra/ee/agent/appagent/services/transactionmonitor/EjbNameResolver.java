/*
 * Both methods funnel a fully qualified class name into BaseExitCallCollector.toDisplayName.
 * resolve takes the name from a live object's class, and getShortClassName takes it from the
 * engine's class context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciTransformation;

/**
 * Names enterprise beans and message listeners after their class, as calls and transactions show them.
 */
public class EjbNameResolver {

    /** The display name of the bean (or listener) object's class. */
    public static String resolve(Object bean) {
        return bean == null ? null : BaseExitCallCollector.toDisplayName(bean.getClass().getName());
    }

    /** The display name of the class the engine has just woven. */
    public static String getShortClassName(BciClassContext classContext, BciTransformation transformation) {
        // The context gives a slash-separated internal name, which is turned into dotted form
        // first: a/b/OrderBean becomes a.b.OrderBean. The transformation argument is not read.
        return BaseExitCallCollector.toDisplayName(classContext.getClassName().replace('/', '.'));
    }
}
