/*
 * Adapts the proxy agent base to Python applications. It reports the Python agent, business
 * transaction and entry point types, installs a PythonWebProxy as the Python web entry handler,
 * and turns controller settings into protobuf messages for transaction matching, backend detection
 * and error labels. In the strings table, entries 0 to 3 label error thresholds in formatMessage,
 * entry 4 prefixes the log line for an unmatched backend key, and entry 5 is the extra backend key
 * tested in buildBackendConfig.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;
import com.appdynamics.agent.TransactionConfigHelper;
import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.PythonErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

public class PythonAgentProxy extends ProxyAgentBase { 

    static final Logger logger;

    static {
        // Decode the message strings first, then the logger name
        String[] data = new String[6];
        data[0] = toString(toChars(""));
        data[1] = toString(toChars(""));
        data[2] = toString(toChars(""));
        data[3] = toString(toChars(""));
        data[4] = toString(toChars(""));
        data[5] = toString(toChars(""));
        strings = data;
        logger = Logger.getLogger(toString(toChars("")));
    }


    public AgentType getAgentType() {
        return AgentType.PYTHON_APP_AGENT;
    }

    @Override
    public void registerTransactionPoints(
            EntryPointHandler[] entryPointHandlers,
            ExitPointDiscoverer[] exitPointDiscoverers,
            ActiveRequestMap<String, ExitPointDiscoverer> pendingExitPointDiscovery,
            TransactionMonitor agentContext) {

        // The base registration runs first, so the assignment below replaces whatever it placed in
        // the PYTHON_WEB slot. The array is indexed by enum ordinal and must be long enough to
        // hold that slot.
        super.registerTransactionPoints(entryPointHandlers, exitPointDiscoverers, pendingExitPointDiscovery, agentContext);

        EntryPointHandler entryPointHandler = new PythonWebProxy();
        entryPointHandlers[TransactionEntryPointType.PYTHON_WEB.ordinal()] = entryPointHandler;
    }

    @Override
    public PHPAgentProtobufs.TransactionConfig buildTransactionConfig() {
        int flag = AgentFlags.hitCount;
        PHPAgentProtobufs.TransactionConfig.Builder transactionConfig = PHPAgentProtobufs.TransactionConfig.newBuilder();

        // The match point config for PYTHON_WEB is stamped with the PYTHON_WEB entry point type
        // before TransactionConfigHelper writes it into the protobuf builder.
        TransactionMatchPointConfig config = getMatchPointConfig(TransactionEntryPointType.PYTHON_WEB);
        config.setEntryPointType(TransactionEntryPointType.PYTHON_WEB);
        TransactionConfigHelper.applyMatchPointConfig(transactionConfig, config);

        PHPAgentProtobufs.TransactionConfig returnTrans = transactionConfig.build();
        // AgentFlags.hitCount becomes one more than the value read at entry, but only while
        // flipFlag is set. The built config is returned either way.
        if (AgentFlags.flipFlag) {
            AgentFlags.hitCount = (1 + flag);
        }
        return returnTrans;
    }

    @Override
    public void applyConfigRequest(PHPAgentProtobufs.ConfigRequest configRequest) {
    }

    @Override
    public void reportBtMetrics(TransactionContext5 transactionContext, PHPAgentProtobufs.BTMetrics metrics) {
    }

    @Override
    public PHPAgentProtobufs.ProcessCallGraphRequest buildCallGraphRequest() {
        return null;
    }

    @Override
    public void stopAgent() {
    }

    @Override
    public BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.PYTHON_WEB;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.PYTHON_WEB;
    }

    @Override
    public BackendCfg.BackendConfig buildBackendConfig(Map<String, List<BackendCfg.BackendRule>> rulesByType) {
        int flag = AgentFlags.hitCount;
        BackendCfg.BackendConfig.Builder backendsConfigBuilder = BackendCfg.BackendConfig.newBuilder();
        BackendCfg.BackendConfig.Python.Builder pythonConfigBuilder = BackendCfg.BackendConfig.Python.newBuilder();

        // Each map key names a backend type, and its rules go to the matching Python list: CACHE,
        // DB and HTTP by exit point type name, plus the key in strings[5]. When hitCount was zero
        // at entry, a match leaves the labeled block before the info log, so only keys matching
        // none of the four are logged. With a nonzero value, the check after the block ends the
        // loop after the first entry.
        for (Map.Entry<String, List<BackendCfg.BackendRule>> typesConfig : rulesByType.entrySet()) {
            handled: {
                if (TransactionExitPointType.CACHE.name().equals(typesConfig.getKey())) {
                    pythonConfigBuilder.addAllCacheBackendConfig(typesConfig.getValue());
                    if (flag == 0) {
                        break handled;
                    }
                    AgentFlags.flipFlag = !AgentFlags.flipFlag;
                }
                if (TransactionExitPointType.DB.name().equals(typesConfig.getKey())) {
                    pythonConfigBuilder.addAllDbBackendConfig(typesConfig.getValue());
                    if (flag == 0) {
                        break handled;
                    }
                }
                if (TransactionExitPointType.HTTP.name().equals(typesConfig.getKey())) {
                    pythonConfigBuilder.addAllHttpBackendConfig(typesConfig.getValue());
                    if (flag == 0) {
                        break handled;
                    }
                }
                if (strings[5].equals(typesConfig.getKey())) {
                    pythonConfigBuilder.addAllMongodbBackendConfig(typesConfig.getValue());
                    if (flag == 0) {
                        break handled;
                    }
                }
                // Unknown backend type
                logger.info(strings[4] + typesConfig.getKey());
            }
            if (flag != 0) {
                break;
            }
        }

        // The Python definition is set even when nothing was added, so an empty map still yields a
        // config with an empty Python section.
        backendsConfigBuilder.setPythonDefinition(pythonConfigBuilder);

        return backendsConfigBuilder.build();
    }

    @Override
    public void applyRestRequest(ConfigChangeEvent configChangeEvent) {
    }

    @Override
    public void handleRestRequest(ConfigChangeEvent event) {
    }

    @Override
    public PHPAgentProtobufs.ErrorConfig.Builder buildErrorConfig(ErrorConfiguration errorConfig) {
        // The cast requires Python error settings; any other ErrorConfiguration subtype throws
        // ClassCastException here.
        PythonErrorConfiguration e = (PythonErrorConfiguration) errorConfig;
        return ExitCallHelper.toErrorConfigBuilder(e);
    }

    @Override
    public String formatMessage(Object id, String application, String errorDef, Object params[], int length) {
        // Only params[0] is read, and it must be a PHPAgentProtobufs.Error. The id, application,
        // errorDef and length arguments are ignored, and an empty params array throws
        // ArrayIndexOutOfBoundsException.
        PHPAgentProtobufs.Error error = (PHPAgentProtobufs.Error) params[0];

        String errorThreshold = null;

        // The result stays null when the error has no Python threshold or one outside the four
        // listed kinds, so callers must accept a null message.
        if (error.hasPythonErrorThreshold()) {
            switch (error.getPythonErrorThreshold()) {
                case DESERIALIZE_ERROR:
                    errorThreshold = strings[3]; 
                    break;
                case INTERNAL_ERROR:
                    errorThreshold = strings[1];
                    break;
                case LIFECYCLE_ERROR:
                    errorThreshold = strings[0];
                    break;
                case REFLECTION_ERROR:
                    errorThreshold = strings[2];
                    break;
                default:
                    break;
            }
        }
        return errorThreshold;
    }

    /**
     * Uses the same five-key XOR cycle as the other helpers in this package, with its own keys.
     * The key for each character is chosen by index modulo 5, and a one-character input is XORed
     * both by the length check and again as index 0.
     */
    private static char[] toChars(String s) {
        char[] ac = s.toCharArray();
        if (ac.length == 1) {
            ac[0] = (char) (ac[0] ^ 9);
        }
        for (int j = 0; j < ac.length; j++) {
            switch (j % 5) {
                case 0:
                    ac[j] = (char) (ac[j] ^ '\\');
                    break;
                case 1:
                    ac[j] = (char) (ac[j] ^ '\026');
                    break;
                case 2:
                    ac[j] = (char) (ac[j] ^ '5');
                    break;
                case 3:
                    ac[j] = (char) (ac[j] ^ 47);
                    break;
                default:
                    ac[j] = (char) (ac[j] ^ 9);
                    break;
            }
        }
        return ac;
    }

    /**
     * Interning makes equal decoded texts share one String instance.
     */
    private static String toString(char[] chars) {
        return new String(chars).intern();
    }

    private static final String[] strings;

}
