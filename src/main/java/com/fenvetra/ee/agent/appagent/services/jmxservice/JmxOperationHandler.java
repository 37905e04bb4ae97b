/*
 * Serves JMX requests that arrive as transient events: listing MBean server domains, querying
 * MBeans with their attributes and operations, setting one attribute, and invoking one operation.
 * handleOperation parses each event's operation name, hands it to a private helper, and wraps the
 * outcome in a TransientEventData that copies the request's operation, op id, session id and
 * session type; a throwable is turned into an error response instead. Query and set paths find
 * their servers through getServersForDomain, which caches the domain-to-server map from
 * MBeanServerRegistry and reloads it on a miss. collectBeans then walks the matching names under
 * the maxBeans and maxAttributes caps and the beanFilters rules. Per-session state is activeKey
 * plus a lazily built query context and object names, which stopSession resets.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.MBeanServerRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ParameterConverter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.RuleFilter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereMBeanHandler;
import com.fenvetra.ee.agent.commonservices.ServiceUplinkChannel;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;

import com.fenvetra.ee.controller.api.dto.jmx.Domains;
import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanExecuteOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationParameter;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationResult;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanSetAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * One instance serves the JMX session type; its caches and session fields are plain instance state
 * that later calls reuse.
 */
public class JmxOperationHandler implements TransientOperationHandler {

	/**
	 * Key of the current session, set by onSessionChanged and cleared by stopSession; isActive and
	 * getSessionId read it.
	 */
	private String activeKey = null;
	private static final Logger LOGGER;
	/**
	 * Per-server cap on beans returned by one collectBeans call; it is volatile static so a change
	 * from another thread reaches the next query.
	 */
	public static int DEFAULT_MAX_BEANS = 1000;
	public static volatile int maxBeans = DEFAULT_MAX_BEANS;
	/**
	 * Cap on the declared attribute count of a single bean; a bean above it is returned with no
	 * attributes at all rather than a partial list.
	 */
	public static int DEFAULT_MAX_ATTRIBUTES = 500;
	public static volatile int maxAttributes = DEFAULT_MAX_ATTRIBUTES;

	/**
	 * Shared zero-length arrays handed to helper classes through getEmptyObjects and
	 * getEmptyStrings, so callers need not allocate their own.
	 */
	private static final String[] EMPTY_STRINGS = new String[0];
	private static final Object[] EMPTY_OBJECTS = new Object[0];
	
	/**
	 * Queries whose domain equals agentDomain, ignoring case, go to the agent-bean path, and
	 * SET_ATTR and EXEC leave objects in this domain untouched; legacyDomain selects the
	 * reflective query path, and serverType is compared with JmxService.appServerType to choose
	 * the WebSphere handler.
	 */
	public static final String agentDomain = decodeString(toCharArrayXor(""));
	public static final String legacyDomain = decodeString(toCharArrayXor(""));
	public final static String serverType = decodeString(toCharArrayXor(""));

	/**
	 * Both names are built lazily by queryAgentBeans; stopSession resets only serverObjectName, so
	 * systemObjectName survives across sessions.
	 */
	private ObjectName systemObjectName;
	private ObjectName serverObjectName;

	/**
	 * Reused across queryAgentBeans calls, with its server, objectName and query fields
	 * overwritten for each server before the reflective call.
	 */
	private AgentBeanQueryAction queryContext;
	private com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.MBeanServerRegistry serverRegistry;
	/**
	 * Domain-to-servers map, replaced as a whole by getServerMap results and never changed in
	 * place here, so readers see either the old map or the new one.
	 */
	private volatile Map<String, Set<MBeanServer>> serversByDomain;
	/**
	 * Created on the first agent-domain query that runs while serverType matches the application
	 * server type, then kept for later queries.
	 */
	private WebSphereMBeanHandler websphereHandler = null;
	/**
	 * Rules checked in list order; collectBeans applies only the first whose matcher accepts the
	 * object name, and the default empty list excludes nothing.
	 */
	public static volatile List<com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.RuleFilter> beanFilters = Collections.emptyList();
	/**
	 * Runs EXEC operations as scheduled tasks so the caller can wait with a timeout.
	 */
	private final EnvironmentInfo scheduler;

	public JmxOperationHandler(EnvironmentInfo sch) {
		this.scheduler = sch;
	}

	public TransientOperationConstants.SESSION_TYPE getSessionType() {
		return TransientOperationConstants.SESSION_TYPE.JMX;
	}

	/**
	 * Despite the name, the events are processed on the calling thread; the uplink is called only
	 * when at least one event produced a result.
	 */
	public void scheduleOperations(Set<TransientEvent> events, ServiceUplinkChannel responseHandler) {
		Set<TransientEventData> results = processOperations(events);
		if (!results.isEmpty()) {
			responseHandler.sendResults(results);
		}
	}

	public void scheduleOperation(TransientEvent event, ServiceUplinkChannel responseHandler) {
		scheduleOperations(Collections.singleton(event), responseHandler);
	}

