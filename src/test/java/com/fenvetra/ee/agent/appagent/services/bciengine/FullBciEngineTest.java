/*
 * Tests the engine without an agent. Each test commits bindings through an InstrumentationSession
 * on its own FullBciEngine, runs a target class's bytes through a ClassWeaver in a private class
 * loader, and calls the woven copy. The woven class is a different Class from the one compiled
 * into the test, so its methods are looked up and invoked by name through reflection. The events
 * list, the boot delegator's disable switch and its error handler are all static, so each test's
 * end resets them.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.RecordingInterceptor.Failing;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fenvetra.ee.agent.appagent.services.bciengine.RecordingInterceptor.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Weaves test classes through the engine's transformer, loads them and calls them. */
class FullBciEngineTest {

    public static class Account implements Runnable {
        private int balance;

        public int deposit(int amount) {
            if (amount < 0) {
                throw new IllegalArgumentException("negative");
            }
            balance += amount;
            return balance;
        }

        public static String greet(String name) {
            return "hello " + name;
        }

        public void run() {
            balance = 0;
        }
    }

    /**
     * Declares only interest; run is inherited from Account, so weaving SavingsAccount's bytes
     * leaves run as Account's unwoven code from the parent loader.
     */
    public static class SavingsAccount extends Account {
        public long interest(long cents, int percent) {
            return cents * percent / 100;
        }
    }

    private final FullBciEngine engine = new FullBciEngine();
    private final InstrumentationSession session = new InstrumentationSession(Logger.getLogger("test"), engine);

    @AfterEach
    void reset() {
        events.clear();
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(false);
        BaseMethodInterceptorDelegatorBoot.setErrorHandler(null);
    }

    private void bind(MatchCriteria2 rule, Class<?> interceptor) {
        session.begin();
        session.addBinding(new InterceptorBinding(rule, interceptor));
        session.commit();
    }

