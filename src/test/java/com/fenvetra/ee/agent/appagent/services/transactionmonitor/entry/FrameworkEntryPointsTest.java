/*
 * Drives the Struts action, EJB and Spring bean interceptors directly, the way woven code would,
 * and checks that each begins a business transaction on the current thread and ends it. Setup
 * creates the three handlers against the JVM-wide monitor and places each in the static
 * entry-handler slot for its type. It then registers the transaction monitor service in the
 * kernel's config registry and starts it through the lifecycle manager. Each test first configures
 * its handler with onConfigChanged and drains earlier completions with takeCompleted. Only then
 * does it call begin and end, so the completed list it checks holds just its own transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.entry;

import com.fenvetra.ee.agent.appagent.kernel.KernelFixture;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EjbTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EjbTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringBeanContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringBeanEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.StrutsActionInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.StrutsTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts.StrutsActionMatchRule;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The framework entry points (Struts, EJB, Spring beans), each driven as the engine calls its interceptor, with the
 * entry handler the full kernel flavour registers for its type (FullAppKernel.registerTransactionPoints) and the
 * monitor started by the kernel against the stand-in controller. The handlers' custom match points are handed in as
 * their configuration parser makes them (the file's element names are hidden).
 */
class FrameworkEntryPointsTest {

    private static KernelFixture agent;
    private static TransactionMonitor monitor;
    private static StrutsTransactionService struts;
    private static EjbTransactionService ejbs;
    private static SpringBeanContext beans;

    @BeforeAll
    static void start() throws Exception {
        agent = new KernelFixture("appName=shop,tierName=web,nodeName=node-1");
        TransactionMonitor hub = TransactionMonitorService3.getTransactionMonitor();
        struts = new StrutsTransactionService(hub);
        TransactionMonitorService3.entryPointHandlers[TransactionEntryPointType.STRUTS_ACTION.ordinal()] = struts;
        ejbs = new EjbTransactionService(hub);
        TransactionMonitorService3.entryPointHandlers[TransactionEntryPointType.EJB.ordinal()] = ejbs;
        beans = new SpringBeanContext(hub);
        TransactionMonitorService3.entryPointHandlers[TransactionEntryPointType.SPRING_BEAN.ordinal()] = beans;

        // The kernel's bootstrap info is cast to ServiceConfigRegistry so the transaction monitor
        // can be added as an enabled service by class name.
        ServiceConfigRegistry registry = (ServiceConfigRegistry) agent.kernel.getConfigManager().getServiceBootstapInfo();
        // Empty sets and null for every other setting. Only the name and the implementing class
        // are given.
        registry.addEnabledService("transactionmonitor", TransactionMonitorService3.class.getName(),
                new HashSet<String>(), new HashSet<String>(), null, null, null, null);
        ((LifeCycleManager) agent.kernel.getLifeCycleManager()).startServices(Collections.singletonList("transactionmonitor"));
        monitor = TransactionMonitorService3.getTransactionMonitor();
        monitor.enable(); // the monitor is one per JVM: an earlier test's kernel disabled it when it stopped
    }

    @AfterAll
    static void stop() {
        agent.stop();
    }

    /**
     * Builds a config that is enabled, has discovery off and no exclude rules, and holds one
     * custom match point. The name passed in is what the tests later expect as the business
     * transaction's name.
     */
    private static TransactionMatchPointConfig customMatchPoint(String name,
            com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule rule) {
        return new TransactionMatchPointConfig(true, new MatchPointDiscoveryConfig(false, null, new ExcludeRule[0]),
                Collections.singleton(new CustomMatchPointDefinition(name, rule)));
    }

    /** The application's Struts 2 action. */
    public static class CheckoutAction {
    }

    /** A Struts 2 action invocation begins the business transaction its action-class rule names, and ends it. */
    @Test
    void strutsActionInvocationIsATransaction() throws Exception {
        // The rule matches on the action's fully qualified class name by equality. The rule is off
        // until setEnabled(true) is called.
        StrutsActionMatchRule rule = new StrutsActionMatchRule();
        rule.setEnabled(true);
        rule.setActionClassName(new StringMatch(StringMatchType.EQUALS, CheckoutAction.class.getName()));
        struts.onConfigChanged(customMatchPoint("Checkout", rule));
        StrutsActionInterceptor2 entry = new StrutsActionInterceptor2();
        // The invocation is a plain object. The action instance is the first element of args, and
        // its class is what the rule compares.
        Object invocation = new Object();
        Object[] args = {new CheckoutAction(), new Object()};
        // Drains completions from earlier tests, so the final assertion sees only this test's
        // transaction.
        monitor.takeCompleted();

        // The same params array and trailing 31 go to both the begin and the end call. The
        // returned state is handed back to the end call.
        Object state = entry.onMethodBeginTracked(invocation, "DefaultActionInvocation", "invokeActionOnly", args, 31);
        TransactionContext5 running = monitor.getCurrentTransaction();
        assertNotNull(running, "begun");
        assertEquals("Checkout", running.getBusinessTransaction().getName());
        // "success" is passed as the invoked method's return value.
        entry.onMethodEndTracked(state, invocation, "DefaultActionInvocation", "invokeActionOnly", args, null, "success", 31);

        assertNull(monitor.getCurrentTransaction(), "ended");
        // Equality with a singleton list means exactly one transaction completed, and it is the
        // very context that was running.
        assertEquals(Collections.singletonList(running), monitor.takeCompleted());
    }

