/*
 * STAND-IN for the factory of the application server's admin client (see JmxAdminClient): connects with the
 * properties the generator fills in, the credentials only when security is enabled.
 */
package stubs.websphere;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JmxAdminClientFactory {

    public static JmxAdminClient connect(Properties props) throws IOException {
        String type = props.getProperty(JmxAdminClient.CONNECTOR_TYPE, JmxAdminClient.CONNECTOR_JMX_RMI);
        if (!JmxAdminClient.CONNECTOR_JMX_RMI.equals(type)) {
            throw new IOException("unsupported connector type " + type);
        }
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + props.getProperty(JmxAdminClient.HOST)
                + ":" + props.getProperty(JmxAdminClient.PORT) + "/jmxrmi");
        Map<String, Object> env = new HashMap<String, Object>();
        if (Boolean.parseBoolean(props.getProperty(JmxAdminClient.SECURITY_ENABLED))) {
            env.put(JMXConnector.CREDENTIALS, new String[] {props.getProperty(JmxAdminClient.USERNAME),
                    props.getProperty(JmxAdminClient.PASSWORD)});
        }
        return new JmxAdminClient(JMXConnectorFactory.connect(url, env));
    }
}
