/*
 * Gathers the host, port and keyspace of a Cassandra client for the exit call in progress, so that
 * they can be reported through the getters below. The constructor calls readInfoFromClientObject.
 * That method first walks the client's protocol and transport fields by reflection to find a host
 * and port. It then takes the keyspace from IdentityLabelRegistry, where
 * CassandraKeyspaceInterceptor stores it when a keyspace is set on the same client object. Rack,
 * data center and cluster name are not tracked and are returned as null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.ACassandraCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.AbstractMatchPointRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RemoteEndpointIdentity;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.URL;

/**
 * Class that collects data regarding currently invoked exit call.
 * 
 *
 */
public class CassandraCurrentExitCall extends ACassandraCurrentExitCall {

	private String keySpace = null;
	
	private static final Logger logger = Logger.getLogger(decode(prepare("")));

	public static final String CASSANDRA = decode(prepare(""));

	private static final String[] STRINGS = {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))
	};

	/**
	 * @param interceptor exit call interceptor.
	 * @param cassandraClient cassandra client object.
	 */
	public CassandraCurrentExitCall(
			AbstractExitPointInterceptor interceptor, Object cassandraClient) {
		super(interceptor);
		readInfoFromClientObject(cassandraClient);
	}

	/**
	 * Once this returns normally, initialized is true even if the Thrift read failed, in which
	 * case host and port keep their fallback values.
	 */
	public void readInfoFromClientObject(Object cassandraClient) {		
		readInfoFromClientObjectThrift(cassandraClient);
		// The keyspace is null unless a keyspace was recorded earlier for this exact client
		// object.
		keySpace = IdentityLabelRegistry.getLabel(cassandraClient);
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[12] + keySpace);
		}		
		initialized = true;		
	}

	/**
	 * Determines whether we succeeded to read the info.
	 * @return boolean flag.
	 */
	public boolean isInitialized() {
		return initialized;
	}
	
	// thrift
	
	private boolean initialized = false;
	private String host = STRINGS[0];
	private String port = AbstractMatchPointRegistrar.NULL_SLOT;
	
	public void readInfoFromClientObjectThrift(Object cassandraClient) {
		// Sets the fallback before reading, so a failed or partial read leaves this value rather
		// than the field's initial one.
		host = STRINGS[6];
		if (cassandraClient != null) {
			try {
				Object iProt = ReflectionUtil.getFieldValue(cassandraClient,
						STRINGS[7]);
				if(iProt != null){
					Object transport = ReflectionUtil.getFieldValue(iProt,
							STRINGS[2]);
					
					Class clazz = transport.getClass();
					String simpleName = clazz.getSimpleName();

					// unwrap nested transports until one with host and port is found
					boolean hostPortIsRead = false;
					// The loop ends only through a break. Each matching wrapper type swaps
					// transport for an inner field and loops again, so nested wrappers are peeled
					// one layer per pass.
					while (hostPortIsRead == false) {
						// Classes are matched by the hash of their fully qualified name, so any
						// class whose name hashes to one of these constants takes that branch.
						int nameHash = transport.getClass().getName().hashCode();

						if (nameHash == RemoteEndpointIdentity.FIRST_UNWRAP_HASH) {
							transport = ReflectionUtil.getFieldValue(
									transport, STRINGS[1]);

							continue;
						}

						if (nameHash == RemoteEndpointIdentity.SECOND_UNWRAP_HASH) {
							transport = ReflectionUtil.getFieldValue(
									transport, STRINGS[5]);

							continue;
						}

						if (nameHash == RemoteEndpointIdentity.ADDRESS_HOLDER_HASH) {
							readHostAndPortFromTSocket(transport);
							
							break;
						}
						
						if (nameHash == RemoteEndpointIdentity.FOURTH_UNWRAP_HASH) {
							readHostAndPortFromTHttp(transport);
							
							break;
						}
						
						if (logger.isDebugEnabled()) {
							logger.debug(STRINGS[4] + transport.getClass());
						}
						
						break;
					}
				}
				// This is reached even when iProt is null, with host left at the fallback and port
				// still unset.
				initialized = true;
			} catch (ReflectionException2 exception2) {
				if (exception2.isSuppressed() == false) {					
					logger.error(STRINGS[3], exception2);
				} 
			}
		}
	}

	private void readHostAndPortFromTSocket(Object transport)
			throws ReflectionException2 {
		Object socket = ReflectionUtil.getFieldValue(transport,
				STRINGS[10]);

		InetAddress inetAddress = (InetAddress) ReflectionUtil.getFieldValue(
				socket, STRINGS[11]);
		// A null address keeps the earlier host, but the port is still read.
		if (inetAddress != null) {
			host = inetAddress.getHostName();
		}
		Object portObj = ReflectionUtil.getFieldValue(socket,
				STRINGS[9]);
		port = portObj.toString();
	}

	private void readHostAndPortFromTHttp(Object transport)
			throws ReflectionException2 {
		URL url = (URL) ReflectionUtil.getFieldValue(
				transport, STRINGS[8]);
		
		host = url.getHost();
		// URL.getPort returns -1 when the URL has no explicit port, so port becomes "-1" in that
		// case.
		port = String.valueOf(url.getPort());
	}

	@Override
	public String getOldFashionedCacheKey(Object client) {
		// Plain concatenation: host "db1", port "9160" and keyspace "ks" give "db19160ks", and a
		// null keyspace is appended as "null". The client argument is not used.
		return host + port + keySpace;
	}

	@Override
	public String getRack() {
		return null;
	}

	@Override
	public String getDataCenter() {
		return null;
	}

	@Override
	public String getKeyspace() {
		return keySpace;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getPort() {
		return port;
	}

	@Override
	public String getClusterName() {
		return null;
	}

	// Decoding of the masked string constants.
	private static char[] prepare(String s) {
		char[] cs = s.toCharArray();
		// Only one-character input gets this extra XOR with 0x11 before decode.
		if (cs.length == 1) {
			cs[0] ^= 0x11;
		}
		return cs;
	}

	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			// The key cycles with period 5, so positions 0 and 5 both use 112, and positions 1 and
			// 6 both use 57.
			switch (i % 5) {
				case 0:
					key = 112;
					break;
				case 1:
					key = 57;
					break;
				case 2:
					key = 54;
					break;
				case 3:
					key = 119;
					break;
				default:
					key = 17;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
