package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method the engine wove interceptor calls into, handed to its listeners. It carries nothing that its receivers read.
 */
public final class BciInstrumentationPoint {
}
