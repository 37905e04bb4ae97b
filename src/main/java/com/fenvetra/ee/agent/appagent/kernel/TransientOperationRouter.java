/*
 * Routes transient operation sessions that arrive piggy-backed on controller responses to the
 * handler for their session type. The constructor builds handlers for JMX, BT discovery, metric
 * streaming and log tailing and stores them in a map keyed by session type. It wraps that map in a
 * TransientEventSubmitter and then registers itself with KernelServices as a piggy-back handler.
 * onPiggyBack passes any non-empty session list to that submitter, and getDiscoveryHandler exposes
 * the discovery handler to callers.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.LogTailService;
import com.fenvetra.ee.agent.appagent.services.MetricStreamService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxOperationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BtDiscoveryHandler;
import com.fenvetra.ee.agent.commonservices.PiggyBackListener;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.agent.commonservices.EventSubmitter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricCollector;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransientOperationRouter implements PiggyBackListener {
	private static final Logger logger;
	private IConfigurationChannel configChannel;
	private EventSubmitter sessionDispatcher;
	private final EnvironmentInfo services;
	private ServiceContext agentContext;
	/**
	 * Holds one handler per session type, and it must be filled before sessionDispatcher is
	 * created because the submitter is built around this map.
	 */
	private Map<TransientOperationConstants.SESSION_TYPE, TransientOperationHandler> sessionHandlers;
	private BtDiscoveryHandler discoveryHandler;
	private MetricStreamService metricStreamHandler;
	private final LogTailService logsHandler;

	public TransientOperationRouter(ServiceContext ctx, EnvironmentInfo runtime, MetricCollector store) {
		boolean guard;
		if (!AgentFlags.guardFlag) {
			guard = false;
		} else {
			guard = true;
		}
		this.services = runtime;
		this.agentContext = ctx;
		// The discovery and metric stream handlers and the submitter all take their skew handler
		// from this channel, so it has to be obtained first.
		this.configChannel = this.agentContext.getKernel().getConfigManager().getIConfigChannel();
		this.discoveryHandler = new BtDiscoveryHandler(this.configChannel.getSkewHandler());
		this.metricStreamHandler = new MetricStreamService(this.configChannel.getSkewHandler(), this.services, store);
		this.logsHandler = new LogTailService(this.services);
		// Must run after the discovery, metric stream and log handlers are assigned; otherwise the
		// map would hold null for those session types.
		this.initSessionHandlers();
		this.sessionDispatcher = new TransientEventSubmitter(new ConfigLogListener(logger), this.configChannel.getSkewHandler(),
				this.sessionHandlers, this.configChannel, AgentConfiguration.getScheduler());
		// Registration comes last, so a piggy-back object cannot reach onPiggyBack before
		// sessionDispatcher is set.
		KernelServices.getInstance().registerPiggyBackHandler(this);
		if (guard) {
			boolean toggled;
			if (!AgentFlags.toggleFlag) {
				toggled = true;
			} else {
				toggled = false;
			}

			AgentFlags.toggleFlag = toggled;
		}

	}

	private void initSessionHandlers() {
		// The map is created only if absent; with an existing map, its other entries stay and
		// these four session types are overwritten.
		if (null == this.sessionHandlers) {
			this.sessionHandlers = new HashMap(1);
		}

		this.sessionHandlers.put(TransientOperationConstants.SESSION_TYPE.JMX, new JmxOperationHandler(this.services));
		this.sessionHandlers.put(TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY, this.discoveryHandler);
		this.sessionHandlers.put(TransientOperationConstants.SESSION_TYPE.METRIC_STREAM, this.metricStreamHandler);
		this.sessionHandlers.put(TransientOperationConstants.SESSION_TYPE.LOGS, this.logsHandler);
	}

	public void onPiggyBack(ResponsePiggyBackObject piggyBackObject) {
		List sessions = piggyBackObject.getTransientOperationSessions();
		// Null or empty session lists are ignored, so the submitter is called only when there is
		// work.
		if (null != sessions && sessions.size() > 0) {
			this.sessionDispatcher.processSessions(sessions);
		}

	}

	public BtDiscoveryHandler getDiscoveryHandler() {
		return this.discoveryHandler;
	}

	static {
		char[] chars;
		int length = (chars = "".toCharArray()).length;

		for (int index = 0; length > index; ++index) {
			// Each character of the logger name is XORed with a five-character key, repeated
			// through index mod 5.
			chars[index] ^= "d\u0016\n[S".charAt(index % 5);
		}

		logger = Logger.getLogger((new String(chars)).intern());
	}
}
