package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFrame;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class RMIExitCallProvider extends AbstractExitCallProcessor {
    private static Logger logger = Logger.getLogger(RMIExitCallProvider.decodeString(RMIExitCallProvider.decodeChars("")));
    private static final String[] messages = new String[]{RMIExitCallProvider.decodeString(RMIExitCallProvider.decodeChars("")), RMIExitCallProvider.decodeString(RMIExitCallProvider.decodeChars("")), RMIExitCallProvider.decodeString(RMIExitCallProvider.decodeChars("")), RMIExitCallProvider.decodeString(RMIExitCallProvider.decodeChars(""))};

    @Override
    public void reportExit(Object invokedObj, String invokedObjClassName, String methodName, Object[] args, Throwable throwable, Object result, ExitCallFrame info, TransactionRecord transaction) {
        RmiCallContext call = (RmiCallContext)transaction;
        this.processExitCall(invokedObj, invokedObjClassName, methodName, args, throwable, result, transaction, call.buildKey(logger));
    }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord transaction, Object calledObject) {
        return null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String invokedObjClassName, String methodName, Object[] params, Throwable throwable, Object result, TransactionRecord transaction, Map<String, String> signatures, Map<String, String> identityValues) {
        int count = AgentFlags.branchCount;
        RmiCallContext call = (RmiCallContext)transaction;
        String string = call.resolveName(logger) + "" + call.resolveDetail(logger);
        if (AgentFlags.checksEnabled) {
            count++;
            AgentFlags.branchCount = count;
        }
        return string;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String invokedObjClassName, String methodName, Object[] params, Throwable throwable, Object result, TransactionRecord transaction) throws Exception {
        int count = AgentFlags.branchCount;
        RmiCallContext call = (RmiCallContext)transaction;
        HashMap<String, String> identifyingProperties = new HashMap<String, String>();
        identifyingProperties.put(messages[3], call.resolveName(logger));
        identifyingProperties.put(messages[2], call.resolveDetail(logger));
        if (count != 0) {
            AgentFlags.checksEnabled = !AgentFlags.checksEnabled;
        }
        return identifyingProperties;
    }

    @Override
    public String getRuntimeValue(ExitCallProperty property, TransactionRecord transaction, Object calledObject) {
        if (property.getName().equals(messages[1])) {
            return ((RmiCallContext)transaction).buildKey(logger);
        }
        logger.warn(messages[0] + property.getName());
        return null;
    }

    // Second stage of the obfuscated string decoding.
    private static String decodeString(char[] chars) {
        char[] buffer = chars;
        int length = chars.length;
        int index = 0;
        while (length > index) {
            char key;
            char[] target = buffer;
            int position = index;
            char current = target[position];
            switch (index % 5) {
                case 0: {
                    key = '6';
                    break;
                }
                case 1: {
                    key = '<';
                    break;
                }
                case 2: {
                    key = '\u0014';
                    break;
                }
                case 3: {
                    key = '\u0007';
                    break;
                }
                default: {
                    key = 'V';
                }
            }
            target[position] = (char)(current ^ key);
            ++index;
        }
        return new String(buffer).intern();
    }

    // First stage of the obfuscated string decoding.
    private static char[] decodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 86);
        }
        return chars;
    }
}
