/*
 * Reports external calls for each item of a collection or array gathered from an intercepted
 * method. Both hooks resolve an ExitCallConfig from frig_id and skip special threads and
 * non-matching activities. processTrackedCall then runs either at method begin or, for
 * end-captured configs, at method end with the return value and thrown exception. It needs a
 * transaction context with no current transaction record, gathers the tracked data, and passes
 * each gathered item to reportTrackedObject. That method wraps the item in a begin/end external
 * call named by buildExternalCallName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.reflect.ReflectionUtils;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.Iterator;

public class ActivityProducerMultiExitInterceptor extends AbstractBciInterceptor {

    public static final String name;
    public static final String description;
    /**
     * Indexed by use: 0 for errors caught in either hook, 1 and 5 for debug dumps of gathered
     * data, 2 as the fallback call name, 3 for the built call name, and 4 after a report.
     */
    private static final String[] MESSAGES;
    private static final Logger logger;

    static {
        name = getConstantText(getConstantTokenArray(""));
        description = getConstantText(getConstantTokenArray(""));
        MESSAGES = new String[] {
                getConstantText(getConstantTokenArray("")),
                getConstantText(getConstantTokenArray("")),
                getConstantText(getConstantTokenArray("")),
                getConstantText(getConstantTokenArray("")),
                getConstantText(getConstantTokenArray("")),
                getConstantText(getConstantTokenArray(""))
        };
        Logger classLogger = Logger.getLogger(getConstantText(getConstantTokenArray("")));
        logger = classLogger;
    }

    /**
     * Returns null on every path, so no state reaches onMethodEndTracked, and that hook repeats
     * the thread, config and activity checks itself. Activity matching gets null for the thrown
     * exception and return value because neither exists yet.
     */
    public Object onMethodBeginTracked(Object instance, String class_name, String method_name, Object params[], int frig_id)
    {
        Object kept = null;
        try {
            if (CustomActivityUtil.isSpecialThread()) {
                return kept;
            }

            ExitCallConfig config = CustomActivityUtil.findPojoConfigAt(frig_id);
            if (!CustomActivityUtil.matchesActivity(config.getActivity(), instance, class_name, method_name, params,
                    null, null)) {
                return kept;
            }

            // configurations captured at method end are handled in onMethodEndTracked
            if (config.isCapturedOnMethodEnd()) {
                return kept;
            }
            processTrackedCall(instance, class_name, method_name, params, null, null, frig_id, config);
        } catch (Throwable t) {
            logger.error(MESSAGES[0], t);
        }
        return kept;
    }

    public void onMethodEndTracked(
            Object keep, Object instance, String class_name, String method_name, Object params[], Throwable thrown, Object ret_val, int frig_id)
    {
        try
        {
            if (CustomActivityUtil.isSpecialThread()) {
                return;
            }

            ExitCallConfig config = CustomActivityUtil.findPojoConfigAt(frig_id);
            // Activity matching at end still passes null for thrown and ret_val; only gathering
            // and the report condition later see the real values.
            if (!CustomActivityUtil.matchesActivity(config.getActivity(), instance, class_name, method_name, params,
                    null, null)) {
                return;
            }

            // Begin processes only when isCapturedOnMethodEnd is false and end only when it is
            // true, so for one config the call is handled in just one of the two hooks.
            if (config.isCapturedOnMethodEnd())
                processTrackedCall(instance, class_name, method_name, params, ret_val, thrown, frig_id, config);
        } catch (Throwable t) {
            logger.error(MESSAGES[0], t);
            return;
        }
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistryBoot.getActivityProducerMultiExitInterceptorId();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    /**
     * End-captured configs need ret_val, which feeds both gathering and the report condition.
     */
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    /**
     * Returns true only when the gathered data is a Collection or an array and has been iterated.
     * It returns false with no transaction context, with a transaction record already present,
     * with null gathered data, or with a single non-array object, which is never reported. Each
     * element goes through the item gatherer and only non-null results are reported. For example,
     * three elements where one gathers to null give two external calls.
     */
    private boolean processTrackedCall(Object instance, String class_name, String method_name, Object params[], Object ret_val, Throwable thrown, int frig_id, ExitCallConfig config)
            throws ClassNotFoundException, ReflectionException2
    {
        TransactionContext5 transaction_context = TransactionMonitorService3.getTransactionContext().getTransaction();
        if ((null == transaction_context) || (null != TransactionMonitorService3.getTransactionMonitor().getTransactionRecord())) {
            return false;
        }

        Object tracking_data = TransactionDataExtractor.gatherObject(instance, class_name, method_name, params, ret_val, config.getDataGathererConfig());

        if (null == tracking_data) {
            return false;
        }

        if ((tracking_data instanceof Collection)) {
            for (Iterator iterator = ((Collection) tracking_data).iterator(); iterator.hasNext(); ) {
                Object o = iterator.next();

                Object collectionItem = TransactionDataExtractor.gatherObject(o, class_name, method_name, params, ret_val, config.getItemGatherer());

                if (null != collectionItem) {
                    reportTrackedObject(collectionItem, config, transaction_context, instance, class_name, method_name, params, thrown, ret_val, frig_id);
                }

                // A nonzero AgentFlags.interceptionFlag stops the loop after the first element.
                if (AgentFlags.interceptionFlag != 0) break;
            }
            return true;
        }
        // The debug line shows the array through String.valueOf, which gives its type and hash
        // rather than its contents.
        if (ReflectionUtils.isArrayClass(tracking_data.getClass()))
        {
            if (logger.isDebugEnabled()) {
                logger.debug(MESSAGES[1] + String.valueOf(tracking_data));
            }
            Object[] array_of_items = (Object[])tracking_data;

            for (Object i : array_of_items) {
                Object collectionItem = TransactionDataExtractor.gatherObject(i, class_name, method_name, params, ret_val, config.getItemGatherer());

                if (null != collectionItem) {
                    reportTrackedObject(collectionItem, config, transaction_context, instance, class_name, method_name, params, thrown, ret_val, frig_id);
                }

                // Same early stop as the Collection loop.
                if (AgentFlags.interceptionFlag != 0) break;
            }
            return true;
        }

        return false;
    }

    /**
     * Opens one external call per item, passing call_name as both name arguments. The finally
     * block closes it with endExternalCall on every outcome: reported, rejected by the report
     * condition, early return, or exception. The report condition is tested against the
     * intercepted invocation, not the item. applyInvocation gets the exit handle returned by
     * beginExternalCall.
     */
    private void reportTrackedObject(Object tracked_object, ExitCallConfig config, TransactionContext5 transaction_context, Object instance, String class_name, String method_name, Object params[], Throwable thrown, Object ret_val, int frig_id)
            throws ClassNotFoundException, ReflectionException2
    {
        boolean is_debug_enabled = logger.isDebugEnabled();
        if (is_debug_enabled) {
            logger.debug(MESSAGES[5] + tracked_object);
        }

        ITransactionDemarcator transaction_demarcator = TransactionMonitorService3.getDemarcator();

        String call_name = buildExternalCallName(config, tracked_object, instance, class_name, method_name, params, thrown, ret_val);

        if (is_debug_enabled) {
            logger.debug(MESSAGES[3] + call_name);
        }
        String exit = transaction_demarcator.beginExternalCall(call_name, call_name, false);
        try {
            if (CustomActivityUtil.matchesActivity(config.getReportCondition(), instance, class_name, method_name, params,
                    thrown, ret_val)) {
                CustomActivityUtil.applyInvocation(tracked_object, exit, config, logger);
                // With the flag at zero, the method returns right after applying the invocation
                // and skips the MESSAGES[4] line; the finally block still runs.
                if (AgentFlags.interceptionFlag == 0) {
                    return;
                }
            }
            if (is_debug_enabled)
                logger.debug(MESSAGES[4]);
        }
        finally
        {
            transaction_demarcator.endExternalCall(false, null);
        }
    }

    /**
     * Extracts one string per name gatherer, in order, and joins the non-empty ones. Extraction
     * targets the tracked item when isNameFromTrackedObject is true, and otherwise the intercepted
     * instance. A null gatherer array or all-empty results fall back to MESSAGES[2].
     */
    private String buildExternalCallName(ExitCallConfig config, Object data_gather_target_object, Object instance, String class_name, String method_name, Object[] params, Throwable thrown, Object ret_val)
    {
        String borrowed = null;

        MethodInvocationDataGathererConfig[] data_gatherers = config.getNameGatherers();

        if (null != data_gatherers)
        {
            Object instance_to_use = data_gather_target_object;
            if (!config.isNameFromTrackedObject()) {
                instance_to_use = instance;
            }

            StringBuilder persist = new StringBuilder();

            for (int i = 0; i < data_gatherers.length; ++i) {
                MethodInvocationDataGathererConfig data_gatherer = data_gatherers[i];

                String string_to_insert = TransactionDataExtractor.extractString(instance_to_use, class_name, method_name, params, ret_val,
                        data_gatherer);

                if (StringUtils.isNotEmpty(string_to_insert)) {
                    if (persist.length() > 0) {
                        persist.append("");
                    }

                    persist.append(string_to_insert);
                }
                // A nonzero interception flag stops after the first gatherer.
                if (AgentFlags.interceptionFlag != 0) break;
            }

            borrowed = persist.toString();
        }

        if (StringUtils.isEmpty(borrowed))
        {
            borrowed = MESSAGES[2];
        }
        return borrowed;
    }

    /**
     * toCharArray returns a new array, so changing it in place never alters the literal. A
     * one-character input is XORed with 0x6f here and then with the position-0 key 0x47 in
     * getConstantText.
     */
    private static char[] getConstantTokenArray(String s) {
        char[] buffer = s.toCharArray();

        if (buffer.length == 1) {
            buffer[0] = (char)(buffer[0] ^ 0x6f);
        }
        return buffer;
    }

    /**
     * XORs each char in place with a key picked by position modulo 5, cycling 0x47, 0x7a, 0x23,
     * 0x3a, 0x6f, so position 5 uses 0x47 again. It then interns the result so equal texts share
     * one instance.
     */
    private static String getConstantText(char[] text) {
        for (int n = 0; n < text.length; ++n) {
            char ch = text[n];
            int key = 0x0;

            switch (n % 5) {
                case 0: key = 0x47; break;
                case 1: key = 0x7a; break;
                case 2: key = 0x23; break;
                case 3: key = 0x3a; break;
                case 4: key = 0x6f;
            }
            text[n] = (char) (ch ^ key);
        }
        return new String(text).intern();
    }
}
