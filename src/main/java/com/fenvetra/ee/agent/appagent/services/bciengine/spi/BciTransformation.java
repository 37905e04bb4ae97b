package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The weaving of one method, handed to the engine's listeners. It carries nothing that its receivers read.
 */
public final class BciTransformation {
}