	/**
	 * Never lets an exception escape: every failure inside the try, including a bad cast of the
	 * first parameter or a malformed object name, becomes a response that carries the exception
	 * message.
	 */
	public TransientEventData handleOperation(TransientEvent event) {
		// AgentFlags.bypass is read once per call; while it is set, the parameter loop below
		// appends nothing.
		boolean noBypass = !AgentFlags.bypass;
		try {
			// The message is built only when debug logging is on, and each parameter is appended
			// according to whether it is a query, a set-attribute or an execute request.
			if (LOGGER.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append(ENCODED_STRINGS[7]).append(event.getOperation())
						.append(ENCODED_STRINGS[11])
						.append(event.getSessionType())
						.append(ENCODED_STRINGS[5]).append(event.getSessionId())
						.append(ENCODED_STRINGS[6]).append(ENCODED_STRINGS[12])
						.append(event.getOpId()).append(ENCODED_STRINGS[9]);

				if (event.getNvpList() != null) {
					for (int i = 0; noBypass && i < event.getNvpList().length; i++) {
						if (i > 0)
							sb.append(ENCODED_STRINGS[8]);

						Object parameter = event.getNvpList()[i];

						if (noBypass && parameter instanceof MBeanQuery) {
							MBeanQuery q = (MBeanQuery) parameter;
							sb.append(ENCODED_STRINGS[13]).append(q)
									.append("");
						}

						if (noBypass && parameter instanceof MBeanSetAttribute) {
							MBeanSetAttribute m = (MBeanSetAttribute) parameter;
							sb.append(ENCODED_STRINGS[0]).append(m)
									.append("");
						}

						if (noBypass && parameter instanceof MBeanExecuteOperation) {
							MBeanExecuteOperation m = (MBeanExecuteOperation) parameter;
							sb.append(ENCODED_STRINGS[4]).append(m)
									.append("");
						}
					}
				}

				sb.append(ENCODED_STRINGS[2]);
				LOGGER.debug(sb.toString());
			}

			// If parseEnum yields null for an unknown name, switching on it throws
			// NullPointerException, which the Throwable handler turns into an error response.
			TransientOperationConstants.OPERATIONS operation = ConfigKeys.parseEnum(TransientOperationConstants.OPERATIONS.class,
							event.getOperation());

			switch (operation) {

			case GET_MBEAN_SERVER_DOMAINS:
				// Listing domains always reloads the server map, so later lookups in this session
				// use the fresh map too.
				serversByDomain = getServerMap();
				Domains domains = new Domains();
				domains.setDomains(serversByDomain.keySet().toArray(
						new String[serversByDomain.keySet().size()]));

				TransientEvent resp = new TransientEventData();
				resp.setOperation(event.getOperation());
				resp.setOpId(event.getOpId());
				resp.setSessionId(event.getSessionId());
				resp.setSessionType(event.getSessionType());
				resp.setData(new ITransientOperationResult[] { domains });

				return (TransientEventData) resp;

			case QUERY:
				ITransientOperationParameters[] parms = event.getNvpList();
				MBean[] mbeans = null;
				// Only the first parameter is used, and it must be an MBeanQuery. With no
				// parameters, mbeans stays null and an empty array is sent.
				if (null != parms && parms.length > 0) {
					Object parm = parms[0];
					MBeanQuery q = (MBeanQuery) parm;
					// Routing by domain, ignoring case: the agent domain goes to the WebSphere
					// handler or queryAgentBeans, the legacy domain to the reflective path of
					// queryMBeans, and any other domain to the direct path.
					if (agentDomain.equalsIgnoreCase(q.getDomain())) {
						if (serverType
								.equals(JmxService.appServerType)) {
							if (null == websphereHandler) {
								websphereHandler = new WebSphereMBeanHandler(
										new ConfigLogListener(LOGGER));
							}
							mbeans = websphereHandler.queryMBeans(q);
						} else {
							mbeans = queryAgentBeans(q);
						}
					} else if (legacyDomain.equalsIgnoreCase(q.getDomain())) {
						mbeans = queryMBeans(event, true);
					} else {
						mbeans = queryMBeans(event, false);
					}
				}

				TransientEvent beanResult = new TransientEventData();
				beanResult.setOperation(event.getOperation());
				beanResult.setOpId(event.getOpId());
				beanResult.setSessionId(event.getSessionId());
				beanResult.setSessionType(event.getSessionType());

				beanResult
						.setData(mbeans == null ? new MBean[0] : mbeans);

				return (TransientEventData) beanResult;

			case SET_ATTR:
				parms = event.getNvpList();
				// Exactly one result slot; it stays null when there are no parameters or the
				// target is in the agent domain.
				ITransientOperationResult[] results = new MBeanOperationResult[1];
				if (null != parms && parms.length > 0) {
					Object parameter = parms[0];
					MBeanSetAttribute mSetAttr = (MBeanSetAttribute) parameter;
					// A malformed name throws MalformedObjectNameException here, before any server
					// is touched.
					ObjectName on = new ObjectName(mSetAttr.getObjectName());
					if (!agentDomain.equalsIgnoreCase(on.getDomain())) {
						results[0] = setMBeanAttribute(mSetAttr);
					}
				}

				TransientEvent setResult = new TransientEventData();
				setResult.setOperation(event.getOperation());
				setResult.setOpId(event.getOpId());
				setResult.setSessionId(event.getSessionId());
				setResult.setSessionType(event.getSessionType());
				setResult.setData(results);
				return (TransientEventData) setResult;

			case EXEC:
				parms = event.getNvpList();
				// Same shape as SET_ATTR: one slot, left null for agent-domain objects.
				ITransientOperationResult[] opResults = new MBeanOperationResult[1];
				if (null != parms && parms.length > 0) {
					Object parameter = parms[0];
					MBeanExecuteOperation mExecOp = (MBeanExecuteOperation) parameter;
					ObjectName on = new ObjectName(mExecOp.getObjectName());
					if (!agentDomain.equalsIgnoreCase(on.getDomain())) {
						opResults[0] = executeMBeanOperation(mExecOp);
					}
				}

				TransientEvent execOp = new TransientEventData();
				execOp.setOperation(event.getOperation());
				execOp.setOpId(event.getOpId());
				execOp.setSessionId(event.getSessionId());
				execOp.setSessionType(event.getSessionType());
				execOp.setData(opResults);
				return (TransientEventData) execOp;
			// A null return is dropped by processOperations, so no response is sent for operations
			// other than the four handled here.
			default:
				return null;
			}
		} catch (Throwable e) {
			StringBuilder sb = new StringBuilder();
			sb.append(ENCODED_STRINGS[1]).append(event.getOperation())
					.append(ENCODED_STRINGS[11])
					.append(event.getSessionType()).append(ENCODED_STRINGS[5])
					.append(event.getSessionId()).append(ENCODED_STRINGS[10])
					.append(event.getOpId()).append(ENCODED_STRINGS[3]);
			String msg = sb.toString();

			LOGGER.error(msg, e);

			TransientEvent resp = new TransientEventData();
			resp.setOperation(event.getOperation());
			resp.setOpId(event.getOpId());
			resp.setSessionId(event.getSessionId());
			resp.setSessionType(event.getSessionType());
			resp
					.setData(new MBean[0]);
			resp.setExceptionMessage(msg + e.getMessage());
			return (TransientEventData) resp;
		}
	}