    /** The application's enterprise bean. */
    public static class OrderBean {
    }

    /**
     * An EJB business call, as the container's invocation hands it to the EJB interceptor (the bean, the
     * invocation context), begins the business transaction of the bean's class match point; the call's end ends it.
     */
    @Test
    void ejbBusinessCallIsATransaction() throws Exception {
        EJBMatchRule rule = new EJBMatchRule();
        rule.setEnabled(true);
        // Matches the bean's class name exactly. The same name is passed as the target class name
        // in the begin and end calls below.
        rule.setClassName(new StringMatch(StringMatchType.EQUALS, OrderBean.class.getName()));
        ejbs.onConfigChanged(customMatchPoint("Order bean", rule));
        EjbTransactionInterceptor entry = new EjbTransactionInterceptor();
        OrderBean bean = new OrderBean();
        // The bean is the first parameter, followed by an invocation-context object.
        Object[] params = {bean, new Object()};
        monitor.takeCompleted();

        Object state = entry.onMethodBeginTracked(bean, OrderBean.class.getName(), "placeOrder", params, 41);
        TransactionContext5 running = monitor.getCurrentTransaction();
        assertNotNull(running, "begun");
        assertEquals("Order bean", running.getBusinessTransaction().getName());
        entry.onMethodEndTracked(state, bean, OrderBean.class.getName(), "placeOrder", params, null, null, 41);

        assertNull(monitor.getCurrentTransaction(), "ended");
        assertEquals(Collections.singletonList(running), monitor.takeCompleted());

        // a call on a bean the match point does not name begins none
        Object other = new Object();
        // A plain Object's class matches no rule, so no transaction begins. The returned state is
        // still passed to the end call, which must then end nothing.
        Object none = entry.onMethodBeginTracked(other, Object.class.getName(), "placeOrder", new Object[]{other, null}, 42);
        assertNull(monitor.getCurrentTransaction(), "no match point names it");
        entry.onMethodEndTracked(none, other, Object.class.getName(), "placeOrder", new Object[]{other, null}, null, null, 42);
        // An empty completed list confirms that the unmatched call neither began nor completed a
        // transaction.
        assertTrue(monitor.takeCompleted().isEmpty());
    }

    /** The application's annotated controller bean. */
    public static class OrderController {
        public void place() {
        }
    }

    /**
     * A call of an annotated controller bean's method begins a discovered business transaction named by the
     * Spring handler's naming scheme after the bean and its method (EntryPointNameBuilder: the mapping annotation's
     * names and the separator are hidden, so class and method are joined as they are); the call's end ends it.
     */
    @Test
    void springBeanCallIsADiscoveredTransaction() throws Exception {
        // Discovery is on and uses the Spring handler's own naming scheme, looked up with a null
        // argument, with no exclude rules.
        AgentMatchPointDiscoveryConfig discovery = new AgentMatchPointDiscoveryConfig(true,
                beans.getConfig().getNamingScheme(null), new ExcludeRule[0],
                org.apache.log4j.Logger.getLogger(FrameworkEntryPointsTest.class));
        // A default naming config, with no scheme type set.
        discovery.setNamingConfig(new DiscoveryNamingConfig());
        // No custom match points, so only discovery can name the transaction.
        beans.onConfigChanged(new TransactionMatchPointConfig(true, discovery, null));
        SpringBeanEntryInterceptor entry = new SpringBeanEntryInterceptor();
        OrderController controller = new OrderController();
        // place() takes no arguments, so the parameter array is empty.
        Object[] params = {};
        monitor.takeCompleted();

        Object state = entry.onMethodBeginTracked(controller, OrderController.class.getName(), "place", params, 51);
        TransactionContext5 running = monitor.getCurrentTransaction();
        assertNotNull(running, "begun");
        // The name is the nested class's simple name followed by the method name with no
        // separator: "OrderController" + "place". It does not use the binary name
        // FrameworkEntryPointsTest$OrderController.
        assertEquals("OrderControllerplace", running.getBusinessTransaction().getName());
        entry.onMethodEndTracked(state, controller, OrderController.class.getName(), "place", params, null, null, 51);

        assertNull(monitor.getCurrentTransaction(), "ended");
        assertEquals(Collections.singletonList(running), monitor.takeCompleted());
    }
}
