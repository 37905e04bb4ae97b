package com.fenvetra.ee.util.spi;

/** The provider of services that a request was made through. */
public interface ServiceProvider {
}
