/*
 * Declares a JMS entry point whose interceptor id is the registry ordinal of
 * SpringAmqpConsumerInterceptor and whose handler is RabbitMqInterceptorBootstrap.getConsumer().
 * Its name, returned by both getName and getDescription, is built once in the static block. The
 * rest of the entry tracing comes from PojoEntryPoint.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.RabbitMqInterceptorBootstrap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Traces rabbitMQ consumers 
 * 
 */
public class SpringAmqpConsumerEntryPoint extends PojoEntryPoint {

	private static final String name;
	private static final int interceptorId;

	@Override
	public String getDescription() {
		return SpringAmqpConsumerEntryPoint.name;
	}
	@Override
	public String getName() {
		return SpringAmqpConsumerEntryPoint.name;
	}
	@Override
	public int getInterceptorId() {
		return SpringAmqpConsumerEntryPoint.interceptorId;
	}
	@Override
	protected InterceptorHandler getInterceptorHandler() {
		return RabbitMqInterceptorBootstrap.getConsumer();
	}

	@Override
	public TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.JMS;
	}

	static {
		// The name is XOR-decoded with a key chosen by the character position modulo 5
		char[] config_array = "".toCharArray();
		// For example, index 3 gives 3 % 5 = 3, so mask 29.
		for (int i = 0; i < config_array.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 48;
					break;
				case 1:
					mask = 72;
					break;
				case 2:
					mask = 37;
					break;
				case 3:
					mask = 29;
					break;
				default:
					mask = 36;
					break;
			}
			config_array[i] = (char) (config_array[i] ^ mask);
		}
		name = new String(config_array).intern();
		// The id is the enum ordinal, so reordering the constants of
		// FastInterceptorClassRegistry.Id changes it.
		interceptorId = FastInterceptorClassRegistry.Id.SpringAmqpConsumerInterceptor.ordinal();
	}
}
