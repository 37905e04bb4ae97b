/*
 * Drives JVM class retransformation through the java.lang.instrument handle exposed by the base
 * class. retransformWith filters requested classes to modifiable ones and then either schedules
 * them on the base scheduler or retransforms them at once, with retransformAndNotify and
 * retransformAll running the retransform and callbacks. addTransformer2 registers transformers
 * according to retransform support and reports the mode chosen. The shared AgentFlags fields
 * (retransformState, toggle) are read and updated across these methods. The class also acts as a
 * factory for a thread-dump log monitor and a transaction monitor, and builds a twelve-entry
 * message table plus its logger at class load.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentInitException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInstrumentationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor2;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;

public class InstrumentationService extends BaseInstrumentationService implements InstrumentationManager {
	private static final Logger logger;
    /**
     * Message table indexed 0 to 11: 0 is the reported property key, 1 and 2 the transformer
     * modes, 3 to 9 and 11 log texts, and 10 the service name.
     */
    private static final String[] strings;

	public InstrumentationService() {
	}

    // Decodes the string table and creates the logger.
    static {
        // Runs a state machine twelve times. State -1 (default) fills index 0, states 0 to 9 fill
        // indexes 1 to 10, and state 10 fills index 11 and then leaves the loop.
        String[] strArr = new String[12];
        String str = "";
        int index = 0;
        int state = -1;
        while (true) {
            String decoded = decodeString(decodeChars(str));
            switch (state) {
                case 0:
                    strArr[index] = decoded;
                    index = 2;
                    str = "";
                    state = 1;
                    continue;
                case 1:
                    strArr[index] = decoded;
                    index = 3;
                    str = "";
                    state = 2;
                    continue;
                case 2:
                    strArr[index] = decoded;
                    index = 4;
                    str = "";
                    state = 3;
                    continue;
                case 3:
                    strArr[index] = decoded;
                    index = 5;
                    str = "";
                    state = 4;
                    continue;
                case 4:
                    strArr[index] = decoded;
                    index = 6;
                    str = "";
                    state = 5;
                    continue;
                case 5:
                    strArr[index] = decoded;
                    index = 7;
                    str = "";
                    state = 6;
                    continue;
                case 6:
                    strArr[index] = decoded;
                    index = 8;
                    str = "";
                    state = 7;
                    continue;
                case 7:
                    strArr[index] = decoded;
                    index = 9;
                    str = "";
                    state = 8;
                    continue;
                case 8:
                    strArr[index] = decoded;
                    index = 10;
                    str = "";
                    state = 9;
                    continue;
                case 9:
                    strArr[index] = decoded;
                    index = 11;
                    str = "";
                    state = 10;
                    continue;
                case 10:
                    strArr[index] = decoded;
                    strings = strArr;
                    // Both static finals are assigned only in this final state, so each is written
                    // exactly once, as the compiler requires.
                    logger = Logger.getLogger(decodeString(decodeChars("")));
                    break;
                default:
                    strArr[index] = decoded;
                    index = 1;
                    str = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }

	@Override
	public String getName() {
		return strings[10];
	}

	@Override
	public void setServiceContext(ServiceContext ss) {
		super.setServiceContext(ss);
	}

	@Override
	public void configure(ConfigData cfg) throws AgentInitException {
	}

	@Override
	public void start() throws StartException {
	}

	@Override
	protected boolean isModifiable(Class<?> type) {
		return getInstrumentation().isModifiableClass(type);
	}

	@Override
	public void retransformWith(RetransformCallback callback, Class<?> ... classes) throws InstrumentationException {
		Class<?>[] loadedClasses;
		if (logger.isDebugEnabled()) {
	 		logger.debug(strings[8]);
	 	}
		if (!isEnabled() || classes.length == 0) {
			return;
		}
		// Without an InstrumentationContext registered in the service registry, nothing is
		// retransformed and only a warning is logged.
		InstrumentationContext context = (InstrumentationContext)getServices().getService(InstrumentationContext.class);
		if (context == null) {
			logger.warn(strings[7]);
			return;
		}
		// Narrows the request to classes the base class accepts, and everything after this line
		// uses only that result.
		loadedClasses = filterModifiable(classes);
		if (context.isDeferRetransform()) {
	 		if (logger.isDebugEnabled()) {
	 			logger.debug(strings[9]);
	 		}
	 		retransformScheduler.schedule(callback, loadedClasses);
	 		retransformScheduler.flush();
	 		// Deferred work stops here only when retransformState is 0. Otherwise the same classes
	 		// are also retransformed immediately below.
	 		if (AgentFlags.retransformState==0) return;
	 	}
		if (logger.isDebugEnabled()) {
			logger.debug(strings[6]);
		}
		retransformAndNotify(callback, loadedClasses);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[5] + Arrays.toString(loadedClasses) + "");
		}
	}

	@Override
	public boolean isRetransformSupported() {
		// Any Exception from obtaining or querying the instrumentation handle is logged as a
		// warning and reported as false.
		boolean ret;
		try {
			ret = getInstrumentation().isRetransformClassesSupported();
			return ret;
		}
		catch(Exception e) {
			String msg = strings[11]+e;
			logger.warn(msg);
		}
		return false;
	}

	@Override
	public LogMonitor createLogMonitor(AgentLogger rl, String name,
			String category, String subsystem, String assignedPath, String time) {
		// Arguments are passed by position: the collector's category, subsystem, assignedPath,
		// defaultTimeFormat and requestedPath parameters receive name, category, subsystem, time
		// and assignedPath respectively.
		return new ThreadDumpCollector(rl,name,category,subsystem,time,assignedPath);
	}

	@Override
	public TransactionMonitor2 createTransactionMonitor(CommonServices cs,
			IConfigurationChannel cc, EnvironmentInfo ei) {
		return new DeadlockDetectionService(cs,cc,ei);
	}

	@Override
	public void addTransformer2(ClassFileTransformer transformer) {
		// The state is captured before registration, so only its value at entry decides whether a
		// second registration happens.
		int ops=AgentFlags.retransformState;
		String type;
		boolean retransforms = isRetransformSupported();
		// With support, the transformer is registered as retransform-capable and the base class is
		// marked enabled, and strings[1] is reported. Example: supported and retransformState 0
		// gives one registration reporting strings[1].
		if (retransforms) {
			getInstrumentation().addTransformer(transformer, retransforms);
			super.setRetransformEnabled(retransforms);
			type=strings[1];
			// A nonzero state flips the toggle and registers the same transformer again with the
			// negated flag, and the reported mode becomes strings[2].
			if (ops!=0) {
				AgentFlags.toggle = !AgentFlags.toggle;
				getInstrumentation().addTransformer(transformer, !retransforms);
				type=strings[2];
			}
		} else {
			getInstrumentation().addTransformer(transformer, !retransforms);
			type=strings[2];
		}
		InstrumentationService.logger.info(type);
		// The chosen mode is both logged at info level and published through reportProperty under
		// the key strings[0].
		reportProperty(strings[0], type);
	}

	@Override
	public void stop() throws StopException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void allServicesStarted() {
	}

	@Override
	public void hotEnable() {
	}

	@Override
	public void hotDisable() {
	}

	@Override
	public void retransformAll(ClassTransformEntry[] transforms) {
		// The state read at entry drives both loop exits below and the stored increment at the
		// end.
		int ops=AgentFlags.retransformState;
		Class<?>[] classes = new Class[transforms.length];
        for (int var = 0; var < transforms.length; var++) {
        	classes[var] = transforms[var].getType();
        	if (ops!=0) break;
        }
        try {
        	// All types go to the JVM in one call. Only UnmodifiableClassException is caught, so
        	// any other exception from retransformClasses reaches the caller and skips every
        	// callback.
        	getInstrumentation().retransformClasses(classes);
        	for (ClassTransformEntry temp : transforms) {
        		Class<?> c = temp.getType();
        		RetransformCallback callback = temp.getCallback();
        		if (callback != null) {
        			// Each callback runs inside its own catch of Throwable, so one failing
        			// callback is logged and the remaining ones still run.
        			try {
        				callback.onRetransform(c);
        			} catch (Throwable e) {
        				logger.warn(strings[4],e);
        			}
        		}
        		// When the entry state was nonzero, only the first entry's callback is attempted.
        		if (ops!=0) break;
        	}
        }
       
		catch (UnmodifiableClassException e) {
            logger.warn(strings[3] + Arrays.toString(classes), e);
        }
		// The stored value is the entry state plus one. Example: entry state 0 with toggle set
		// leaves retransformState at 1.
		if (AgentFlags.toggle) {
			ops++;
			AgentFlags.retransformState = ops;
		}
	}

	@Override
	public void retransformAndNotify(RetransformCallback callback, Class[] classes) {
		try {
        	getInstrumentation().retransformClasses(classes);
        	if (callback!=null) {
        		callback.onRetransform(classes);
        	}
        }
		catch (UnmodifiableClassException e) {
            logger.warn(strings[3] + Arrays.toString(classes), e);
        }
	}
 
    /**
     * Only one-char strings get a fixed XOR before the main pass; longer ones pass through
     * unchanged. toCharArray returns a fresh array, which decodeString then changes in place.
     */
    private static char[] decodeChars(String s) {
        char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ '?');
        }
        return charArray;
    }

    /**
     * XORs each char with a key chosen by its position modulo 5, so the key pattern repeats every
     * five chars, and interns the result.
     */
    private static String decodeString(char[] cArr) {
        char[] cArr2 = cArr;
        int length = cArr2.length;
        int i = 0;
        while (length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 63;
                    break;
            }
            cArr2[i] = (char) (cArr2[i] ^ key);
            i++;
            length = cArr2.length;
        }
        return new String(cArr2).intern();
    }
}
