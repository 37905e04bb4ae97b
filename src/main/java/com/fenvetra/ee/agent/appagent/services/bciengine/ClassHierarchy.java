/*
 * Reads only the superclass, the interfaces and the interface flag of a class file with ASM's
 * ClassReader, and caches them per class loader, so that supertype chains can be walked while a
 * class is still being defined. ClassWeaver first records the class it is transforming with
 * remember. Its class descriptor and its frame computation then call superClasses, interfaces and
 * commonSuperClass, and each of these walks header lookups that read missing .class resources on
 * demand. One weaver's threads all share the cache: a weak map keyed by loader, holding a
 * concurrent map for each loader.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.objectweb.asm.ClassReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The superclass and interfaces of classes, read from their class files through the loader that loads them, so
 * that a class being defined can be matched against its supertypes without loading any class.
 */
class ClassHierarchy {

    /** Internal name of the superclass (null for java/lang/Object and interfaces' none) and of the interfaces. */
    static final class Header {
        final String superName;
        final String[] interfaces;
        final boolean isInterface;

        Header(String superName, String[] interfaces, boolean isInterface) {
            this.superName = superName;
            this.interfaces = interfaces;
            this.isInterface = isInterface;
        }
    }

    /**
     * Stored for a class file that can't be found or parsed, because the per-loader
     * ConcurrentHashMap rejects null values; header turns it back into null, and caching it means
     * the read is never tried twice.
     */
    private static final Header MISSING = new Header(null, new String[0], false);
    /**
     * Stands in as the headers key for the boot loader, which is null; this object is never
     * collected, so boot entries stay.
     */
    private static final Object BOOT = new Object();

    /**
     * Weak keys let a loader's entries go once the loader is collected; the outer map isn't
     * thread-safe, so cache synchronizes on it.
     */
    private final Map<Object, Map<String, Header>> headers = new WeakHashMap<Object, Map<String, Header>>();

    /**
     * Records the header of the class being transformed from its own bytes, so later lookups of it
     * don't need its .class resource through the loader.
     */
    void remember(ClassLoader loader, String internalName, ClassReader reader) {
        cache(loader).put(internalName, new Header(reader.getSuperName(), reader.getInterfaces(),
                (reader.getAccess() & org.objectweb.asm.Opcodes.ACC_INTERFACE) != 0));
    }

    Header header(ClassLoader loader, String internalName) {
        Map<String, Header> cache = cache(loader);
        Header header = cache.get(internalName);
        if (header == null) {
            // Two threads may both miss and read the same class; the later put wins with an equal
            // header.
            header = read(loader, internalName);
            cache.put(internalName, header);
        }
        return header == MISSING ? null : header;
    }

    private Map<String, Header> cache(ClassLoader loader) {
        synchronized (headers) {
            Object key = loader == null ? BOOT : loader;
            Map<String, Header> cache = headers.get(key);
            if (cache == null) {
                cache = new ConcurrentHashMap<String, Header>();
                headers.put(key, cache);
            }
            return cache;
        }
    }

    private static Header read(ClassLoader loader, String internalName) {
        String resource = internalName + ".class";
        try (InputStream in = loader != null ? loader.getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource)) {
            if (in == null) {
                return MISSING;
            }
            ClassReader reader = new ClassReader(in);
            return new Header(reader.getSuperName(), reader.getInterfaces(),
                    (reader.getAccess() & org.objectweb.asm.Opcodes.ACC_INTERFACE) != 0);
        } catch (IOException | RuntimeException e) {
            return MISSING;
        }
    }

    /** Internal names of the superclasses of a class, nearest first. */
    List<String> superClasses(ClassLoader loader, String internalName) {
        List<String> names = new ArrayList<String>();
        Header header = header(loader, internalName);
        // Stops at java/lang/Object, whose superName is null, or at a class that can't be read.
        // Example: A extends B gives [B, java/lang/Object].
        while (header != null && header.superName != null) {
            names.add(header.superName);
            header = header(loader, header.superName);
        }
        return names;
    }

    /** Internal names of all interfaces a class implements, through its superclasses and superinterfaces too. */
    List<String> interfaces(ClassLoader loader, String internalName) {
        List<String> names = new ArrayList<String>();
        List<String> types = new ArrayList<String>();
        types.add(internalName);
        types.addAll(superClasses(loader, internalName));
        for (int i = 0; i < types.size(); i++) {
            Header header = header(loader, types.get(i));
            if (header == null) {
                continue;
            }
            for (String itf : header.interfaces) {
                if (!names.contains(itf)) {
                    names.add(itf);
                    types.add(itf);
                }
            }
        }
        return names;
    }

    /** The nearest common superclass of two types, for the frames the class writer computes. */
    String commonSuperClass(ClassLoader loader, String type1, String type2) {
        Header h1 = header(loader, type1);
        Header h2 = header(loader, type2);
        // Interfaces and unreadable types fall back to java/lang/Object without walking any chain.
        if (h1 == null || h2 == null || h1.isInterface || h2.isInterface) {
            return "java/lang/Object";
        }
        List<String> chain1 = new ArrayList<String>();
        chain1.add(type1);
        chain1.addAll(superClasses(loader, type1));
        // Example: A extends B and C extends B; chain1 is [A, B, java/lang/Object], C isn't in it,
        // but C's first superclass B is, so B is returned.
        if (chain1.contains(type2)) {
            return type2;
        }
        for (String s : superClasses(loader, type2)) {
            if (chain1.contains(s)) {
                return s;
            }
        }
        return "java/lang/Object";
    }

    /**
     * Turns internal names into dotted ones, e.g. java/util/List into java.util.List, in a
     * read-only list.
     */
    static List<String> dotted(List<String> internalNames) {
        List<String> names = new ArrayList<String>(internalNames.size());
        for (String n : internalNames) {
            names.add(n.replace('/', '.'));
        }
        return Collections.unmodifiableList(names);
    }
}
