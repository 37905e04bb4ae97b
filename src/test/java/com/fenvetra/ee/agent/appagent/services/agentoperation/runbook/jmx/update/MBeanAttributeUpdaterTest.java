/*
 * Checks bounded numeric updates of an MBean attribute through the platform MBean server. Each
 * test registers a fresh Pool under one fixed ObjectName and drives an MBeanAttributeUpdater
 * against it. It then reads the Pool's fields directly to confirm what changed. The registration
 * is removed after each test so the next test can register the same name again.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MBeanAttributeUpdaterTest {

    public interface PoolMBean {
        int getSize();
        void setSize(int size);
        String getLabel();
        void setLabel(String label);
    }

    public static class Pool implements PoolMBean {
        int size = 10;
        String label = "pool";
        public int getSize() { return size; }
        public void setSize(int size) { this.size = size; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
    }

    /**
     * The platform server is shared by the whole JVM, so without the unregister after each test
     * the next registerMBean under the same name would fail.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final Pool pool = new Pool();
    private ObjectName name;

    @BeforeEach
    void register() throws Exception {
        name = new ObjectName("test.runbook:type=Pool");
        server.registerMBean(new StandardMBean(pool, PoolMBean.class), name);
    }

    @AfterEach
    void unregister() throws Exception {
        server.unregisterMBean(name);
    }

    @Test
    void addsWithinTheMaximumAndRefusesPastIt() {
        MBeanAttributeUpdater updater = new MBeanAttributeUpdater();
        // Size starts at 10, so with 20 as the bound, adding 5 gives 15; the next call's 15 + 6 =
        // 21 would pass the bound.
        OperationResult added = updater.set(server, name, "Size", 20, 5);
        assertTrue(added.isSuccess());
        assertEquals(15, pool.size);

        OperationResult refused = updater.set(server, name, "Size", 20, 6);
        assertFalse(refused.isSuccess());
        assertEquals(15, pool.size, "a refused add leaves the attribute as it was");
    }

    @Test
    void subtractRefusesBelowTheMinimumAndNonNumericAttributesAreRefused() {
        MBeanAttributeUpdater updater = new MBeanAttributeUpdater();
        assertTrue(updater.subtract(server, name, "Size", 0, 10).isSuccess());
        assertEquals(0, pool.size);
        // Size is now 0, and 0 - 1 = -1 falls below the minimum of 0.
        assertFalse(updater.subtract(server, name, "Size", 0, 1).isSuccess());
        assertEquals(0, pool.size);

        OperationResult onText = updater.set(server, name, "Label", "z", "y");
        assertFalse(onText.isSuccess());
        assertEquals("pool", pool.label);
    }
}
