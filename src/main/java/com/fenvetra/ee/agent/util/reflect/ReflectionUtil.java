/*
 * Two layers of reflective access. The static layer finds fields and methods by walking the class
 * chain and caches each hit in a per-class HashMap held by a ClassValue. Both fields and methods
 * share that map: a field is keyed by its name, a method by its name plus Arrays.toString of its
 * parameter types. Each map is locked on itself. Failures are thrown as ReflectionException2, and
 * a missing member or null target is marked suppressed. The instance layer searches object graphs
 * for a value the hook recognises and caches the field path, so readFields can replay it.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.util.logging.AgentLogger;
import org.apache.log4j.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reflective access to the objects of the monitored application, whose classes the agent does not link against:
 * reading and writing fields, calling methods, loading and instantiating classes, and testing types by name.
 * Fields and methods are searched in the class and its superclasses, non-public ones included, and the members
 * found are cached per class.
 */
public final class ReflectionUtil {

    /**
     * Used only by logClassInfo, which returns at once unless this logger has debug enabled.
     */
    private static final Logger logger = Logger.getLogger(ReflectionUtil.class);

    /** Members found, per class: field name or method signature to Field or Method. */
    private static volatile ClassValue<Map<String, Object>> memberCache = newCache();

    /** Told of the fields a field-path reader follows ({@link #readFieldsWithFallback}). */
    private volatile AgentLogger listener;

    /** A field-path reader (readFields, readFieldsWithFallback); the static members need no instance. */
    public ReflectionUtil() {
    }

    /**
     * Replaces any earlier listener. The field search reports its path only when the listener has
     * debug enabled, and a null listener turns the report off.
     */
    public void registerListener(AgentLogger listener) {
        this.listener = listener;
    }

    /**
     * Follows the fields from the target, each read from the value the one before it gave; the value of the last.
     *
     * @throws IllegalArgumentException when a field does not belong to the value it is read from
     */
    public Object readFields(Object target, List<Field> fields) throws IllegalAccessException {
        // Field.get throws IllegalArgumentException when the current value is not of the field's
        // declaring class. The list must therefore come from a target of the same class, as
        // readFieldsWithFallback caches it. An empty list returns the target itself.
        Object value = target;
        for (Field field : fields) {
            // A null anywhere along the path ends the walk with null instead of an exception.
            if (value == null) {
                return null;
            }
            value = field.get(value);
        }
        return value;
    }