	/**
	 * Schedules the task with zero delay and blocks on it for up to 10000 units of
	 * ScheduledTask.get; a timeout or any other failure becomes an error result instead of an
	 * exception.
	 */
	private MBeanOperationResult executeMBeanOperation(MBeanExecuteOperation op) {
		MBeanOperationTask task = new MBeanOperationTask(this, op);
		ScheduledTask st = this.scheduler.schedule(task, 0L, AgentTimeUnit.SECONDS);

		MBeanOperationResult result = null;
		try {
			result = (MBeanOperationResult) st.get(10000L);
		} catch (TimeoutException e) {
			result = new MBeanOperationResult(true, ENCODED_STRINGS[65] + op + ENCODED_STRINGS[64] + e.getMessage());

			LOGGER.error(ENCODED_STRINGS[65] + op + ENCODED_STRINGS[63], e);
		} catch (Throwable t) {
			result = new MBeanOperationResult(true, ENCODED_STRINGS[65] + op + ENCODED_STRINGS[62] + t.getMessage());

			LOGGER.error(ENCODED_STRINGS[65] + op + ENCODED_STRINGS[62], t);
		}
		return result;
	}

	/**
	 * Writes the attribute on every server registered for the object's domain, converting the
	 * value separately for each server. An unknown domain gives an empty server set and still a
	 * success result. The first failure ends the loop with an error result, and servers already
	 * written keep the new value.
	 */
	private MBeanOperationResult setMBeanAttribute(MBeanSetAttribute mSetAttr) {
		MBeanOperationResult result = null;
		boolean noBypass = !AgentFlags.bypass;
		try {
			ObjectName on = new ObjectName(mSetAttr.getObjectName());
			Set<?> servers = getServersForDomain(on.getDomain());
			for (Iterator<?> i = servers.iterator(); noBypass && i.hasNext();) {
				MBeanServer server = (MBeanServer) i.next();
				Object object = ParameterConverter.convertValue(
						mSetAttr.getAttributeName(), mSetAttr.getValue(), on,
						server);
				Attribute a = new Attribute(mSetAttr.getAttributeName(), object);
				server.setAttribute(on, a);
			}

			result = new MBeanOperationResult(false, "");
		} catch (Exception e) {
			result = new MBeanOperationResult(true, e.getMessage());
			LOGGER.error(ENCODED_STRINGS[40] + mSetAttr.toString(), e);
		}
		return result;
	}