    /** The class woven by the engine's transformer and defined in a loader of its own, or null if not woven. */
    private Class<?> weave(Class<?> target) throws Exception {
        // Reads the target's compiled bytes as a resource from its own loader, using the
        // slash-separated internal name the transformer expects.
        String internalName = target.getName().replace('.', '/');
        byte[] bytes;
        try (InputStream in = target.getClassLoader().getResourceAsStream(internalName + ".class")) {
            bytes = in.readAllBytes();
        }
        ClassLoader parent = target.getClassLoader();
        // The child loader defines only the target, from woven bytes, and delegates every other
        // name, including the target's supertypes, to the parent, so the woven class links against
        // the ordinary classes.
        ClassLoader loader = new ClassLoader(parent) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals(target.getName())) {
                    // Locking the loader and checking findLoadedClass first means a second request
                    // returns the class already defined rather than defining the name twice, which
                    // the JVM rejects with a LinkageError.
                    synchronized (this) {
                        Class<?> c = findLoadedClass(name);
                        if (c != null) {
                            return c;
                        }
                        byte[] woven = new ClassWeaver(engine).transform(this, internalName, null, null, bytes);
                        // The transformer returns null when nothing in the class matched.
                        // Returning null here makes weave return null, which the last test
                        // asserts.
                        if (woven == null) {
                            return null;
                        }
                        return defineClass(name, woven, 0, woven.length);
                    }
                }
                return super.loadClass(name, resolve);
            }
        };
        return loader.loadClass(target.getName());
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Throwable {
        // A Class target means a static call, so the method is looked up on that class and invoked
        // with a null receiver; otherwise it is looked up on the instance's class.
        Method m = target instanceof Class ? ((Class<?>) target).getMethod(name, types) : target.getClass().getMethod(name, types);
        try {
            return m.invoke(target instanceof Class ? null : target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the method's own exception, so assertThrows sees the
            // IllegalArgumentException rather than the reflection wrapper.
            throw e.getCause();
        }
    }

    @Test
    void matchedCallsReachTheInterceptorWithArgumentsReturnValueAndException() throws Throwable {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RecordingInterceptor());
        bind(new MethodMatchRule(Account.class.getName(), new String[]{"deposit", "greet"}), RecordingInterceptor.class);
        Class<?> woven = weave(Account.class);
        Object account = woven.getDeclaredConstructor().newInstance();

        // A fresh account has balance 0, so depositing 42 returns 42. The rule does not name run,
        // so its later call adds no events.
        assertEquals(42, call(account, "deposit", new Class<?>[]{int.class}, 42));
        assertEquals("hello ada", call(woven, "greet", new Class<?>[]{String.class}, "ada"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> call(account, "deposit", new Class<?>[]{int.class}, -1));
        assertEquals("negative", e.getMessage());
        call(account, "run", new Class<?>[0]);

        assertEquals(Arrays.asList("begin deposit[42]", "end state-deposit 42 -",
                "begin greet[ada]", "end state-greet hello ada -",
                "begin deposit[-1]", "end state-deposit null negative"), events);
        // The site at index 0 of the engine's registry names Account, and its first binding is the
        // one to RecordingInterceptor.
        InstrumentationEntry site = engine.getInterceptorRegistry().getInterceptor(0);
        assertEquals(Account.class.getName(), site.getClassName());
        assertEquals(RecordingInterceptor.class, site.getBindings()[0].getInterceptorClass());
    }

    @Test
    void disableSwitchStopsInterception() throws Throwable {
        bind(new MethodMatchRule(Account.class.getName(), new StringMatch(StringMatchType.EQUALS, "deposit")),
                RecordingInterceptor.class);
        Object account = weave(Account.class).getDeclaredConstructor().newInstance();
        // With the switch on, the woven code runs the plain method: the balance becomes 5 but
        // nothing is recorded. After hotEnable, the second deposit of 5 returns 10 and gives one
        // begin line and one end line.
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(true);
        assertEquals(5, call(account, "deposit", new Class<?>[]{int.class}, 5));
        assertTrue(events.isEmpty());
        engine.hotEnable();
        assertEquals(10, call(account, "deposit", new Class<?>[]{int.class}, 5));
        assertEquals(2, events.size());
    }

    @Test
    void failingInterceptorDoesNotBreakTheCallAndIsReported() throws Throwable {
        List<String> errors = new ArrayList<String>();
        // The handler records each reported fault as the class-and-method name plus the exception
        // message, which gives the single entry expected below.
        BaseMethodInterceptorDelegatorBoot.setErrorHandler(
                (env, siteId) -> errors.add(env.getClassAndMethodName() + " " + env.getThrownException().getMessage()));
        session.begin();
        session.addBinding(new InterceptorBinding(new MethodMatchRule(Account.class.getName(),
                new StringMatch(StringMatchType.EQUALS, "deposit")), Failing.class));
        session.addBinding(new InterceptorBinding(new MethodMatchRule(Account.class.getName(),
                new StringMatch(StringMatchType.EQUALS, "deposit")), RecordingInterceptor.class));
        session.commit();
        Object account = weave(Account.class).getDeclaredConstructor().newInstance();

        // Failing throws in its begin, yet deposit(7) still returns 7, the handler gets one
        // report, and the recorder bound after it still logs begin and end.
        assertEquals(7, call(account, "deposit", new Class<?>[]{int.class}, 7));
        assertEquals(Arrays.asList(Account.class.getName() + ".deposit interceptor fault"), errors);
        assertEquals(Arrays.asList("begin deposit[7]", "end state-deposit 7 -"), events);
    }

    @Test
    void hierarchyAndSignatureRulesSelectTheirMethods() throws Throwable {
        session.begin();
        // Adds two bindings: one for Account's subclasses with interest(long, int) returning long,
        // and one naming Runnable with method run.
        session.addBinding(new InterceptorBinding(new ClassMatchRule2(Account.class.getName(),
                new MethodSignature("interest", "long", new String[]{"long", "int"})), RecordingInterceptor.class));
        session.addBinding(new InterceptorBinding(new ClassMatchRule3(Runnable.class.getName(),
                new StringMatch(StringMatchType.EQUALS, "run")), RecordingInterceptor.class));
        session.commit();
        Object savings = weave(SavingsAccount.class).getDeclaredConstructor().newInstance();
        // The result is 300 * 1 / 100 = 3; run adds no events because SavingsAccount declares no
        // run of its own.
        assertEquals(3L, call(savings, "interest", new Class<?>[]{long.class, int.class}, 300L, 1));
        call(savings, "run", new Class<?>[0]);
        assertEquals(Arrays.asList("begin interest[300, 1]", "end state-interest 3 -"), events);

        session.begin();
        // After reset, the only binding wants interest(int, int), which SavingsAccount does not
        // declare, so the transformer returns null and the session holds just this one binding.
        session.reset();
        session.addBinding(new InterceptorBinding(new ClassMatchRule2(Account.class.getName(),
                new MethodSignature("interest", new String[]{"int", "int"})), RecordingInterceptor.class));
        session.commit();
        assertNull(weave(SavingsAccount.class));
        assertEquals(1, session.getBindings().size());
    }
}