    /**
     * Searches the target's fields, and theirs, up to depth levels, for the first value whose class the hook
     * knows; the path of fields to it is kept in the cache (when given) by the target's class, so that
     * {@link #readFields} follows it next time. Null when none is found.
     */
    public Object readFieldsWithFallback(Object target, int depth, Class<?> bridge, ReflectionHook hook,
                                         Map<Class, List<Field>> cache) throws IllegalAccessException {
        // search fills the path as it descends and trims it on backtracking. After a hit it holds
        // exactly the fields from target to found value; after a miss it is empty.
        List<Field> path = new ArrayList<Field>();
        // The identity-based set means each object is searched at most once per call, which ends
        // cycles. Two distinct objects that are equal are still both searched.
        Object found = search(target, depth, hook, path, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
        if (listener != null && listener.isDebugEnabled()) {
            listener.debug("field search in " + target.getClass().getName() + " (bridge " + bridge + "): " + path);
        }
        // Only a hit is cached, keyed by the target's class, so a later readFields on another
        // object of that class follows the same fields. Example: a value found at target.a.b is
        // cached as the path [a, b].
        if (found != null && cache != null) {
            cache.put(target.getClass(), path);
        }
        return found;
    }

    private static Object search(Object value, int depth, ReflectionHook hook, List<Field> path,
                                 Set<Object> seen) throws IllegalAccessException {
        // Depth counts levels: with depth 1, each of the target's own field values is tested
        // against the hook, but none is searched further, because the recursive call at depth 0
        // returns at once. seen.add returns false for an object already visited.
        if (depth <= 0 || !seen.add(value)) {
            return null;
        }
        // Walks the class chain up to, but not including, Object, so inherited private fields are
        // read too. Within each class, the getDeclaredFields order decides which match comes
        // first.
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields belong to no instance, and primitive fields cannot hold an object
                // of a registered class, so both are passed over.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                // A field that cannot be opened is skipped, and the search goes on with the
                // remaining fields.
                try {
                    field.setAccessible(true);
                } catch (RuntimeException e) {
                    continue;
                }
                Object next = field.get(value);
                if (next == null) {
                    continue;
                }
                // The field joins the path before the test, so the cached path ends with the field
                // that holds the found value. It is removed again below when its subtree holds no
                // match.
                path.add(field);
                if (hook.containsRegisteredClass(next.getClass())) {
                    return next;
                }
                // Depth first: the first field whose subtree holds a match wins before later
                // sibling fields are examined.
                Object found = search(next, depth - 1, hook, path, seen);
                if (found != null) {
                    return found;
                }
                path.remove(path.size() - 1);
            }
        }
        return null;
    }

    // ---- fields

    public static Object getFieldValue(Object obj, String name) throws ReflectionException2 {
        // A null target is reported with a NullPointerException cause, which marks the failure
        // suppressed, just like a missing field.
        if (obj == null) {
            throw new ReflectionException2(name, new NullPointerException(name));
        }
        return getFieldValue(obj.getClass(), obj, name);
    }

    /** Reads the field declared in cls or one of its superclasses; obj is null for a static field. */
    public static Object getFieldValue(Class<?> cls, Object obj, String name) throws ReflectionException2 {
        // findField searches cls and then its superclasses. obj is not checked against cls, so on
        // a mismatch Field.get throws IllegalArgumentException, which is wrapped below.
        Field field = findField(cls, name);
        if (field == null) {
            // A missing field gets a NoSuchFieldException cause, so isSuppressed() is true. The
            // message is the class name, a dot and the field name, for example Foo.bar.
            throw new ReflectionException2(cls.getName() + '.' + name, new NoSuchFieldException(name));
        }
        try {
            return field.get(obj);
        } catch (Exception e) {
            throw new ReflectionException2(field.toString(), e);
        }
    }

    /** Reads a field, logging a failure on the given logger instead of throwing it: null then. */
    public static Object getFieldValue(Logger log, Object obj, String name) {
        // Every kind of failure comes back as null, so a field holding null and a failed read look
        // the same to the caller. The failure is logged only when the logger has debug enabled.
        try {
            return getFieldValue(obj, name);
        } catch (ReflectionException2 e) {
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
            return null;
        }
    }

    public static Object getStaticFieldValue(String className, ClassLoader loader, String name)
            throws ReflectionException2 {
        try {
            // The class is loaded with initialize true, so its static initializers have run before
            // the read. A class the loader cannot find is wrapped and is not suppressed.
            return getFieldValue(loadClass(className, true, loader), null, name);
        } catch (ClassNotFoundException e) {
            throw new ReflectionException2(className, e);
        }
    }

    /** Follows a path of fields: each name is read on the value of the previous one; a null value ends the path. */
    public static Object getFieldChain(Object obj, String[] names) throws ReflectionException2 {
        // Example: names {a, b} on x reads x.a, then b on that value; if x.a is null the loop
        // stops and null is returned without reading b. A missing field still throws, and an empty
        // array returns obj.
        Object value = obj;
        for (int i = 0; i < names.length && value != null; i++) {
            value = getFieldValue(value, names[i]);
        }
        return value;
    }

    /** Reads the first of the named fields that the object's class has. */
    public static Object getFirstFieldValue(Object obj, String[] names) throws ReflectionException2 {
        if (obj == null) {
            throw new ReflectionException2(Arrays.toString(names), new NullPointerException());
        }
        // Names are tried in order, and the first one found in the class or a superclass is read,
        // so the preferred name goes first. When none exists, the cause lists all the names.
        for (String name : names) {
            if (findField(obj.getClass(), name) != null) {
                return getFieldValue(obj, name);
            }
        }
        throw new ReflectionException2(obj.getClass().getName() + Arrays.toString(names),
                new NoSuchFieldException(Arrays.toString(names)));
    }

    /** Writes a field of obj's class, or of a superclass too when searchSuperclasses is set. */
    public static void setFieldValue(Object obj, String name, Object value, boolean searchSuperclasses)
            throws ReflectionException2 {
        // A null target is reported the same way as a missing field, as a suppressed failure.
        if (obj == null) {
            throw new ReflectionException2(name, new NullPointerException(name));
        }
        Field field = findField(obj.getClass(), name);
        // findField also looks in superclasses, so with searchSuperclasses false a field found
        // higher up is refused here. In that case only a field declared by the object's own class
        // is written.
        if (field == null || (!searchSuperclasses && field.getDeclaringClass() != obj.getClass())) {
            throw new ReflectionException2(obj.getClass().getName() + '.' + name, new NoSuchFieldException(name));
        }
        try {
            field.set(obj, value);
        } catch (Exception e) {
            throw new ReflectionException2(field.toString(), e);
        }
    }

    /** The static fields a class declares, in declaration order. */
    public static List<Field> getFields(Class<?> cls) {
        // Only the class's own declared static fields are collected, not inherited ones, and
        // synthetic fields are left out. Each one is opened where allowed, so callers can read it
        // with Field.get(null).
        List<Field> fields = new ArrayList<Field>();
        for (Field field : cls.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                makeAccessible(field);
                fields.add(field);
            }
        }
        return fields;
    }

    // ---- methods

    public static Object invokeMethod(Object obj, String name) throws ReflectionException2 {
        // Uses the shared empty arrays, so the cache key is the name plus "[]"; toString, for
        // example, becomes "toString[]".
        return invokeMethod(obj, name, ReflectionConstants.NO_PARAM_TYPES, ReflectionConstants.NO_ARGS);
    }

    public static Object invokeMethod(Object obj, String name, Class<?>[] types, Object[] args)
            throws ReflectionException2 {
        if (obj == null) {
            throw new ReflectionException2(name, new NullPointerException(name));
        }
        return invokeMethod(obj.getClass(), obj, name, types, args);
    }

    /** Calls the method declared in cls or one of its superclasses; obj is ignored for a static method. */
    public static Object invokeMethod(Class<?> cls, Object obj, String name, Class<?>[] types, Object[] args)
            throws ReflectionException2 {
        // The lookup starts at cls, not at obj's class, so a method declared only in a subclass of
        // cls is not found even when obj has it.
        Method method = findMethod(cls, name, types);
        if (method == null) {
            throw new ReflectionException2(cls.getName() + '.' + name + Arrays.toString(types),
                    new NoSuchMethodException(name));
        }
        try {
            // For a static method, Method.invoke ignores obj. args must match types in number and
            // kind, otherwise the IllegalArgumentException is wrapped below.
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            // The exception the called method threw is unwrapped and becomes the cause, so
            // isSuppressed reflects it. A NullPointerException thrown inside the method therefore
            // counts as suppressed too.
            throw new ReflectionException2(method.toString(), e.getCause());
        } catch (Exception e) {
            throw new ReflectionException2(method.toString(), e);
        }
    }

    /** Calls a no-argument method, recording a failure in result instead of throwing it: null then. */
    public static Object invokeMethod(Object obj, String name, ReflectionResult result) {
        // result is only ever marked failed here, never reset on success. One ReflectionResult
        // shared across several calls therefore reports whether any of them failed, with the
        // message of the last failure.
        try {
            return invokeMethod(obj, name);
        } catch (ReflectionException2 e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return null;
        }
    }

    /** Calls no-argument methods in turn, each on the result of the previous one; a null result ends the chain. */
    public static Object invokeMethodChain(Object obj, String[] names) throws ReflectionException2 {
        // Works like getFieldChain: example names {a, b} calls x.a(), then b() on its result, and
        // stops with null as soon as a result is null.
        Object value = obj;
        for (int i = 0; i < names.length && value != null; i++) {
            value = invokeMethod(value, names[i]);
        }
        return value;
    }

    /** Calls the first of the named no-argument methods that the object's class has. */
    public static Object invokeFirst(Object obj, String[] names) throws ReflectionException2 {
        // A null target fails as suppressed, before any name is tried.
        if (obj == null) {
            throw new ReflectionException2(Arrays.toString(names), new NullPointerException());
        }
        for (String name : names) {
            // Only no-argument methods count, and the first name found up the class chain or among
            // public inherited methods wins.
            if (findMethod(obj.getClass(), name, ReflectionConstants.NO_PARAM_TYPES) != null) {
                return invokeMethod(obj, name);
            }
        }
        throw new ReflectionException2(obj.getClass().getName() + Arrays.toString(names),
                new NoSuchMethodException(Arrays.toString(names)));
    }

    /** The method of cls or a superclass (or a public inherited one) with these parameter types, or null. */
    public static Method findMethod(Class<?> cls, String name, Class<?>[] types) {
        // Key example: name "get" with types {String.class} gives "get[class java.lang.String]".
        // Method keys always end in a bracketed list, and only Method entries are accepted from
        // the shared map.
        String key = name + Arrays.toString(types);
        Map<String, Object> members = membersOf(cls);
        // The map is a plain HashMap, so every access locks it. The lock is released during the
        // reflective search, so two threads may both search, and the later put replaces the
        // earlier with an equal Method.
        synchronized (members) {
            Object cached = members.get(key);
            if (cached instanceof Method) {
                return (Method) cached;
            }
        }
        Method method = null;
        // Each class up the chain is asked for its declared method, so private or protected
        // methods of superclasses are found. The loop stops at the first, most specific,
        // declaration.
        for (Class<?> c = cls; c != null && method == null; c = c.getSuperclass()) {
            try {
                method = c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        if (method == null) {
            try {
                // getMethod also covers public methods declared by interfaces, default methods
                // included, which the superclass walk never looks at.
                method = cls.getMethod(name, types);
            } catch (NoSuchMethodException e) {
                // Misses are not cached, so each call for a missing method repeats the whole
                // search.
                return null;
            }
        }
        makeAccessible(method);
        synchronized (members) {
            members.put(key, method);
        }
        return method;
    }

    /** The method of the class named className, as the target's class loader sees it. */
    public static Method findMethod(String className, String name, Object target, Class<?>[] types)
            throws ReflectionException2 {
        try {
            // The class is loaded through the target's class loader without running its
            // initializers, so the result matches the class as the target's code sees it. target
            // must not be null, because its class loader is read outside the try.
            Method method = findMethod(loadClass(className, false, target.getClass().getClassLoader()), name, types);
            if (method == null) {
                throw new ReflectionException2(className + '.' + name, new NoSuchMethodException(name));
            }
            return method;
        } catch (ClassNotFoundException e) {
            throw new ReflectionException2(className, e);
        }
    }

    /** Whether cls or a superclass has a field or a method of that name. */
    public static boolean hasMember(Class<?> cls, String name) {
        // Fields come through the cached lookup. Methods are matched by name alone, with any
        // parameters, and only among those declared by cls and its superclasses, so a method
        // declared only by an interface is not counted.
        if (findField(cls, name) != null) {
            return true;
        }
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The value of an attribute of the method's annotation whose type has that name, or null. */
    public static Object getAnnotationValue(Method method, String annotationType, String attribute)
            throws ReflectionException2 {
        // The attribute is read by calling the annotation's method of that name, using the
        // annotation type as the class. A missing attribute therefore throws a suppressed failure,
        // while a missing annotation gives null.
        for (Annotation annotation : method.getAnnotations()) {
            if (annotation.annotationType().getName().equals(annotationType)) {
                return invokeMethod(annotation.annotationType(), annotation, attribute,
                        ReflectionConstants.NO_PARAM_TYPES, ReflectionConstants.NO_ARGS);
            }
        }
        return null;
    }

    // ---- classes

    public static Class<?> loadClass(String name, boolean initialize, ClassLoader loader)
            throws ClassNotFoundException {
        // With initialize false the class is loaded without running static initializers. A null
        // loader means the bootstrap loader.
        return Class.forName(name, initialize, loader);
    }

    public static Object newInstance(Class<?> cls) throws ReflectionException2 {
        return newInstance(cls, ReflectionConstants.NO_PARAM_TYPES, ReflectionConstants.NO_ARGS);
    }

    public static Object newInstance(Class<?> cls, Class<?>[] types, Object[] args) throws ReflectionException2 {
        try {
            // getDeclaredConstructor finds non-public constructors of cls itself, never inherited
            // ones.
            Constructor<?> constructor = cls.getDeclaredConstructor(types);
            makeAccessible(constructor);
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new ReflectionException2(cls.getName(), e.getCause());
        } catch (Exception e) {
            throw new ReflectionException2(cls.getName(), e);
        }
    }

    // ---- type tests by name

    /** Whether obj is an instance of the class of that name, loaded through obj's class loader. */
    public static boolean isInstanceOf(String className, Object obj) throws ClassNotFoundException {
        // The name is resolved through obj's own loader. A name that loader cannot resolve throws
        // ClassNotFoundException instead of returning false.
        if (obj == null) {
            return false;
        }
        return loadClass(className, false, obj.getClass().getClassLoader()).isInstance(obj);
    }

    /** Whether cls, one of its superclasses or one of their interfaces has that name. */
    public static boolean isAssignableTo(Class<?> cls, String name) {
        // Matching is by name only, so nothing is loaded, and a same-named class from another
        // loader also matches. Example: for ArrayList, "java.util.List" is true through its
        // interfaces and "java.util.AbstractList" through its superclass.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(name) || hasInterface(c, name)) {
                return true;
            }
        }
        return false;
    }

    /** Whether one of the superclasses of cls has that name. */
    public static boolean isSubclassOf(Class<?> cls, String name) {
        // Starts at the superclass, so the class's own name gives false:
        // isSubclassOf(ArrayList.class, "java.util.ArrayList") is false.
        for (Class<?> c = cls.getSuperclass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Whether cls or one of its superclasses implements an interface of that name, directly or inherited. */
    public static boolean implementsInterface(Class<?> cls, String name) {
        // hasInterface also follows super-interfaces, so for ArrayList the name
        // java.util.Collection is found through List.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (hasInterface(c, name)) {
                return true;
            }
        }
        return false;
    }

    /** Whether cls carries an annotation (its own or inherited) whose type has that name. */
    public static boolean hasAnnotation(Class<?> cls, String name) {
        // Class.getAnnotations includes annotations inherited from superclasses only when their
        // type is marked @Inherited.
        for (Annotation annotation : cls.getAnnotations()) {
            if (annotation.annotationType().getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    // ---- descriptions

    public static String getClassName(Class<?> cls) {
        return cls == null ? null : cls.getName();
    }

    /** The name of the object's class; null for null. */
    public static String getClassName(Object obj) {
        return obj == null ? null : obj.getClass().getName();
    }

    /** The class name with the class loader that defined it. */
    public static String describeClass(Class<?> cls) {
        // A class from the bootstrap loader shows null in the brackets.
        return cls.getName() + '(' + cls.getClassLoader() + ')';
    }

    /** Logs at debug where a class comes from: its loader chain and its interfaces. */
    public static void logClassInfo(Class<?> cls) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        logger.debug(describeClass(cls) + Arrays.toString(cls.getInterfaces()));
        // Walks from the defining loader up through getParent until null, so a bootstrap-loaded
        // class logs no loader lines.
        for (ClassLoader loader = cls.getClassLoader(); loader != null; loader = loader.getParent()) {
            logger.debug(loader);
        }
    }

    public static void clearCache() {
        // Swaps in a new ClassValue instead of clearing the maps, so later lookups start empty.
        // Field and Method objects already handed out stay usable.
        memberCache = newCache();
    }

    // ---- lookup

    private static Field findField(Class<?> cls, String name) {
        Map<String, Object> members = membersOf(cls);
        synchronized (members) {
            Object cached = members.get(name);
            // Only a Field entry is taken from the shared map, since method keys live there too.
            if (cached instanceof Field) {
                return (Field) cached;
            }
        }
        // The first class up the chain that declares the name wins, so a subclass field hides a
        // superclass field of the same name, and static fields are found too. Misses are not
        // cached.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // The field is opened before it is cached, so every cached field has had its one
                // attempt at being made accessible.
                makeAccessible(field);
                synchronized (members) {
                    members.put(name, field);
                }
                return field;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        return null;
    }

    private static Map<String, Object> membersOf(Class<?> cls) {
        // ClassValue builds the map on first use for each class and returns that same map
        // afterwards, until clearCache replaces memberCache.
        return memberCache.get(cls);
    }

    private static ClassValue<Map<String, Object>> newCache() {
        return new ClassValue<Map<String, Object>>() {
            @Override
            protected Map<String, Object> computeValue(Class<?> type) {
                // A fresh, unsynchronized HashMap; findField and findMethod lock it themselves.
                return new HashMap<String, Object>();
            }
        };
    }

    /** Opens a member for access; a member of a module that is not open stays as it is (public access only). */
    private static void makeAccessible(AccessibleObject member) {
        try {
            // Since Java 9, setAccessible throws InaccessibleObjectException, a RuntimeException,
            // for members of packages not opened to the caller. Such a member still allows public
            // access, while non-public access later fails with IllegalAccessException, which is
            // wrapped and not suppressed.
            member.setAccessible(true);
        } catch (RuntimeException e) {
            // not opened to the agent: only public access works
        }
    }

    private static boolean hasInterface(Class<?> cls, String name) {
        for (Class<?> i : cls.getInterfaces()) {
            // Recursive and depth first over super-interfaces. An interface reached by several
            // routes is checked again, which affects only the time taken.
            if (i.getName().equals(name) || hasInterface(i, name)) {
                return true;
            }
        }
        return false;
    }
}
