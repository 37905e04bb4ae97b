/*
 * Runs one worker loop of the proxy's request handling. Requests are taken from ZmqAgentProxy's
 * shared event queue, decoded as SyncMessage and passed to the proxy service according to their
 * type. Each answer goes back over a DEALER socket as three frames. The socket belongs to this
 * task alone and is closed whenever the loop ends, whether by interruption or by a ZeroMQ error.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;
import com.fenvetra.ee.util.javaspecific.Task;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Answers the requests that {@link RequestRouter} takes off the node's ROUTER socket. Each worker has its own DEALER
 * socket connected to the ROUTER: it takes a request off the event queue, has the proxy service answer it, and sends
 * [its name][the client's address][the answer], which the router relays to the client. A request the service no
 * longer awaits is answered with an empty frame.
 */
class SocketListenerTask implements Task {
    private final ZMQ.Context context;
    private final String address;
    private final String name;

    SocketListenerTask(ZMQ.Context context, String address, String name) {
        this.context = context;
        this.address = address;
        this.name = name;
    }

    @Override
    public void run() {
        ZMQ.Socket socket = context.socket(ZMQ.DEALER);
        try {
            socket.connect(address);
            // The flag is checked before each blocking take(). An interrupt that arrives during
            // take() throws InterruptedException, which the catch below handles.
            while (!Thread.currentThread().isInterrupted()) {
                ProxyMessage request = (ProxyMessage) ZmqAgentProxy.getEventQueue().take();
                byte[] reply;
                try {
                    // If decoding or answering fails, the empty payload is still sent, so each
                    // request taken from the queue gets one reply.
                    reply = answer(PHPAgentProtobufs.SyncMessage.parseFrom(request.getContent()));
                } catch (Exception e) {
                    ZmqAgentProxy.log.error(name + ": request not answered", e);
                    reply = ZmqAgentProxy.getEmptyPayload();
                }
                // The last frame is sent without SNDMORE, which closes the three-frame message;
                // sending the frames in a different order would change what the receiver reads as
                // name, address and answer.
                socket.send(name.getBytes(), ZMQ.SNDMORE);
                socket.send(request.getClientAddress(), ZMQ.SNDMORE);
                socket.send(reply, 0);
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, because it was cleared when take() threw, so the code
            // that owns the thread can see why the task stopped.
            Thread.currentThread().interrupt();
        } catch (ZMQException e) {
            // A ZeroMQ error, such as the one raised when the context is terminated, stops this
            // worker; it is logged at info level rather than as an error.
            ZmqAgentProxy.log.info(name + " stopped: " + e.getMessage());
        } finally {
            socket.close();
        }
    }

    private static byte[] answer(PHPAgentProtobufs.SyncMessage message) {
        switch (message.getType()) {
            case iBTInfoRequest:
                PHPAgentProtobufs.BTInfoResponse response =
                        ZmqAgentProxy.proxyService.processBTInfoRequest(message.getBtInfoRequest());
                // A null answer from the service becomes the empty payload, so the reply always
                // has bytes to send.
                return response == null ? ZmqAgentProxy.getEmptyPayload() : response.toByteArray();
            case iConfigRequest:
                // The service already returns the config answer as serialized bytes, and they are
                // passed on unchanged.
                return ZmqAgentProxy.proxyService.getConfig(message.getConfigRequest());
            default:
                ZmqAgentProxy.log.error("unknown request type " + message.getType());
                return ZmqAgentProxy.getEmptyPayload();
        }
    }
}
