package com.appdynamics.ee.agent.proxy.bootstrap;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.BtDetailsFormatter;
import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager;
import com.google.protobuf.TextFormat;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Task;

import org.zeromq.ZMQ;

/**
 * <p>StartNodeRequestHandler is the runnable to process the StartNodeRequest</p>
 */
class StartNodeRequestHandler implements Task {
    private static final String[] decodedStrings;
    private final ZMQ.Socket socket;

    StartNodeRequestHandler(ZMQ.Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        boolean continueLogging = AgentFlags.continueLogging;
        while (true) {
            PHPAgentProtobufs.StartNodeResponse.Builder newBuilder = null;
            try {
                this.socket.recv(0);
                PHPAgentProtobufs.StartNodeRequest startNodeRequest = PHPAgentProtobufs.StartNodeRequest.parseFrom(this.socket.recv(0));
                logRequest:
                {
                    if (ProxyBootstrap.logger.isTraceEnabled()) {
                        ProxyBootstrap.logger.trace(decodedStrings[3] + TextFormat.printToString(startNodeRequest) + "");
                        if (!continueLogging) {
                            break logRequest;
                        }
                    }
                    if (ProxyBootstrap.logger.isDebugEnabled()) {
                        ProxyBootstrap.logger.debug(BtDetailsFormatter.joinFour(decodedStrings[0], startNodeRequest.getAppName(), startNodeRequest.getTierName(), startNodeRequest.getNodeName()));
                    }
                }
                newBuilder = ProxyMultiNodeManager.getInstance().startProxy(ProxyBootstrap.buildProperties(startNodeRequest));
            } catch (Exception e) {
                ProxyBootstrap.logger.error(decodedStrings[6], e);
            } finally {
                // Always answer the request, falling back to a default response
                if (newBuilder == null) {
                    ProxyBootstrap.logger.warn(decodedStrings[2]);
                    newBuilder = PHPAgentProtobufs.StartNodeResponse.newBuilder();
                    newBuilder.setDataSocketDirPath(decodedStrings[5]);
                }
                logResponse:
                {
                    if (ProxyBootstrap.logger.isTraceEnabled()) {
                        ProxyBootstrap.logger.trace(decodedStrings[4] + TextFormat.printToString(newBuilder) + "");
                        if (!continueLogging) {
                            break logResponse;
                        }
                    }
                    if (ProxyBootstrap.logger.isDebugEnabled()) {
                        ProxyBootstrap.logger.debug(decodedStrings[1] + newBuilder.getDataSocketDirPath());
                    }
                }
                this.socket.send(ProxyBootstrap.getEmptyBytes(), 2);
                this.socket.send(newBuilder.build().toByteArray(), 0);
            }
        }
    }

    // Decodes the string table
    static {
        String[] result;
        String[] strings = new String[7];
        String[] target = strings;
        String encoded = "";
        int state = -1;

        while (true) {
            char[] chars = encoded.toCharArray();
            for (int pos = 0; chars.length > pos; pos++) {
                char key;
                switch (pos % 5) {
                    case 0:
                        key = '{';
                        break;
                    case 1:
                        key = '\u000f';
                        break;
                    case 2:
                        key = ',';
                        break;
                    case 3:
                        key = '\u0010';
                        break;
                    default:
                        key = '5';
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            String decoded = new String(chars).intern();
            switch (state) {
                case 0:
                    target[1] = decoded;
                    target = strings;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    target[2] = decoded;
                    target = strings;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    target[3] = decoded;
                    target = strings;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    target[4] = decoded;
                    target = strings;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    target[5] = decoded;
                    target = strings;
                    encoded = "";
                    state = 5;
                    continue;
                case 5:
                    target[6] = decoded;
                    result = strings;
                    break;
                default:
                    target[0] = decoded;
                    target = strings;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
        decodedStrings = result;
    }
}