	/**
	 * Builds an optional QueryExp and an object-name pattern from the first parameter, then
	 * gathers beans from every server of the pattern's domain. It returns null when the event has
	 * no parameters.
	 */
	private MBean[] queryMBeans(TransientEvent e, boolean useReflection)
			throws MalformedObjectNameException {
		boolean noBypass = !AgentFlags.bypass;

		ITransientOperationParameters[] parms = e.getNvpList();
		if (null != parms && parms.length > 0) {
			Object parm = parms[0];
			MBeanQuery query = (MBeanQuery) parm;
			QueryExp queryExp = null;
			QueryExpression[] queryExpressions = query.getQueryExpressions();
			// Expressions fold left. Three expressions e1, e2, e3 with the AND-matching operator
			// become and(and(e1, e2), e3). If the operator matches neither entry, queryExp stays
			// null, and queryNames then filters by name only.
			if (null != queryExpressions && queryExpressions.length > 0) {
				if (ENCODED_STRINGS[27].equals(query
						.getQueryLogicalOperator())) {
					int size = queryExpressions.length;
					queryExp = toQueryExp(queryExpressions[0]);
					for (int i = 1; i < size; i++) {
						queryExp = Query.and(queryExp,
								toQueryExp(queryExpressions[i]));
						if (!noBypass) {
							break;
						}
					}
				} else if (ENCODED_STRINGS[24].equals(query
						.getQueryLogicalOperator())) {
					int size = queryExpressions.length;
					queryExp = toQueryExp(queryExpressions[0]);
					for (int i = 1; i < size; i++) {
						queryExp = Query.or(queryExp,
								toQueryExp(queryExpressions[i]));
						if (!noBypass) {
							break;
						}
					}
				}
			}

			// With no MBean pattern, namesOnly is set so each bean is returned with its name only,
			// skipping per-bean introspection.
			boolean namesOnly = false;
			StringBuilder sbb = new StringBuilder();
			sbb.append(query.getDomain()).append("");
			if (!StringUtils.isEmpty(query.getMbeanPattern())) {
				sbb.append(query.getMbeanPattern());
				if (!noBypass) {
					sbb.append("");
					namesOnly = true;
				}
			} else {
				sbb.append("");
				namesOnly = true;
			}

			if (LOGGER.isDebugEnabled() && namesOnly) {
				LOGGER.debug(ENCODED_STRINGS[25]);
			}

			String pattern = sbb.toString();

			// A malformed pattern throws MalformedObjectNameException, which this method declares
			// and handleOperation reports.
			ObjectName oname = new ObjectName(pattern);

			// Servers are found by the parsed domain, so a domain unknown to the registry yields
			// an empty set and an empty result.
			Set<?> servers = getServersForDomain(oname.getDomain());
			if (LOGGER.isDebugEnabled()) {
				StringBuilder message = new StringBuilder();
				message.append(ENCODED_STRINGS[18]).append(oname.getDomain())
						.append(ENCODED_STRINGS[30]);
				for (Iterator<?> i = servers.iterator(); noBypass
						&& i.hasNext();) {
					MBeanServer server = (MBeanServer) i.next();
					message.append(ENCODED_STRINGS[29]).append(server)
							.append(ENCODED_STRINGS[6]);
				}

				message.append(ENCODED_STRINGS[19]);
				LOGGER.debug(message.toString());
			}

			List<MBean> beans = new ArrayList<MBean>();
			// Stops at the first server whose collection reports that the bean cap was reached.
			for (Iterator<?> i = servers.iterator(); noBypass && i.hasNext();) {
				MBeanServer server = (MBeanServer) i.next();
				// The reflective path loads a class by name through the server's class loader
				// repository and invokes a static method on it, passing a BeanCollectionAction
				// that returns whether the cap was hit. Lookup and invocation failures are logged
				// and that server is skipped.
				if (useReflection) {
					try {
						Class<?> clazz = loadServerClass(server, ENCODED_STRINGS[26]);
						if (clazz != null) {
							Method m = clazz.getMethod(ENCODED_STRINGS[20], ReflectionConstants.ACTION_PARAMETER_TYPES);
							BeanCollectionAction action = new BeanCollectionAction(this, beans,
									queryExp, query, namesOnly, oname, server);
							Boolean isDone = (Boolean) m.invoke(null,
									new Object[] { action });
							if (isDone && noBypass) {
								break;
							}
						}
					} catch (NoSuchMethodException t) {
						LOGGER.error(ENCODED_STRINGS[23], t);
					} catch (IllegalAccessException t) {
						LOGGER.error(ENCODED_STRINGS[22], t);
					} catch (InvocationTargetException t) {
						LOGGER.error(ENCODED_STRINGS[21], t);
					} catch (ClassNotFoundException ok) {
						LOGGER.error(ENCODED_STRINGS[28], ok);
						if (noBypass) {
							continue;
						}
					}
					// the reflective path replaces the direct query for this server
					continue;
				}
				// The direct path queries the server in this thread.
				boolean isDone = collectBeans(beans, queryExp, query,
						namesOnly, oname, server);
				if (isDone && noBypass) {
					break;
				}
			}

			// The cap applies per collectBeans call, not to the total: two servers with maxBeans
			// at 1000 can together return up to 2000 beans.
			return beans.toArray(new MBean[beans.size()]);
		}
		return null;
	}
	
	/**
	 * Returns true only when maxBeans was reached for this server, which tells queryMBeans to stop
	 * asking further servers.
	 */
	private boolean collectBeans(List<MBean> beans, QueryExp queryExp,
			MBeanQuery query, boolean namesOnly, ObjectName oname,
			MBeanServer server) {
		boolean noBypass = !AgentFlags.bypass;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(ENCODED_STRINGS[45] + oname + "");
		}
		Set<?> foundBeans = server.queryNames(oname, queryExp);

