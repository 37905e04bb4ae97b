package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The engine, as its listeners are handed it. It carries nothing that its receivers read.
 */
public final class BciContext {
}
