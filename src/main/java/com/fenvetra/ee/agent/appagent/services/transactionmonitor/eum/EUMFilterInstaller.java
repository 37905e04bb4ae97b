package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMHtmlFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMHtmlParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMHtmlParserHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.fileupload.util.Streams;

public class EUMFilterInstaller {
    private static final Logger log;
    public static final String magicName;
    static final String loaderClassName;
    static final String filterLoaderName;
    private static final Class[] defineClassParams;
    private static final String[] strings;

    public static void installFilter(Object controller, ClassLoader loader) {
        try {
            EUMFilterInstaller.loadAllClasses(loader);
            Class<?> filterClass = controller.getClass().getClassLoader().loadClass(filterLoaderName);
            Object filter = filterClass.newInstance();
            ReflectionUtil.invokeMethodChain(filter, new String[]{strings[4]});
            ReflectionUtil.invokeMethodChain(filter, new String[]{strings[3] + EUMInjectedFilter.class.getName() + ""});
            Class<?> loaderClass = controller.getClass().getClassLoader().loadClass(loaderClassName);
            Object loader1 = loaderClass.newInstance();
            ReflectionUtil.invokeMethodChain(loader1, new String[]{strings[4]});
            try {
                ReflectionUtil.invokeMethodChain(loader1, new String[]{strings[1]});
            }
            catch (ReflectionException2 e) {
                ReflectionUtil.invokeMethodChain(loader1, new String[]{strings[5]});
            }
            controller.getClass().getMethod(strings[0], filterClass).invoke(controller, filter);
            controller.getClass().getMethod(strings[2], loaderClass).invoke(controller, loader1);
        }
        catch (Exception e) {
            log.error(e, e);
        }
    }

    public static void loadAllClasses(ClassLoader loader) throws Exception {
        boolean toggle = AgentFlags.toggle;
        synchronized (loader) {
            EUMFilterInstaller.defineClassIfMissing(loader, EUMHtmlParserHelper.class);
            EUMFilterInstaller.defineClassIfMissing(loader, EUMHtmlFilter.class);
            EUMFilterInstaller.defineClassIfMissing(loader, EUMHtmlParser.MyCharBuffer.class);
            EUMFilterInstaller.defineClassIfMissing(loader, EUMInjectedFilter.class);
            EUMFilterInstaller.defineClassIfMissing(loader, EUMInjectedFilter.OutputDelegate.class);
            EUMFilterInstaller.defineClassIfMissing(loader, EUMInjectedFilter.MyHttpServletResponse.class);
            EUMFilterInstaller.defineClassIfMissing(loader, EUMInjectedFilter.MyPrintWriter.class);
            EUMFilterInstaller.defineClassIfMissing(loader, EUMInjectedFilter.MyServletOutputStream.class);
            EUMFilterInstaller.defineClassIfMissing(loader, EUMInjectedFilter.MyServletResponseWrapper.class);
            log.info(strings[9] + loader.getClass().getName() + "" + loader.hashCode());
        }
        if (toggle) {
            AgentFlags.pending = !AgentFlags.pending;
        }
    }

    // Defines the class in the target loader from its bytecode when the loader cannot find it
    private static void defineClassIfMissing(ClassLoader loader, Class clazz) throws Exception {
        try {
            loader.loadClass(clazz.getName());
        }
        catch (ClassNotFoundException e) {
            byte[] classBytes = EUMFilterInstaller.readClassBytes(clazz);
            Method defineClassMethod = Class.forName(strings[7]).getDeclaredMethod(strings[6], defineClassParams);
            defineClassMethod.setAccessible(true);
            try {
                try {
                    Object[] myLoader = new Object[]{clazz.getName(), classBytes, new Integer(0), new Integer(classBytes.length)};
                    defineClassMethod.invoke(loader, myLoader);
                }
                catch (InvocationTargetException e1) {
                    if (e1.getCause() == null || !(e1.getCause() instanceof LinkageError) || !e1.getCause().getMessage().contains(strings[8])) {
                        throw e1;
                    }
                }
            }
            finally {
                defineClassMethod.setAccessible(false);
            }
        }
    }

    public static byte[] readClassBytes(Class clazz) throws IOException {
        boolean toggle = AgentFlags.toggle;
        String resourceName = clazz.getName().replace('.', '/') + strings[10];
        ClassLoader cl = clazz.getClassLoader();
        InputStream classBytesStream = cl.getResourceAsStream(resourceName);
        byte[] byArray;
        try {
            ByteArrayOutputStream byteHolder = new ByteArrayOutputStream();
            Streams.copy(classBytesStream, byteHolder, false);
            byArray = byteHolder.toByteArray();
        }
        finally {
            classBytesStream.close();
        }
        if (AgentFlags.pending) {
            AgentFlags.toggle = !toggle;
        }
        return byArray;
    }

    private static char[] toXorChars(String str) {
        char[] bArray = str.toCharArray();
        if (bArray.length == 1) {
            bArray[0] ^= 1;
        }
        return bArray;
    }

    // XOR-decodes with a repeating five-value key
    private static String xorDecode(char[] bArray) {
        int n = bArray.length;
        while (n > 0) {
            int n2 = --n;
            bArray[n] = (char)(bArray[n] ^ (char)(n2 % 5 != 0 ? (n2 % 5 != 1 ? (n2 % 5 != 2 ? (n2 % 5 != 3 ? 1 : 116) : 71) : 58) : 90));
        }
        return new String(bArray).intern();
    }
    static {
        filterLoaderName = EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars(""));
        strings = new String[]{EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars("")), EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars("")), EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars("")), EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars("")), EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars("")), EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars("")), EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars("")), EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars("")), EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars("")), EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars("")), EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars(""))};
        magicName = EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars(""));
        loaderClassName = EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars(""));
        log = Logger.getLogger(EUMFilterInstaller.xorDecode(EUMFilterInstaller.toXorChars("")));
        defineClassParams = new Class[]{String.class, byte[].class, Integer.TYPE, Integer.TYPE};
    }
}