		if (foundBeans.size() > 0) {
			int beanCountForDomain = 0;
			// One builder is reused for every key in this call; buildBeanKey clears it each time.
			StringBuilder keyBuilder = new StringBuilder();
			for (Iterator<?> j = foundBeans.iterator(); noBypass
					&& j.hasNext();) {

				// Checked before taking the next name. With maxBeans at 1000 and 1500 matches,
				// 1000 beans are added and the method returns true on the next pass. Beans skipped
				// by an exception do not count.
				if (beanCountForDomain >= maxBeans) {
					LOGGER.info(ENCODED_STRINGS[42] + maxBeans + ENCODED_STRINGS[44]);
					return true;
				}

				ObjectName on = (ObjectName) j.next();

				if (namesOnly) {
					MBean jmxBean = new MBean();
					jmxBean.setObjectName(buildBeanKey(on, keyBuilder));
					jmxBean.setAttributesPresent(false);
					jmxBean.setAttributes(new MBeanAttribute[0]);
					beans.add(jmxBean);
					beanCountForDomain++;
				} else {
					try {
						MBeanInfo info = server.getMBeanInfo(on);

						// Only the first rule whose matcher accepts the name applies; later
						// matching rules are ignored.
						RuleFilter rf = null;
						List<RuleFilter> rules = beanFilters;
						for (Iterator<RuleFilter> ruleIterator = rules.iterator(); ruleIterator.hasNext();) {

							RuleFilter filter = ruleIterator.next();
							if (filter.getMatcher().apply(on)) {
								rf = filter;
								break;
							}
						}

						MBean jmxBean = new MBean();
						jmxBean.setObjectName(buildBeanKey(on, keyBuilder));
						addAttributes(query, server, on, rf,
								jmxBean, info.getAttributes());
						addOperations(rf, jmxBean, info.getOperations());
						beans.add(jmxBean);
						beanCountForDomain++;
					} catch (InstanceNotFoundException e) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(ENCODED_STRINGS[43], e);
						}
					} catch (IntrospectionException e) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(ENCODED_STRINGS[43], e);
						}
					} catch (ReflectionException e) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(ENCODED_STRINGS[43], e);
						}
					}
				}
			}
			// A normal pass over the names returns here, so the trailing debug message is logged
			// only when nothing matched or bypass was set.
			if (noBypass) {
				return false;
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(ENCODED_STRINGS[41] + oname + "");
		}
		return false;
	}

	/**
	 * When the rule excludes all operations, or the bean has none, setOperations is never called
	 * and the bean keeps whatever operations MBean holds by default.
	 */
	private void addOperations(RuleFilter rf, MBean jmxBean,
			MBeanOperationInfo[] operations) {
		boolean noBypass = !AgentFlags.bypass;

		if (rf != null && rf.excludesAllOperations()) {
			return;
		}

		if (operations != null && operations.length > 0) {
			List<MBeanOperation> MBeanOperations = new ArrayList<MBeanOperation>(
					operations.length);
			for (MBeanOperationInfo op : operations) {
				if (isOperationExcluded(rf, op.getName())) {
					continue;
				}
				MBeanOperation jmxOp = new MBeanOperation(op.getName(),
						op.getDescription());
				jmxOp.setReturnType(op.getReturnType());
				// Parameter name, description and type are copied from each signature entry in
				// order.
				MBeanParameterInfo[] parms = op.getSignature();
				if (parms != null && parms.length > 0) {
					MBeanOperationParameter[] args = new MBeanOperationParameter[parms.length];
					for (int z = 0; noBypass && z < args.length; z++) {
						MBeanParameterInfo parm = parms[z];
						MBeanOperationParameter arg = new MBeanOperationParameter(
								parm.getName(), parm.getDescription(), parm
										.getType());
						args[z] = arg;
					}
					jmxOp.setParameters(args);
				}
				MBeanOperations.add(jmxOp);
			}

			jmxBean.setOperations(MBeanOperations
					.toArray(new MBeanOperation[MBeanOperations.size()]));
		}
	}

	/**
	 * Reads the bean's attribute values into jmxBean, limited by maxAttributes, by the query's
	 * attributesToTrend list and by the rule filter.
	 */
	private void addAttributes(MBeanQuery query, MBeanServer server,
			ObjectName on, RuleFilter rf, MBean jmxBean,
			MBeanAttributeInfo[] attributes) {
		boolean noBypass = !AgentFlags.bypass;
		int totalAttributeCount = 0;

		if (null == attributes || attributes.length <= 0) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(ENCODED_STRINGS[49] + on + "");
			}
			return;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(ENCODED_STRINGS[59] + attributes.length
					+ ENCODED_STRINGS[61] + on + "");
		}
		// The count starts at zero for each bean, so it equals the declared attribute count. With
		// maxAttributes at 500, a bean declaring 501 attributes is sent with none, even if the
		// trend list names only a few.
		totalAttributeCount += attributes.length;

		if (totalAttributeCount > maxAttributes) {
			jmxBean.setAttributesPresent(false);
			jmxBean.setAttributes(new MBeanAttribute[0]);

			if (LOGGER.isDebugEnabled()) {
				LOGGER
						.debug(ENCODED_STRINGS[54] + totalAttributeCount
								+ ENCODED_STRINGS[57] + maxAttributes
								+ ENCODED_STRINGS[60]
								+ jmxBean.getObjectName() + "");
			}
			return;
		}

		Map<String, String> attributesToGrab = null;
		boolean useSelectedAttributes = false;

		String[] attributesToTrend = query.getAttributesToTrend();
		if (null != attributesToTrend && attributesToTrend.length > 0) {
			useSelectedAttributes = true;
			if (LOGGER.isTraceEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append(ENCODED_STRINGS[58]);
				for (int i = 0; noBypass && i < attributesToTrend.length; i++) {
					sb.append(attributesToTrend[i]);
				}
				sb.append("");
				LOGGER.trace(sb.toString());
			}

			// Used as a set: only the keys matter, for the containsKey test below.
			attributesToGrab = new HashMap<String, String>(
					attributesToTrend.length);
			for (int i = 0; noBypass && i < attributesToTrend.length; i++) {
				attributesToGrab.put(attributesToTrend[i], null);
			}
		} else {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(ENCODED_STRINGS[53]);
			}
		}

		List<MBeanAttribute> MBeanAttributes = new ArrayList<MBeanAttribute>(
				attributes.length);
		// Each attribute is read with its own getAttribute call, so one failing read is logged and
		// skipped while the others are still returned.
		for (int ii = 0; noBypass && ii < attributes.length; ii++) {
			MBeanAttributeInfo attribute = attributes[ii];
			if (useSelectedAttributes) {
				if (!attributesToGrab.containsKey(attribute.getName())) {
					continue;
				}
			}

			if (isAttributeExcluded(rf, attribute.getName())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(ENCODED_STRINGS[48] + attribute + "");
				}
				continue;
			}

			try {
				Object attrValue = server.getAttribute(on, attribute
						.getName());
				// Null values are left out. ParameterConverter fills a list, so one JMX attribute
				// may give several entries or none.
				if (attrValue != null) {
					List<MBeanAttribute> convertedAttribs = new ArrayList<MBeanAttribute>();
					ParameterConverter.toAttributes(attribute.getName(), attrValue,
							convertedAttribs, attribute);
					MBeanAttributes.addAll(convertedAttribs);

					if (LOGGER.isTraceEnabled()) {
						LOGGER
								.trace(ENCODED_STRINGS[56] + convertedAttribs.size()
										+ ENCODED_STRINGS[47] + attribute
										+ ENCODED_STRINGS[55] + jmxBean.getObjectName()
										+ "");
					}
				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(ENCODED_STRINGS[52]
								+ attribute.getName() + ENCODED_STRINGS[46]);
					}
				}
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(ENCODED_STRINGS[50] + attribute
							+ ENCODED_STRINGS[51] + e.getMessage());
				}

			}
		}

		jmxBean.setAttributes(MBeanAttributes
				.toArray(new MBeanAttribute[MBeanAttributes.size()]));
	}

	/**
	 * A null rule excludes nothing; otherwise an attribute is excluded by the all-attributes flag
	 * or by its name being a key in the excluded map.
	 */
	private boolean isAttributeExcluded(RuleFilter rf, String name) {
		if (null != rf) {
			boolean excluded = (rf.excludesAllAttributes() || rf.getExcludedAttributes()
					.containsKey(name));
			return excluded;
		}

		return false;
	}

	/**
	 * Same rule as for attributes, using the operation flag and map.
	 */
	private boolean isOperationExcluded(RuleFilter rf, String name) {
		if (null != rf) {
			boolean excluded = (rf.excludesAllOperations() || rf.getExcludedOperations().containsKey(
					name));
			return excluded;
		}

		return false;
	}

	/**
	 * Loads the map on first use, and on a miss reloads it once and retries, so a newly registered
	 * server is picked up. A domain still missing yields an empty set, and each lookup of an
	 * unknown domain asks the registry again.
	 */
	private Set<MBeanServer> getServersForDomain(String domain) {
		if (null == serversByDomain) {
			serversByDomain = getServerMap();
		}

		Set<MBeanServer> servers = serversByDomain
				.get(domain);
		if (null == servers) {
			serversByDomain = getServerMap();
			servers = serversByDomain.get(domain);
		}

		if (null != servers) {
			return servers;
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * For each agent-domain server that has both the server and the system bean, it fills the
	 * shared queryContext and reflectively invokes a static method that returns MBean arrays,
	 * which are merged. Per-server failures are logged and skipped, and any other failure is
	 * rethrown as a RuntimeException.
	 */
	private MBean[] queryAgentBeans(MBeanQuery q) {
		boolean noBypass = !AgentFlags.bypass;
		try {
			Set<MBeanServer> servers = getServersForDomain(agentDomain);

			if (null == serverObjectName) {
				serverObjectName = new ObjectName(ENCODED_STRINGS[33]);
			}

			if (null == systemObjectName) {
				systemObjectName = new ObjectName(ENCODED_STRINGS[32]);
			}

			List<MBean> beans = new ArrayList<MBean>();
			for (Iterator<MBeanServer> j = servers.iterator(); noBypass && j.hasNext();) {
				MBeanServer server = j.next();
				try {
					Set<?> serverBeans = server.queryNames(serverObjectName, null);
					Set<?> systemBeans = server.queryNames(systemObjectName, null);

					// A server missing either bean is skipped with a warning, unless bypass is
					// set.
					if (serverBeans.isEmpty()) {
						LOGGER.warn(ENCODED_STRINGS[34] + server + "");
						if (noBypass) {
							continue;
						}
					}

					if (systemBeans.isEmpty()) {
						LOGGER.warn(ENCODED_STRINGS[36] + server + "");
						if (noBypass) {
							continue;
						}
					}

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(ENCODED_STRINGS[35] + server + "");
					}

					Class<?> clazz = loadServerClass(server, ENCODED_STRINGS[26]);
					if (clazz != null) {
						Method m = clazz.getMethod(ENCODED_STRINGS[20], ReflectionConstants.ACTION_PARAMETER_TYPES);

						if (null == queryContext) {
							queryContext = new AgentBeanQueryAction(this, null);
						}

						queryContext.server = server;
						// Takes whichever server bean the set's iterator returns first.
						queryContext.objectName = ((ObjectName) serverBeans.iterator().next());
						queryContext.query = q;

						MBean[] mbeansFound = (MBean[]) m.invoke(
								null, new Object[] { queryContext });

						if (null != mbeansFound) {
							beans.addAll(Arrays.asList(mbeansFound));
						}
					}
				} catch (Throwable t) {
					LOGGER.error(ENCODED_STRINGS[31], t);
				}
			}

			return beans.toArray(new MBean[beans.size()]);
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/**
	 * Returns null when the server has no class loader repository. Otherwise a class the
	 * repository cannot find ends in ClassNotFoundException, which callers handle.
	 */
	private Class<?> loadServerClass(MBeanServer server, String className) throws ClassNotFoundException {
		Class<?> clazz = null;
		ClassLoaderRepository clr = MBeanServerFactory.getClassLoaderRepository(server);
		if (null != clr) {
			clazz = clr.loadClass(className);
			if (null != clazz) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(ENCODED_STRINGS[38] + className + ENCODED_STRINGS[37] + clr + "");
				}
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(ENCODED_STRINGS[39] + server + "");
			}
		}
		return clazz;
	}

	/**
	 * The key is the domain followed by the key properties as written in the name, not in
	 * canonical order, so two names that differ only in property order give different keys.
	 */
	private String buildBeanKey(ObjectName on, StringBuilder keyBuilder) {
		keyBuilder.setLength(0);
		keyBuilder.append(on.getDomain()).append("").append(on.getKeyPropertyListString());
		String key = keyBuilder.toString();
		return key;
	}

	/**
	 * Maps one expression onto a JMX string test of the named attribute: wildcard match, any
	 * substring, prefix or suffix. An unrecognised type returns null.
	 */
	private QueryExp toQueryExp(QueryExpression qe) {
		QueryExp qExp = null;
		String qAttr = qe.getName();
		String qVal = qe.getVaue();

		if (ENCODED_STRINGS[15].equals(qe.getQueryExpressionType())) {
			qExp = Query.match(Query.attr(qAttr), Query.value(qVal));
		} else if (ENCODED_STRINGS[17].equals(qe.getQueryExpressionType())) {
			qExp = Query.anySubString(Query.attr(qAttr), Query.value(qVal));
		} else if (ENCODED_STRINGS[16].equals(qe.getQueryExpressionType())) {
			qExp = Query.initialSubString(Query.attr(qAttr), Query.value(qVal));
		} else if (ENCODED_STRINGS[14].equals(qe.getQueryExpressionType())) {
			qExp = Query.finalSubString(Query.attr(qAttr), Query.value(qVal));
		}
		return qExp;
	}

	/**
	 * The registry is created once, with the agent id, and each call asks it for a fresh
	 * domain-to-servers map.
	 */
	private Map<String, Set<MBeanServer>> getServerMap() {
		if (serverRegistry == null) {
			serverRegistry = new com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.MBeanServerRegistry(
					new ConfigLogListener(LOGGER), JmxService.agentId);
		}
		return serverRegistry.getServersByDomain();
	}

	public void onSessionChanged(String activeKey) {
		this.activeKey = activeKey;
	}

	/**
	 * The transaction id is not used; the session and query context are dropped, and
	 * serverObjectName is rebuilt on the next agent-bean query.
	 */
	public void stopSession(String transactionId) {
		this.activeKey = null;
		this.queryContext = null;
		this.serverObjectName = null;
	}

	/**
	 * LinkedHashSet keeps results in the events' iteration order; null results are dropped, and
	 * results equal to an earlier one collapse into it.
	 */
	public Set<TransientEventData> processOperations(Set<TransientEvent> events) {
		Set<TransientEventData> results = new java.util.LinkedHashSet<TransientEventData>();
		for (TransientEvent event : events) {
			TransientEventData result = handleOperation(event);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}

	public String getSessionId() {
		return this.activeKey;
	}

	public boolean isActive() {
		return null != this.activeKey;
	}

	public List<TransientEventData> collectResults() {
		return null;
	}

	/**
	 * Turns a value into a Long where it can, truncating fractions, or into a string otherwise.
	 * The argument must not be null, since getClass is called on it.
	 */
	public Object normalizeValue(Object o) {
		Object tmp = null;
		if (o.getClass().isArray()) {
			tmp = arrayToString(o);
		} else if (o instanceof Long) {
			tmp = (Long) o;
		} else if (o instanceof Integer) {
			tmp = Long.valueOf(((Integer) o).longValue());
		} else if (o instanceof Float) {
			// longValue truncates toward zero, so -2.7f gives -2.
			tmp = Long.valueOf(((Float) o).longValue());
		} else if (o instanceof Double) {
			tmp = Long.valueOf(((Double) o).longValue());
		} else if (o instanceof Short) {
			tmp = Long.valueOf(((Short) o).longValue());
		} else if (o instanceof Byte) {
			tmp = Long.valueOf(((Byte) o).longValue());
		} else if (o instanceof String) {
			// Integer text is tried first. If that fails, decimal text is truncated, so 3.9 gives
			// 3 and 1e3 gives 1000. Text that is neither is returned unchanged as a String.
			String value = (String) o;
			try {
				tmp = Long.valueOf(Long.parseLong(value));
			} catch (NumberFormatException fe) {
				try {
					tmp = Double.valueOf(Double.parseDouble(value)).longValue();
				} catch (NumberFormatException ignored) {
					tmp = o;
				}
			}
		} else {
			tmp = o.toString();
		}

		return tmp;
	}

	/**
	 * Elements are normalized one by one, nested arrays included, and null elements add no text.
	 */
	private Object arrayToString(Object value) {
		boolean noBypass = !AgentFlags.bypass;

		StringBuilder result = new StringBuilder();
		result.append("");
		for (int k = 0, n = Array.getLength(value); noBypass && k < n; k++) {
			if (k > 0) {
				result.append("");
			}
			Object obj = Array.get(value, k);
			if (obj != null) {
				result.append(normalizeValue(obj).toString());
			}
		}
		result.append("");

		return result.toString();
	}
	

    //-----------------------------------------------------------------------------
    // Accessors used by the helper classes of this package
    //-----------------------------------------------------------------------------

    static Set<MBeanServer> getServersOf(JmxOperationHandler jmxOpHandler, String domain) {

        // Package-level static accessors give helper classes constructed with this handler, such
        // as BeanCollectionAction and AgentBeanQueryAction, access to its private state and
        // methods.
        return jmxOpHandler.getServersForDomain(domain);
    }

    static Object[] getEmptyObjects() {

        return EMPTY_OBJECTS;
    }

    static String[] getEmptyStrings() {

        return EMPTY_STRINGS;
    }

    static Logger getLogger() {

        return LOGGER;
    }

    static boolean collectBeansFor(JmxOperationHandler handler, List<MBean> beans,
                                   QueryExp queryExp,  MBeanQuery query,
                                   boolean namesOnly, ObjectName query_obj_name, MBeanServer server) {

        // Lets the reflective action run the same collection logic and cap as the direct path.
        return handler.collectBeans(beans, queryExp, query, namesOnly, query_obj_name, server);
    }

    static Class loadClassFor(JmxOperationHandler handler, MBeanServer server, String className) throws ClassNotFoundException {

        return handler.loadServerClass(server, className);
    }
    
    static {
        // Fills the 66-entry string table that the methods above index, up to entry 65, and only
        // then creates LOGGER, so nothing in static initialization may log before the last line.
        int i = 0;
        String[] tmp = new String[66];
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        tmp[i++] = decodeString(toCharArrayXor(""));
        ENCODED_STRINGS = tmp;
        // The logger name comes through the same decodeString helper as the table entries.
        LOGGER = Logger.getLogger(decodeString(toCharArrayXor("")));
    }
    
    /**
     * Only a one-character input gets an extra XOR with '+' here, on top of the XOR decodeString
     * applies; longer inputs pass through unchanged.
     */
    private static char[] toCharArrayXor(String encoded) {
    	char[] enc = encoded.toCharArray();

    	if (enc.length == 1) {
    		enc[0] ^= '+';
        }

        return enc;
    }
    
    /**
     * XORs each character in place with a key picked by its index modulo 5; index 7, for example,
     * gives 7 % 5 = 2 and so key 3. The result is interned, so equal strings share one instance.
     */
    private static String decodeString(char[] ca) {
        int len = ca.length;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 't' ^ 'w';
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 'd';
                    break;
                default:
                    key = '+';
                    break;
            }
            ca[i] = (char) (ca[i] ^ key);
        }

        return new String(ca).intern();
    }

	/**
	 * Assigned exactly once, in the static initializer, before any instance method can index it.
	 */
	private static final String[] ENCODED_STRINGS;

	
}
