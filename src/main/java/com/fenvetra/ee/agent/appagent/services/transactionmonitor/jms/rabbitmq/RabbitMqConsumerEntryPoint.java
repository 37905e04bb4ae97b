/*
 * Declares a JMS entry point whose interceptor id is the registry ordinal of
 * RabbitMqConsumerInterceptor and whose handler is RabbitMqInterceptorBootstrap.getPublisher().
 * Its name, returned by both getName and getDescription, is built once in the static block. The
 * entry tracing itself is inherited from PojoEntryPoint.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.RabbitMqInterceptorBootstrap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class RabbitMqConsumerEntryPoint extends PojoEntryPoint {

	private static final String name;
	private static final int interceptorId;
	static {
		// The name is XOR-decoded with a key chosen by the character position modulo 5
		char[] name_array = "".toCharArray();
		// For example, index 6 gives 6 % 5 = 1, so mask 20.
		for (int i = 0; i < name_array.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 63;
					break;
				case 1:
					mask = 20;
					break;
				case 2:
					mask = 106;
					break;
				case 3:
					mask = 84;
					break;
				default:
					mask = 44;
					break;
			}
			name_array[i] = (char) (name_array[i] ^ mask);
		}
		name = new String(name_array).intern();
		// The value depends on the constant's position in the enum.
		interceptorId = FastInterceptorClassRegistry.Id.RabbitMqConsumerInterceptor
			.ordinal();
	}
	@Override
	public int getInterceptorId() {
		return RabbitMqConsumerEntryPoint.interceptorId;
	}

	@Override
	protected InterceptorHandler getInterceptorHandler() {
		// This handler comes from getPublisher, while SpringAmqpConsumerEntryPoint takes
		// getConsumer.
		return RabbitMqInterceptorBootstrap.getPublisher();
	}
	@Override
	public String getName() {
		return RabbitMqConsumerEntryPoint.name;
	}
	@Override
	public String getDescription() {
		return RabbitMqConsumerEntryPoint.name;
	}
	@Override
	public TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.JMS;
	}
}
