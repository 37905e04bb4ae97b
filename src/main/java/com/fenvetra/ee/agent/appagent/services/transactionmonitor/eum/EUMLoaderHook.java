package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import org.apache.log4j.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class EUMLoaderHook implements InvocationHandler {
    private static final Logger log;
    private static final String[] strings = new String[]{EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")), EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars(""))};

    static {
        log = Logger.getLogger(EUMLoaderHook.xorDecode(EUMLoaderHook.toXorChars("")));
    }

    public static void install(Object controller, Object eumController) {
        try {
            ClassLoader loader = (ClassLoader)new ReflectiveInvoker(controller).invokeMethod(strings[1], (Class[])null, new Object[0]);
            ClassMethodLookup lookup = new ClassMethodLookup(strings[9], loader);
            ReflectiveInvoker call;
            try {
                call = lookup.lookupMethod((Class[])null, strings[6], new Object[0]);
            }
            catch (NoSuchMethodException e) {
                log.warn(strings[3]);
                Class assistantInterface = Class.forName(strings[7], true, loader);
                call = lookup.lookupMethod(new Class[]{String.class, assistantInterface}, strings[6], eumController);
                log.info(strings[2]);
            }
            call.invokeMethod(strings[8], (Class[])null, EUMInjectedFilter.class.getName());
            call.invokeMethod(strings[12], (Class[])null, new Object[]{new int[]{0}});
            call.invokeMethod(strings[4], (Class[])null, strings[6]);
            new ReflectiveInvoker(controller).invokeMethod(strings[11], new Class[]{String.class, Class.forName(strings[10], true, loader)}, strings[0], ReflectiveInvoker.getTarget(call));
            EUMFilterInstaller.loadAllClasses(loader);
        }
        catch (Exception e) {
            log.error(strings[5], e);
        }
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return null;
    }

    private static char[] toXorChars(String str) {
        char[] bArray = str.toCharArray();
        if (bArray.length == 1) {
            bArray[0] ^= 0x5f;
        }
        return bArray;
    }

    // XOR-decodes with a repeating five-value key
    private static String xorDecode(char[] bArray) {
        int n = bArray.length;
        while (n > 0) {
            int n2 = --n;
            bArray[n] = (char)(bArray[n] ^ (char)(n2 % 5 != 0 ? (n2 % 5 != 1 ? (n2 % 5 != 2 ? (n2 % 5 != 3 ? 95 : 104) : 52) : 116) : 44));
        }
        return new String(bArray).intern();
    }
}
