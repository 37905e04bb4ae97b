/*
 * Keeps two flags for raw SQL tracking: one pushed through updateRules from the application
 * configuration, one from a service property. When either is set by those paths, the
 * JdbcMonitorConfig target is refreshed, unless the agent context is immutable. The constructor
 * registers for property and config-data changes, then feeds the initial property map through the
 * same handler, so startup and live updates share one path. isRawSqlEnabled is true if either flag
 * is set. An annotated setting also passes an Oracle client-id index to JdbcConnectionTagger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.config.Subscribe;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.rest.controller.request.ConfigChangeEvent;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Map;

public class RawSqlConfigListener implements ServicePropertyListener, ConfigListener {
    /**
     * This field initializer runs before the static block below. It uses its own decode call, so
     * it does not depend on the strings array.
     */
    private static final Logger logger = Logger.getLogger(unscrambleString(scrambleChars("")));
    private static final String[] strings;

    static {
        String[] strs1 = new String[8];

        strs1[0] = unscrambleString(scrambleChars(""));
        strs1[1] = unscrambleString(scrambleChars(""));
        strs1[2] = unscrambleString(scrambleChars(""));
        strs1[3] = unscrambleString(scrambleChars(""));
        strs1[4] = unscrambleString(scrambleChars(""));
        strs1[5] = unscrambleString(scrambleChars(""));
        strs1[6] = unscrambleString(scrambleChars(""));
        strs1[7] = unscrambleString(scrambleChars(""));
        strings = strs1;
    }
    /**
     * Determines whether raw SQL tracking is enabled. Note: this may be set directly in the property list or
     * via the controller.
     */
    private static volatile boolean rawSqlConfigured = false;
    /**
     * Both flags are written by listener callbacks and read by isRawSqlEnabled from other threads.
     * Making them volatile lets readers see the latest write.
     */
    private static volatile boolean rawSqlProperty = false;
    /**
     * The static block has already filled strings, so this is set before the constructor body
     * runs.
     */
    private String configPropertyName = strings[1];
    private JdbcMonitorConfig targetManager;

    public RawSqlConfigListener(ConfigData configData, IConfigManager configManager, JdbcMonitorConfig targetManager) {
        // This must be assigned before applyProperties, because the initial properties can reach
        // refreshTargets, which calls targetManager.refresh.
        this.targetManager = targetManager;
        // This subscribes to exactly two property names, the flush property and the raw SQL
        // property.
        configManager.registerConfigPropertyChangeListener(strings[2], new String[]{configPropertyName, strings[0]}, this);
        configManager.registerConfigPropertyChangeListener(this);
        configManager.registerConfigDataChangeListener(ReflectionUtil.getClassName(this.getClass()), this);
        applyProperties(configData.getProperties());
    }

    /**
     * @return true if raw SQL tracking is enabled
     */
    public static boolean isRawSqlEnabled() {
        return rawSqlConfigured || rawSqlProperty;
    }

    public void applyRequestOptions(ConfigChangeEvent configChangeEvent) {
    }

    public void updateRules(ConfigChangeEvent configChangeEvent) {
        ApplicationConfiguration appConfig = configChangeEvent.getApplicationConfiguration();
        // A change event without an application configuration leaves the previous value in place.
        if (appConfig == null) {
            return;
        }
        rawSqlConfigured = appConfig.getCallGraphConfiguration().isRawSQL();
        refreshTargets();
    }

    public void servicePropertyChanged(String agentServiceComponent, String propertyName, String propertyValue) {
        // Every property change is logged at info, including ones this listener ignores.
        logger.info(strings[4] + propertyName + strings[3] + propertyValue);
        if (configPropertyName.equals(propertyName)) {
            // Only a true value triggers the flush.
            if (Boolean.parseBoolean(propertyValue)) {
                JdbcTransactionContext.flush();
            }
            // When branchMode is 0 this returns. Otherwise handling falls through to the raw SQL
            // check below.
            if (AgentFlags.branchMode == 0) return;
        }

        if (propertyName.equals(strings[0])) {
            // An unparsable value counts as false.
            rawSqlProperty = StringUtils.parseBoolean(propertyValue, false);
            refreshTargets();
        }
    }

    /**
     * When the setting is absent, the index defaults to 1.
     */
    @Subscribe(name = "oracle-clientid-index", defaultValue = "1", description = "Oracle client-id index for dbcam integration")
    public void setOracleClientIdIndex(int oracleClientIdIndex) {
        JdbcConnectionTagger.setIndex(oracleClientIdIndex);
    }

    private void applyProperties(Map<String, String> properties) {
        // With branchMode nonzero, only the first entry is applied. An empty map applies nothing
        // and triggers no refresh.
        int z = AgentFlags.branchMode;
        for (String propName : properties.keySet()) {
            servicePropertyChanged(strings[2], propName, properties.get(propName));
            if (z != 0) break;
        }
    }

    private void refreshTargets() {
        // The flags above are still updated, so isRawSqlEnabled reflects the change even when the
        // refresh is skipped.
        if (AgentContext.getInstance().isImmutable()) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[6] + rawSqlProperty + strings[5] + strings[7] + rawSqlConfigured + "");
        }
        targetManager.refresh();
    }

    /**
     * Only a one-character input is XORed here, with 70, before unscrambleString.
     */
    private static char[] scrambleChars(String str) {
        char[] buf = str.toCharArray();
        if (buf.length == 1) {
            buf[0] ^= 70;
        }
        return buf;
    }

    /**
     * Index 4 gives 4 % 5 = 4 and is XORed with 70. The buffer is changed in place and the result
     * is interned.
     */
    private static String unscrambleString(char[] buf) {
        for (int i = 0; i < buf.length; ++i) {
            buf[i] ^= i % 5 == 0 ? 84 : i % 5 == 1 ? 51 : i % 5 == 2 ? 49 : i % 5 == 3 ? 29 : 70;
        }
        return new String(buf).intern();
    }
}
