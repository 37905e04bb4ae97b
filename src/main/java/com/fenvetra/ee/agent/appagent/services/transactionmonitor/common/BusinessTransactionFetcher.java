/*
 * Sends one configuration request to the controller and turns a successful reply into a
 * CollectionResult. fetchConfig builds the request from the channel's controller address, machine
 * and node identity. It adds the given business transactions, exit-call data from the
 * NodeResolutionManager and any prior timestamps, sends it and parses the reply. Error replies,
 * empty replies, failed parses and RestException all yield null. failureCount lives across calls
 * and caps how often parse failures are warned about.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.KernelServices;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigDumpLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NodeResolutionManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.NodeResponseBuilder;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.List;

public class BusinessTransactionFetcher
{
  private static final int MAX_WARN_COUNT = 5;
  private static final String[] strings;
  private final IConfigurationChannel channel;
  private final Logger logger;
  private final AgentLogger eventLogger;
  private final NodeResolutionManager exitCall;
  /**
   * Count of parse outcomes in a row that reached the warning step; a successful parse resets it
   * to 0.
   */
  private int failureCount = 0;

  static
  {
    strings = decode(new String[] {"", "", "", "", "", "" });
  }

  BusinessTransactionFetcher(NodeResolutionManager exitCall, IConfigurationChannel channel, Logger logger, AgentLogger eventLogger)
  {
    this.exitCall = exitCall;
    this.channel = channel;
    this.logger = logger;
    this.eventLogger = eventLogger;
  }

  /**
   * bts must be non-null, since isEmpty is called on it. An empty list sends no transactions and
   * logs nothing for them.
   */
  CollectionResult fetchConfig(List<BusinessTransaction> bts, long[] priorTimestamps) throws ControllerException
  {
    NodeResponseBuilder requestBuilder = KernelServices.getInstance().createRequestBuilder(this.channel.getControllerHost(), this.channel.getControllerPort(), this.channel.getMachineID(), this.eventLogger);

    requestBuilder.setNodeId(this.channel.getNodeIDString());

    if (!bts.isEmpty()) {
      requestBuilder.setBusinessTransactions(bts);
      this.logger.info(strings[1] + StringUtils.join(bts));
    }

    this.exitCall.fillRequest(requestBuilder);

    // Null and empty timestamp arrays are both skipped, so the request then carries no timestamps.
    if ((priorTimestamps != null) && (priorTimestamps.length > 0)) {
      this.logger.info(strings[5] + StringUtils.join(priorTimestamps));
      requestBuilder.setTimestamps(priorTimestamps);
    }

    if (AgentDebugEventSender.hasBTChannelListeners)
    {
      DebugBTRegistrationSender.sendRegistration(requestBuilder);
    }

    ControllerResponse response = requestBuilder.send();

    if ((response.isError()) || (response.isEmpty()))
    {
      this.logger.error(strings[2] + response.getErrorMessage());
      return null;
    }

    NodeResponseBuilder responseBuilder = null;
    // A successful parse with controlFlag clear leaves the block and skips the warning. A failed
    // parse, or controlFlag set, falls through to the counter.
    handled:
    {
      try
      {
        responseBuilder = KernelServices.getInstance().parseResponse(response, this.eventLogger);
        if (responseBuilder != null && responseBuilder.isSuccess()) {
          this.failureCount = 0;
          ConfigDumpLogger.logRequestPair(strings[4], requestBuilder, responseBuilder);

          if (!AgentFlags.controlFlag) {
            break handled;
          }
        }

        // The check uses the value before the increment, so with five failures in a row the counts
        // 0 to 4 warn and the sixth stays silent until a success resets it.
        if (this.failureCount++ < 5) {
          this.logger.warn(strings[0]);
        }
      } catch (RestException e) {
        this.logger.warn(strings[3] + e);
        return null;
      }
    }

    // Catches the outcomes that fell through the block, such as a null or unsuccessful parse,
    // after any warning.
    if (responseBuilder == null || !responseBuilder.isSuccess()) {
      return null;
    }

    if (AgentDebugEventSender.hasBTChannelListeners)
    {
      DebugBTRegistrationSender.sendRegistrationWithDiagnostics(requestBuilder, responseBuilder, null);
    }

    return new CollectionResult(responseBuilder);
  }

  // Reverses the XOR masking applied to the string constants.
  private static String[] decode(String[] strings)
  {

    String[] ns = strings;
    int nsl = strings.length;

    for (int n = 0;
      nsl > n;
      n++)
    {
      char[] chars = ns[n].toCharArray();
      int cl = chars.length;
      for (int c = 0;
        cl > c;
        c++)
      {
        int key;
        switch (c % 5) {
          case 0:
            key = 118;
            break;
          case 1:
            key = 62;
            break;
          case 2:
            key = 54;
            break;
          case 3:
            key = 99;
            break;
          default:
            key = 58;
            break;
        }
        chars[c] = (char)(chars[c] ^ key);
      }
      ns[n] = String.valueOf(chars).intern();
    }

    return ns;
  }
}
