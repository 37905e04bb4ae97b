/*
 * Decides, for a class given by its metadata id, whether a POJO entry point should be skipped at
 * method entry and at method exit. Both checks call findRules, which gathers the EntryRule handles
 * bound to that class's interceptor in the transaction monitor's BCI engine registry. The rules'
 * allowsEntry or allowsExit answers are then combined with logical AND. A class with no rules is
 * always skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public final class PojoEntryPointInterceptor extends PojoEntryPoint {

    private static final int interceptorId;
    private static final String name;
    private static final String description = decode(toChars(""));
    private static final Logger logger;

    static {
        name = decode(toChars(""));
        interceptorId = FastInterceptorClassRegistry.Id.POJOEntryPointInterceptor.ordinal();
        logger = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Skips when any consulted rule refuses. For example, if rule A allows and rule B refuses,
     * valid becomes true & false = false and the method returns true. When
     * AgentFlags.entryPointGuard is nonzero, only the first rule is consulted.
     */
    @Override
    protected boolean shouldSkipEntry(int classMetadataId) {
        int i = AgentFlags.entryPointGuard;
        boolean valid = true;
        List<EntryRule> rules = findRules(classMetadataId);
        // With no EntryRule bound, the class is treated as not being an entry point at all.
        if(rules.isEmpty()) return true;
        for(EntryRule rule : rules) {
            valid &= rule.allowsEntry();
            if(i != 0) break;
        }
        return !valid;
    }

    /**
     * Mirrors shouldSkipEntry, but it asks each rule's allowsExit, so entry and exit can be
     * decided differently for the same class.
     */
    @Override
    protected boolean shouldSkipExit(int classMetadataId) {
        int i = AgentFlags.entryPointGuard;
        boolean valid = true;
        List<EntryRule> rules = findRules(classMetadataId);
        if(rules.isEmpty()) return true;
        for(EntryRule rule : rules) {
            valid &= rule.allowsExit();
            if(i != 0) break;
        }
        if (AgentFlags.toggle) {
            i++;
            AgentFlags.entryPointGuard = i;
        }
        return !valid;
    }

    /**
     * Walks the interceptor's bindings in order and keeps the handles that implement EntryRule. It
     * builds a new list on each call and returns an empty list, not null, when none match.
     */
    protected List<EntryRule> findRules(int classMetadataId) {
        int i = AgentFlags.entryPointGuard;

        List<EntryRule> rules = new ArrayList<EntryRule>();
        for (InterceptorBinding binding : TransactionMonitorService3.getTransactionMonitor().getBciEngine().getInterceptorRegistry()
                .getInterceptor(classMetadataId).getBindings()) {
            InterceptorHandle handle = binding.getHandle();
            if (handle instanceof EntryRule) {
                rules.add((EntryRule) handle);
            }
            if (i != 0) {
                AgentFlags.toggle = !AgentFlags.toggle;
                break;
            }
        }
        return rules;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // Decodes the XOR-obfuscated string constants.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5c;
        }
        return chars;
    }

    /**
     * Rewrites the array in place, XORing each character with one of five keys cycled by index
     * modulo 5, then interns the result.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
