/*
 * Fills in the full application kernel on top of BaseKernel. registerTransactionPoints places
 * concrete monitors into the entry-point and exit-point arrays, each slot chosen by an enum
 * ordinal. It then adds keyed custom exit points: four fixed ones, plus those named by annotated
 * CustomExitPointTypes fields. The other overrides fix the transaction and entry-point type to
 * POJO, limit the directory added to a tier bundle, supply a FullBciEngine, add four hotspot
 * counters and reuse the context's thread. Fixed text for map keys, error prefixes, a bundle label
 * and the kernel name comes from a table built once at class load. A nonzero AgentFlags.mode flips
 * AgentFlags.toggle and stops the annotation scan after one field.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.FullBciEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractToggleableService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EjbTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringBeanContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.StrutsTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AWSExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AmazonExitPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AmazonTransactionConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BinaryRemotingMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.WebSocketExitPointService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsLegacyMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiExitPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServicesConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServicesTransactionService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBciEngine;
import com.fenvetra.proto.MetricConstants;
import com.fenvetra.ee.util.ZipBundle;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.ExitPointImplementation;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CustomExitPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class FullAppKernel extends BaseKernel {

    /**
     * Nine strings built by decode. Entries 0 to 2 prefix exception messages, 3 to 6 key the fixed
     * custom exit points, 7 labels the bundled directory and 8 is the kernel name.
     */
    private static final String[] decodedStrings;

    static {
        String[] strings = new String[9];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        // The final field is assigned once, after all nine entries are filled.
        decodedStrings = strings;
    }


    @Override
    public void registerTransactionPoints(EntryPointHandler[] entryPoints,
                                          ExitPointDiscoverer[] exitPoints,
                                          ActiveRequestMap<String, ExitPointDiscoverer> customExitPoints,
                                          TransactionMonitor context) {
        // Mode is sampled before the superclass runs, so the toggle decision at the end uses this
        // value even if the flag changes in between.
        int mode = AgentFlags.mode;
        // The superclass fills its defaults first, and each assignment below replaces whatever it
        // stored in the same slot. Indexes are enum ordinals, so each array must be at least as
        // long as its enum's value count, or the store throws ArrayIndexOutOfBoundsException.
        super.registerTransactionPoints(entryPoints, exitPoints, customExitPoints, context);
        entryPoints[TransactionEntryPointType.SERVLET.ordinal()] = new ServletTransactionMonitor();
        entryPoints[TransactionEntryPointType.EJB.ordinal()] = new EjbTransactionService(context);
        entryPoints[TransactionEntryPointType.POJO.ordinal()] = new PojoTransactionService(context);
        entryPoints[TransactionEntryPointType.STRUTS_ACTION.ordinal()] = new StrutsTransactionService(context);
        entryPoints[TransactionEntryPointType.JMS.ordinal()] = new JmsTransactionService(context);
        entryPoints[TransactionEntryPointType.SPRING_BEAN.ordinal()] = new SpringBeanContext(context);
        entryPoints[TransactionEntryPointType.WEB_SERVICE.ordinal()] = new WebServicesTransactionService(context);
        entryPoints[TransactionEntryPointType.BINARY_REMOTING.ordinal()] = new BinaryRemotingMonitor(context);

        // Exit-point slots are indexed by TransactionExitPointType ordinals. These monitors are
        // built without the transaction context.
        exitPoints[TransactionExitPointType.JMS.ordinal()] = new JmsTransactionMonitorService();

        exitPoints[TransactionExitPointType.JDBC.ordinal()] = new JdbcTransactionService();
        exitPoints[TransactionExitPointType.HTTP.ordinal()] = new HttpTransactionMonitorService();
        exitPoints[TransactionExitPointType.RMI.ordinal()] = new RmiExitPointConfigurator();
        exitPoints[TransactionExitPointType.WEB_SERVICE.ordinal()] = new WebServicesConfigurator();

        exitPoints[TransactionExitPointType.MQ.ordinal()] = new JmsLegacyMonitor();
        exitPoints[TransactionExitPointType.THRIFT.ordinal()] = new InstrumentationRule();

        exitPoints[TransactionExitPointType.RABBITMQ.ordinal()] = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqConfigurableService();

        exitPoints[TransactionExitPointType.NETWORK.ordinal()] = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkExitPointService();

        exitPoints[TransactionExitPointType.WEBSOCKET.ordinal()] = new WebSocketExitPointService();


        // Four fixed custom exit points, keyed by table entries 5, 4, 3 and 6.
        customExitPoints.put(decodedStrings[5], new AmazonExitPointConfigurator());
        customExitPoints.put(decodedStrings[4], new AmazonTransactionConfigurator());
        customExitPoints.put(decodedStrings[3], new AWSExitPointDelegate());
        customExitPoints.put(decodedStrings[6], new MongoDBExitPointDelegate());

        // Runs after the fixed registrations and adds further entries to the same map.
        registerAnnotatedExitPoints(customExitPoints);

        // Each call with a nonzero mode inverts the toggle, so two such calls restore it.
        // ControllerMetricReporter bumps AgentFlags.counter only while the toggle is set.
        if (mode != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    /**
     * Instantiates the exit point classes named by the annotated constants.
     */
    private void registerAnnotatedExitPoints(ActiveRequestMap<String, ExitPointDiscoverer> customExitPoints) {
        int mode = AgentFlags.mode;
        List<Field> customExitPointFields;
        // The cast through a raw List lets the reflection result be used as List<Field>; each
        // element's type is checked only when the loop reads it.
        customExitPointFields = (List<Field>) (List) ReflectionUtil.getFields(CustomExitPointTypes.class);

        for (Field field : customExitPointFields) {
            ExitPointImplementation exitPointAnnotation = field.getAnnotation(ExitPointImplementation.class);
            try {

                // A null argument reads the field as a static value. A null value or a missing
                // ExitPointImplementation annotation leaves the field unregistered.
                Object exitPointName = field.get(null);
                if (exitPointAnnotation != null && exitPointName != null) {
                    final String exitPointImplClass = exitPointAnnotation.className();
                    // The named class is loaded and built with its no-argument constructor. It
                    // must be an AbstractToggleableService, or the cast throws an uncaught
                    // ClassCastException.
                    Class<?> exitPointClass = Class.forName(exitPointImplClass);

                    AbstractToggleableService instance = (AbstractToggleableService) exitPointClass.newInstance();
                    // The map key is the field's value as text, not the field's name.
                    customExitPoints.put(exitPointName.toString(), instance);

                }

            } catch (IllegalAccessException e) {
                // Each checked reflection failure is rethrown as a RuntimeException that keeps the
                // cause, so one bad field aborts the whole scan.
                throw new RuntimeException(decodedStrings[1] + field.getName(), e);
            } catch (ClassNotFoundException cnfe) {
                // The annotation is non-null here, because class loading only happens inside the
                // guarded branch.
                throw new RuntimeException(decodedStrings[2] + exitPointAnnotation.className(), cnfe);
            } catch (InstantiationException ie) {
                throw new RuntimeException(decodedStrings[0] + exitPointAnnotation.className(), ie);
            }
            // With a nonzero mode the loop stops after the first field, whether or not that field
            // produced an exit point.
            if (mode != 0) {
                break;
            }
        }
    }


    @Override
    public BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    public void applyFileLimits(File[] tierRootDir, ZipBundle tierZipBundle, File startMarker, FileFilter fileFilter) {
        // The size argument evaluates to 2560 * 50 * 1024 = 131,072,000, which fits in an int.
        tierZipBundle.addDirectory(tierRootDir, 2560 * 50 * 1024, decodedStrings[7]);
    }


    @Override
    public IBciEngine createBciEngine(String fpath, String nodeName) {
        // Each call builds a new engine instance.
        return new FullBciEngine();
    }

    @Override
    public void addPerformanceCounters(Map<BTPerformanceCounterType, String> map) {
        // The superclass entries go in first. Per Map.put, the four hotspot mappings then replace
        // any value the superclass stored under the same key.
        super.addPerformanceCounters(map);
        map.put(BTPerformanceCounterType.HOTSPOT_CALLCOUNT, MetricConstants.HOTSPOT_CALLCOUNT_METRIC);
        map.put(BTPerformanceCounterType.HOTSPOT_SNAP_COUNT, MetricConstants.HOTSPOT_SNAP_COUNT_METRIC);
        map.put(BTPerformanceCounterType.HOTSPOT_SNAP_SENT_COUNT, MetricConstants.HOTSPOT_SNAP_SENT_COUNT_METRIC);
        map.put(BTPerformanceCounterType.HOTSPOT_SNAP_DROP_COUNT, MetricConstants.HOTSPOT_SNAP_DROP_COUNT_METRIC);
    }

    @Override
    public Thread createThread(TransactionContext5 btContext) {
        // No thread is created; the thread the context already holds is returned.
        return btContext.getThread();
    }

    @Override
    public String getKernelName() {
        return decodedStrings[8];
    }

    /**
     * XOR-decodes an obfuscated string literal.
     */
    private static String decode(String encoded) {
        // toCharArray copies, so the argument is untouched. Each char is XORed with a key chosen
        // by index modulo 5 from 71, 25, 38, 86 and 117; index 7 gives 7 % 5 = 2 and key 38.
        // Running decode on its own output restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

}
