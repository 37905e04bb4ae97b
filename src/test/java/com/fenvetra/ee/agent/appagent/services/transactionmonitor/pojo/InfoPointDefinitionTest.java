/*
 * Checks how an installed information point compares with one received again. Equality goes by id
 * alone; a changed name keeps the binding and is copied in by updateFrom; a changed class or
 * parameter types requires rebinding.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InfoPointDefinitionTest {

    /**
     * Sets only the class name and parameter types on the method definition; the method name and
     * match type stay unset.
     */
    private static InfoPointDefinition point(String id, String name, String className, String... parameterTypes) {
        POJOMethodDefinition method = new POJOMethodDefinition();
        method.setClassName(className);
        method.setMethodParameterTypes(parameterTypes);
        InfoPointDefinition point = new InfoPointDefinition(id);
        point.setName(name);
        point.setMethodDefinition(method);
        return point;
    }

    @Test
    void sameMethodKeepsTheBindingAndTakesTheNewSettings() {
        InfoPointDefinition installed = point("7", "checkout", "shop.Cart", "int");
        InfoPointDefinition received = point("7", "checkout v2", "shop.Cart", "int");
        assertEquals(installed, received, "a point is known by its id");
        assertFalse(installed.needsRebinding(received));
        installed.updateFrom(received);
        assertEquals("checkout v2", installed.getName());

        // Both keep id 7; the first changes the class to shop.Basket and the second changes the
        // parameter from int to long, and each change alone forces rebinding.
        assertTrue(installed.needsRebinding(point("7", "checkout", "shop.Basket", "int")));
        assertTrue(installed.needsRebinding(point("7", "checkout", "shop.Cart", "long")));
    }
}
