/*
 * Serves as the MongoDB exit point's lifecycle object and as a process-wide handle to it.
 * Constructing it publishes the new object in a volatile static, which the interceptors read to
 * get the resolver and the exit point name. init hooks the settings listener into the config
 * manager, and start builds the instrumentation, binding the interceptors before installing them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

/**
 * The MongoDB exit point, as the full kernel flavour registers it among the named exit points: it reads the MongoDB
 * settings (MongoConfigListener), installs the command-listener bindings (MongoInstrumentation) when it starts, and
 * resolves the backends of the calls with the controller's discovery rules of its type. Its type name, like the other
 * generic exit points' (AWS, CQL), is hidden in the first commit and is empty here.
 */
public class MongoDBExitPointDelegate extends AGenericExitPointDelegate {

    private static final String TYPE = "";
    /**
     * Volatile, so a delegate built on one thread is seen by interceptors running on application
     * threads; a second construction replaces the first.
     */
    private static volatile MongoDBExitPointDelegate instance;

    private final MongoConfigListener configuration = new MongoConfigListener();

    public MongoDBExitPointDelegate() {
        // Publishes this before the constructor ends. The configuration field is already assigned
        // by then, because field initialisers run before the constructor body.
        instance = this;
    }

    /** The exit point the kernel created, or null before. */
    static MongoDBExitPointDelegate getInstance() {
        return instance;
    }

    public MongoConfigListener getConfiguration() {
        return configuration;
    }

    @Override
    public void init(ConfigData configData, IConfigManager configManager) {
        configuration.register(configManager);
    }

    @Override
    public void start(InstrumentationContext instrumentationContext, SnapshotManager snapshotManager) {
        MongoInstrumentation instrumentation = new MongoInstrumentation(instrumentationContext);
        instrumentation.bindInterceptors();
        instrumentation.install();
    }

    @Override
    public String getGenericExitPointType() {
        return TYPE;
    }

    @Override
    public Class<? extends AGenericTypeCurrentExitCall> getGenericExitCall() {
        return MongoDBExitCall.class;
    }

    @Override
    protected String getName() {
        return TYPE;
    }
}
