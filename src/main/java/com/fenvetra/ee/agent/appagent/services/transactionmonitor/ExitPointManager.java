package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.proto.ExitPointConfig;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassInterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitInterceptor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExitPointManager implements ServicePropertyListener {
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private static final Logger debugLogger = Logger.getLogger(decodeString(decodeChars("")));

    private static final int refreshPeriod = 30;	// Refresh period in second

	// Internal variables
    private final InstrumentationSession instrumentationRegistry;
    private final InstrumentationSession fallbackRegistry;
    private Set<String> allowedNames;
    private static InterceptorRegistry bciLookup;

    // Exit point definitions by id
    private static final ConcurrentHashMap<Long, CustomExitPointDefinition> exitPointDefinitions  = new ConcurrentHashMap<Long, CustomExitPointDefinition>();
    // Handlers of the turbo exit points by id
    private static final ConcurrentHashMap<Long, ExitPointState> turboExitDefinitions = new ConcurrentHashMap<Long, ExitPointState>();
    
    private static final Set<Long> registeredIds = new HashSet<Long>();

    private boolean includeSecondary = false;
    
    private static final String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

	// Constructors
    public ExitPointManager(InstrumentationContext instrumentationContext, ServiceContext serviceContext) {
        final boolean md = AgentFlags.exitFlag;
        instrumentationRegistry = new InstrumentationSession(logger, instrumentationContext);
        fallbackRegistry = new InstrumentationSession(debugLogger, instrumentationContext);
        bciLookup = instrumentationContext.getInterceptorRegistry();

        // Listen for config property changes
        serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(strings[2], new String[] { strings[4], strings[3] }, this);

        // Set up interceptor registration
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomExitPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AsyncCustomExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ExitInterceptor());

        // Schedule the refresh task at a fixed interval
        AgentConfiguration.getScheduler().scheduleAtFixedRate(new RefreshTask(), refreshPeriod, refreshPeriod, AgentTimeUnit.SECONDS);
        if(md) {
        	AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    protected ExitPointManager(InstrumentationSession instrumentationRegistry1, InstrumentationSession instrumentationRegistry2) {
        this.instrumentationRegistry = instrumentationRegistry1;
        this.fallbackRegistry = instrumentationRegistry2;
    }

    // Public methods
    
    public void registerExitPoints(Collection<CustomExitPointDefinition> pointDefs) {
        final boolean md = AgentFlags.exitFlag;
        try {
            instrumentationRegistry.begin();

            // Remove all the Turbo Exit points which have positive IDs 
            for(Iterator<Map.Entry<Long, ExitPointState>> exitPointEntryIterator = turboExitDefinitions.entrySet().iterator(); exitPointEntryIterator.hasNext(); ) {
            	Map.Entry<Long, ExitPointState> currentEntry = exitPointEntryIterator.next();
            	long id = currentEntry.getKey();
            	if ( id > 0)
            		exitPointEntryIterator.remove();
            	if (md)
					break;
            }
            
            // Remove the Exit Points with positive IDs which were not registered through addExitPoint
            for(Iterator<Map.Entry<Long, CustomExitPointDefinition>> exitPointEntryIterator = exitPointDefinitions.entrySet().iterator(); exitPointEntryIterator.hasNext(); ) {
            	Map.Entry<Long, CustomExitPointDefinition> currentEntry = exitPointEntryIterator.next();
            	Long id = currentEntry.getKey();
            	if ( id > 0 && !registeredIds.contains(id))
            		exitPointEntryIterator.remove();
            	if (md)
					break;
            }

            // Add exit points to instrumentation session
            for (CustomExitPointDefinition exitPoint : pointDefs) {
                long exitPointId = exitPoint.getId();
                exitPoint.setExitPointDefinitionId(Long.toString(exitPointId));
				String interceptorName;
				TrackedObjectHandler handler;
				selectInterceptor: {
					if(exitPoint.isTurboExit()) {
						this.clearIdentifiers(exitPoint);
						interceptorName = ExitInterceptor.class.getName();
						handler = new ExitPointState(exitPointId, exitPoint.getType());
						turboExitDefinitions.put(exitPointId, (ExitPointState)handler);
						if (!md)
							break selectInterceptor;
					}
					interceptorName = CustomExitPointInterceptor.class.getName();
					handler = new TrackedObjectHandler(exitPointId, exitPoint.getType());
				}
				ClassInterceptionRule intRule = ClassInterceptionRule.create(exitPoint.getInstrumentationPoint().getMethodDefinition(), interceptorName);
                intRule.setConfig(handler);
                instrumentationRegistry.addBinding(intRule);
                exitPointDefinitions.put(exitPointId, exitPoint);
                if (md)
                	break;
            }

            instrumentationRegistry.commit();
        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() + strings[8]);
        }
    }

    public static void addExitPoint(CustomExitPointDefinition pointDefinition) {
    	registeredIds.add(pointDefinition.getId());
    	exitPointDefinitions.put(pointDefinition.getId(), pointDefinition);
    }
    
    // Reloads the configured Exit Points
    public void reloadExitPoints() {
        try {
            fallbackRegistry.begin();

            Set<String> alliString = new HashSet<String>();

            // Add the primary Exit Points
            collectExitPoints(ExitPointConfig.getPrimaryExitPoints(), alliString, false);

            // Add the secondary Exit Points as turbo exits unless disabled
            if (!includeSecondary) {
                collectExitPoints(ExitPointConfig.getSecondaryExitPoints(), alliString, true);
            }

            logger.info(strings[1] + alliString + "");

            fallbackRegistry.commit();
        } catch (InstrumentationException e) {
            e.log(logger, this.getClass().getSimpleName() + strings[0]);
        }
    }

    // Private methods
    private void collectExitPoints(
            List<Map<String, List<CustomExitPointDefinition>>> configuredExitPoints,
            Set<String> stringSet,
            boolean isTurboExit) {
    	final boolean md = AgentFlags.exitFlag;
        TrackedObjectHandler handler;
        // Parse configured Exit Point list
        for (Map<String, List<CustomExitPointDefinition>> exitPoints : configuredExitPoints) {
            for (String className : exitPoints.keySet()) {
                // Is the class name excluded from interception?
                if ((allowedNames == null) || !(allowedNames.contains(className))) {
                    // If not, add each Exit Point to the registry
                    for (CustomExitPointDefinition exitPoint : exitPoints.get(className)) {
                        stringSet.add(className);
                        long id = exitPoint.getId();
                        String interceptorName;
                        selectInterceptor: {
                            if(isTurboExit) {
                            	this.clearIdentifiers(exitPoint);
                            	handler = new ExitPointState(id, exitPoint.getType());
                            	turboExitDefinitions.put(id, (ExitPointState)handler);
                            	interceptorName = ExitInterceptor.class.getName();
                            	if(!md)
                            		break selectInterceptor;
                            }
                            handler = new TrackedObjectHandler(id, exitPoint.getType());
                            interceptorName = CustomExitPointInterceptor.class.getName();
                        }
                        ClassInterceptionRule intRule = ClassInterceptionRule.create(exitPoint.getInstrumentationPoint().getMethodDefinition(), interceptorName);
                        intRule.setConfig(handler);
                        fallbackRegistry.addBinding(intRule);
                        exitPointDefinitions.put(id, exitPoint);
                        if(md)
                        	break;
                    }
                    if(!md)
                    	continue;
                }
                logger.info(strings[5] + className + "");
                if(md)
                	break;
            }
            if(md) {
            	break;
            }
        }
    }
    
    /**
     * Handler for a config property change.  This implementation calls reloadExitPoints if the
     * excluded class names changed or the secondary Exit Points setting was received.
     * 
     * @param component Ignored.
     * @param propertyName name of the changed property
     * @param value new value of the property
     *
     */
    public void servicePropertyChanged(String component, String propertyName, String value) {
        logger.info(strings[6] + propertyName + strings[7] + value + "");
        if (propertyName.equals(strings[4])) {
            Set<String> newExitPointNames = allowedNames;

            allowedNames = StringUtils.isBlank(value) ? null : StringUtils.splitToSet(value);
            if ((allowedNames != null) && (allowedNames.size() == 0)) {
                allowedNames = null;
            }

            // Did a field change?
            boolean clearExitPoints = ((newExitPointNames == null) && (allowedNames != null)) ||
                    ((newExitPointNames != null) && (allowedNames == null)) ||
                    ((newExitPointNames != null) && (allowedNames != null) && !(newExitPointNames.equals(allowedNames)));

            if (clearExitPoints) {
                reloadExitPoints();
            }
            if(!AgentFlags.exitFlag)
            	return;
        }
        
        if (propertyName.equals(strings[3])) {
            includeSecondary = StringUtils.parseBoolean(value, false);
            reloadExitPoints();
        }
    }

    public static CustomExitPointDefinition getExitPoint(long key) {
        return exitPointDefinitions.get(key);
    }

    public static InstrumentationEntry lookupInstrumentation(int key) {
        return bciLookup.getInterceptor(key);
    }

    static ConcurrentHashMap getTurboExitMap() {
        return turboExitDefinitions;
    }

    private void clearIdentifiers(CustomExitPointDefinition exitPoint) {
    	exitPoint.setExitPointIdentifiers(null);
    }

    /** Drops the calls the turbo exit points cached, so that their backends are resolved again. */
    private static final class RefreshTask implements Task {
        public void run() {
            for (ExitPointState state : turboExitDefinitions.values()) {
                state.reset();
            }
        }
    }

        private static char[] decodeChars(String str) {
            char[] chars = str.toCharArray();
            if (chars.length == 1) {
				chars[0] ^= '\u0004';
			}
            return chars;
        }

        private static String decodeString(char[] chars) {
            final int len = chars.length;
            for (int i = 0; i < len; i++) {
                char c = chars[i];
                int magic;
                final int mod = i % 5;
                switch (mod) {
                    case 0:
                        magic = 120;
                        break;
                    case 1:
                        magic = 116;
                        break;
                    case 2:
                        magic = 29;
                        break;
                    case 3:
                        magic = 29;
                        break;
                    default:
                        magic = 4;
                }

                chars[i] = (char) (c ^ magic);
            }

            return new String(chars).intern();
        }
    }
