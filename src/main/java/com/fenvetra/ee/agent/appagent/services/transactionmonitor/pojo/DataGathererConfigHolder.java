/*
 * Holds per-method data-gathering settings read from a class's metadata XML. A sample interval and
 * a MethodInvocationDataGathererConfig come from the root element, and a user-defined name, when
 * present, becomes the holder's name. shouldSample counts calls on a shared atomic counter and
 * reports every sampleInterval-th one. isExcluded marks holders that have neither a name nor a
 * config. Text for attribute names and toString comes from the static strings table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMetadata;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.proto.MethodConfigFactory;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.concurrent.atomic.AtomicLong;

public class DataGathererConfigHolder implements InterceptorHandle {

    private String name;
    /**
     * Passed as the fallback to StringUtils.parseInt, so 10000 is the value offered when the
     * attribute cannot be used.
     */
    private int sampleInterval = 10000;
    /**
     * Per-instance and atomic, so concurrent shouldSample calls never skip or repeat a count.
     */
    private final AtomicLong callCounter = new AtomicLong(0);
    private MethodInvocationDataGathererConfig config;
    private boolean userDefined;

    public DataGathererConfigHolder(ClassMetadata classMetadata) {
        loadConfig(classMetadata.getRootElement());
    }

    private void loadConfig(Element rootElement) {
        sampleInterval = StringUtils.parseInt(XmlUtil.getAttribute((Node) rootElement, strings[4]), sampleInterval);
        config = MethodConfigFactory.create(XmlUtil.getChildElement(rootElement, strings[5]));
        if (config != null) {
            // Assumes the created config always has an object data transformer; a null one would
            // throw here during construction.
            String userDefine = config.getObjectDataTransformer().getUserDefinedName();
            // True exactly when StringUtils.isNotEmpty accepts the name; the two negations cancel
            // out.
            userDefined = (!StringUtils.isNotEmpty(userDefine)) == false;
            if (userDefined) {
                name = userDefine;
            }
        }
    }

    public String getName() {
        return name;
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    /** A holder that neither names its calls' transaction nor extracts a name from them excludes those calls. */
    public boolean isExcluded() {
        // name is set only inside loadConfig while config is non-null, so after construction this
        // equals config == null; a later setConfig(null) can leave a name and keep the holder
        // included.
        return name == null && config == null;
    }

    public boolean shouldSample() {
        // With the default 10000, calls 10000, 20000 and so on return true; an interval of zero
        // makes the remainder throw ArithmeticException.
        return callCounter.incrementAndGet() % sampleInterval == 0;
    }

    public MethodInvocationDataGathererConfig getConfig() {
        return config;
    }

    /**
     * Replacing the config leaves name and userDefined as loadConfig set them.
     */
    public void setConfig(MethodInvocationDataGathererConfig config) {
        this.config = config;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DataGathererConfigHolder that = (DataGathererConfigHolder) obj;

        if (sampleInterval != that.sampleInterval) {
            return false;
        }
        if (config != null ? !config.equals(that.config) : that.config != null) {
            return false;
        }
        // AtomicLong compares by identity, and every holder creates its own counter, so two
        // separately constructed holders never compare equal.
        if (callCounter != null ? !callCounter.equals(that.callCounter) : that.callCounter != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The flag is read before hashing and inverted afterwards when toggling is enabled, so it
        // alternates on each call.
        boolean doSnapshot = AgentFlags.hashCodeFlag;
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + sampleInterval;
        result = 31 * result + (callCounter != null ? callCounter.hashCode() : 0);
        // config is mutable through setConfig and feeds the hash, so changing it while the holder
        // is in a hash-based collection changes its bucket.
        result = 31 * result + (config != null ? config.hashCode() : 0);
        if (AgentFlags.toggleEnabled) {
            AgentFlags.hashCodeFlag = !doSnapshot;
        }
        return result;
    }

    @Override
    public String toString() {
        // Uses labels strings[3], [2], [0] and [1] in that order; indices 4 and 5 are the XML
        // names used by loadConfig.
        return strings[3] + name + '\'' +
                strings[2] + sampleInterval +
                strings[0] + callCounter +
                strings[1] + config +
                '}';
    }

    // Decodes a string obfuscated with a five-character repeating XOR key.
    private static String xorDecode(char[] cipherText) {
        // Keys cycle 107, 122, 123, 54, 4 by index modulo 5.
        for (int i = 0; i < cipherText.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 4;
                    break;
            }
            cipherText[i] = (char) (cipherText[i] ^ key);
        }
        String input = new String(cipherText);
        return input.intern();
    }

    private static char[] toXorChars(String input) {
        return input.toCharArray();
    }

    /**
     * Static initialization completes before any constructor runs, so loadConfig can index this
     * table even though it is declared last.
     */
    private static final String[] strings = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };
}
