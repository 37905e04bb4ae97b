/*
 * Exposes the field id as a short, the width Thrift uses for field ids in field headers.
 */
package com.fenvetra.ee.agent.appagent.boot.intf;

/**
 * A Thrift protocol field header as the agent reads it: the engine lets the library's field class implement this
 * interface, so that its id is read without reflection (ThriftReadFieldBeginInterceptor).
 */
public interface IThriftProtocolTField {

    short getId();
}
