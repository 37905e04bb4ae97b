/*
 * Callback pair the engine calls while weaving: once for each woven method and once for each class
 * after it is woven, each with the registration context that selected it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Told by the engine of each method it weaves interceptor calls into, and of each class once it is woven.
 */
public interface BciEventListener {
    void pointProcessed(BciClassContext classContext, BciInstrumentationPoint point, BciTransformation transformation,
                        BciContext context);

    void classProcessed(BciClassContext classContext, BciContext context);
}
