/*
 * Checks that inlining bind values into SQL quotes each known named bind, including a quoted name,
 * and leaves a bind inside a string literal alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SqlBindInlinerTest {

    @Test
    void inlinesNamedAndQuotedBindsOutsideLiterals() {
        Map<String, String> binds = new HashMap<>();
        binds.put(":id", "42");
        binds.put(":\"Name\"", "bob");
        String sql = "select * from t where id = :id and name = :\"Name\" and note = ':id' and x = :missing";
        // Traced: :id becomes '42' and :"Name" becomes 'bob'; ':id' inside quotes stays as
        // written; :missing, absent from the map, becomes empty text.
        assertEquals("select * from t where id = '42' and name = 'bob' and note = ':id' and x = ",
                SqlBindInliner.inlineBindValues(sql, binds));
    }
}
