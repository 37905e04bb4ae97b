/*
 * Checks that the scrubbers mask values only for the kind of data each SensitiveDataConfig names.
 * Every config pairs a Type with a regex. scrubMap and scrubArray match keys of the requested Type
 * and replace the values in place. Scrubber applies a LOGS pattern to free text.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.util.ConfigLogListener;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ScrubberTest {

    @Test
    void sensitiveValuesAreHiddenByKindOfData() {
        Set<SensitiveDataConfig> configs = new HashSet<SensitiveDataConfig>();
        // Going by the asserts below, the pattern is matched against the key: "db.password"
        // matches, so its value becomes "****", while "db.user" is left alone.
        configs.add(new SensitiveDataConfig(SensitiveDataConfig.Type.SYSTEM_PROPERTIES, ".*password.*"));
        configs.add(new SensitiveDataConfig(SensitiveDataConfig.Type.LOGS, "secret-\\d+"));
        ConfigLogListener log = new ConfigLogListener(Logger.getLogger(ScrubberTest.class));
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber(configs, log);

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("db.password", "p");
        properties.put("db.user", "u");
        scrubber.scrubMap(properties, SensitiveDataConfig.Type.SYSTEM_PROPERTIES);
        assertEquals("****", properties.get("db.password"));
        assertEquals("u", properties.get("db.user"));

        Map<String, String> environment = new HashMap<String, String>();
        environment.put("password", "p");
        // No ENVIRONMENT_VARIABLES pattern exists, so the same key keeps its value.
        scrubber.scrubMap(environment, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
        assertEquals("p", environment.get("password"));

        String[] arguments = {"-Ddb.password=p", "-Ddb.user=u", "-Xmx1g"};
        // Only entries starting with "-D" are read as key=value. The key after the prefix is
        // matched and only the text after "=" is masked. "-Xmx1g" lacks the prefix and is
        // untouched.
        scrubber.scrubArray(arguments, SensitiveDataConfig.Type.SYSTEM_PROPERTIES, "-D");
        assertArrayEquals(new String[]{"-Ddb.password=****", "-Ddb.user=u", "-Xmx1g"}, arguments);

        // Here the matched text itself is replaced: "secret-42" becomes "****" inside the
        // sentence.
        assertEquals("token **** sent", new Scrubber(configs, log).scrub("token secret-42 sent"));
    }
}
