/*
 * STAND-IN for the application server's admin client, which no package registry serves.
 * WebsphereJMXConfigGenerator loads its admin client by reflection: a class whose public static String fields name
 * the connection properties, a factory taking those Properties, and on the client a query of MBean names, an
 * operation call and an attribute read. This class has just those, over a plain JMX remote connection
 * (service:jmx:rmi:///jndi/rmi://host:port/jmxrmi), so it works against any JVM that exposes remote JMX.
 * The generator names these classes, fields and methods under hidden (empty) literals; see README.
 */
package stubs.websphere;

import java.io.IOException;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXConnector;

public class JmxAdminClient {
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String CONNECTOR_TYPE = "connectorType";
    public static final String CONNECTOR_JMX_RMI = "jmx-rmi";
    public static final String SECURITY_ENABLED = "securityEnabled";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    private final JMXConnector connector;
    private final MBeanServerConnection connection;

    JmxAdminClient(JMXConnector connector) throws IOException {
        this.connector = connector;
        this.connection = connector.getMBeanServerConnection();
    }

    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) throws IOException {
        return connection.queryNames(name, query);
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
            throws IOException, JMException {
        return connection.invoke(name, operation, params, signature);
    }

    public Object getAttribute(ObjectName name, String attribute) throws IOException, JMException {
        return connection.getAttribute(name, attribute);
    }

    public void close() throws IOException {
        connector.close();
    }
}
