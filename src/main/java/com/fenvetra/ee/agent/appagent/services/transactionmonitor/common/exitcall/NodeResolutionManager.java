package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.kernel.AgentImplementationLoader;
import com.fenvetra.ee.agent.appagent.kernel.KernelService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CollectionResult;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.rest.controller.request.NodeResponseBuilder;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Tracks node ids pending collection and passes node resolution results to the {@link ExitCallRegistry}.
 *
 */
public class NodeResolutionManager implements NodeResolutionListener {
    private static final Logger logger;

    private Long[] pendingNodeIds;
    private final ExitCallRegistry store;
    private final KernelService kernel;

    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Create a new {@link NodeResolutionManager} using the passed registry for backend info resolution
     *
     * @param store the registry that maintains backend information
     */
    public NodeResolutionManager(ExitCallRegistry store) {
        this(store, AgentImplementationLoader.getImplementation());
    }

    /**
     * @param store  the registry that maintains backend information
     * @param kernel the KernelService is notified when there are new backend resolutions
     */
    public NodeResolutionManager(ExitCallRegistry store, KernelService kernel) {
        this.store = store;
        this.kernel = kernel;
    }

    public ExitCallRegistry getStore() {
        return store;
    }

    /**
     * Adds the given node resolutions to the registry
     *
     * @param nodeResolutions a map of collected ids to resolutions
     */
    public void updateNodes(Map<Long, NodeResolutionInfo> nodeResolutions) {
        store.addResolutions(nodeResolutions);
    }

    /**
     * Fills a node request with these fields:
     * - unresolved backend calls
     * - node ids pending collection
     *
     * @param builder an instance of {@link NodeResponseBuilder}
     */
    public void fillRequest(NodeResponseBuilder builder) {

        List unresolvedBackends = store.getUnresolvedBackendCalls(true);
        if (unresolvedBackends.size() > 0) {
            builder.setIgnoredBackends(unresolvedBackends);

            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[3] + StringUtils.join(unresolvedBackends));
            }
        }

        if (store.getUnresolvedIds().size() != 0) {
            Collection<Long> ids = store.getUnresolvedIds();
            pendingNodeIds = CollectionUtils2.toArray(store.getUnresolvedIds(), new Long[0]);

            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[4] + StringUtils.join(ids));
            }

            builder.setNodeIds(ids);
        }
    }

    /**
     * Adds the node resolutions of the result to the registry and notifies the kernel, then moves the node ids
     * that were pending collection to the ignored list.
     *
     * @param result the request result
     */
    public void processChanges(CollectionResult result) {
        boolean skipAllSteps = AgentFlags.breakNodeLoop;

        Collection<UnresolvedBackendCallInfo> nodeResolutions = result.getNodeResolutions();

        if (nodeResolutions != null && nodeResolutions.size() > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[1] + nodeResolutions);
            }

            store.addResolutionInfos(nodeResolutions);

            kernel.notifyNodeResolutionsChanged();
        }

        if (pendingNodeIds != null && pendingNodeIds.length > 0) {
            for (Long ignoredId : pendingNodeIds) {
                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[0] + ignoredId + STRINGS[2]);
                }

                store.moveToIgnored(ignoredId);

                if (skipAllSteps) {
                    break;
                }
            }
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7e;
        }
        return chars;
    }

    // Decodes an encoded string constant.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
