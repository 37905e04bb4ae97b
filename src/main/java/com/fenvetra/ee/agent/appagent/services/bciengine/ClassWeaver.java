/*
 * The JVM calls this for every class defined or retransformed once the engine installs it.
 * Excluded classes, and classes that no committed binding matches, are returned unchanged (null).
 * Any other class is rewritten with ASM in one pass: each method whose binding criteria match gets
 * a site id from the engine, and SiteAdapter adds the entry call, the exit calls and a catch-all
 * handler. Supertype questions, for matching and for frame computation alike, are answered from
 * class files through ClassHierarchy instead of by loading classes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import org.apache.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The engine's class file transformer. For each class that the bindings' rules match it weaves, into each matched
 * method, a call to the dispatcher at the entry and at every exit, normal or by an exception, passing the method's
 * site id, the invoked object (null when static), the arguments, and the return value or the exception. It adds no
 * fields or methods, so that loaded classes can be retransformed.
 */
class ClassWeaver implements ClassFileTransformer {

    private static final Logger logger = Logger.getLogger(ClassWeaver.class);

    /**
     * Woven code calls static methods of this class; the object BEGIN returns is passed back to
     * each END call as its first argument.
     */
    private static final Type DISPATCHER = Type.getType(BaseMethodInterceptorDelegatorBoot.class);
    private static final Method BEGIN = Method.getMethod("Object onMethodBegin(int, Object, Object[])");
    private static final Method END = Method.getMethod("void onMethodEnd(Object, int, Object, Object[], Object, Throwable)");
    private static final Type OBJECT = Type.getType(Object.class);
    private static final Type OBJECT_ARRAY = Type.getType(Object[].class);
    private static final Type THROWABLE = Type.getType(Throwable.class);

    private final FullBciEngine engine;
    private final ClassHierarchy hierarchy = new ClassHierarchy();

    ClassWeaver(FullBciEngine engine) {
        this.engine = engine;
    }

    public byte[] transform(ClassLoader loader, String internalName, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // A class defined without a name can't be matched, so it is left unchanged.
        if (internalName == null) {
            return null;
        }
        try {
            String className = internalName.replace('/', '.');
            // Checked before parsing, so agent classes, dispatcher classes and JDK classes without
            // a rule cost no bytecode reading.
            if (engine.isExcluded(loader, className, protectionDomain)) {
                return null;
            }
            // Fired for every class that isn't excluded, before it is known whether any binding
            // matches it.
            engine.fireSiteMatched(className);
            ClassReader reader = new ClassReader(classfileBuffer);
            // Must come before bindingsForClass, because the descriptor's supertype walk starts at
            // this class.
            hierarchy.remember(loader, internalName, reader);
            List<InterceptorBinding> classBindings = engine.bindingsForClass(descriptor(loader, internalName, reader));
            if (classBindings.isEmpty()) {
                return null;
            }
            // COMPUTE_FRAMES makes ASM ask for common superclasses; ASM's default answer loads
            // classes by name, and this override answers from class files instead.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
                protected String getCommonSuperClass(String type1, String type2) {
                    return hierarchy.commonSuperClass(loader, type1, type2);
                }
            };
            // A one-slot array, because the anonymous visitor can only capture effectively final
            // locals.
            boolean[] woven = new boolean[1];
            BciClassContext classContext = new BciClassContext(className, loader);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                                 String[] exceptions) {
                    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                    // Abstract and native methods have no code to weave; bridge and synthetic
                    // methods and static initializers are left out as well.
                    if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE
                            | Opcodes.ACC_SYNTHETIC)) != 0 || "<clinit>".equals(name)) {
                        return mv;
                    }
                    List<InterceptorBinding> matched = new ArrayList<InterceptorBinding>();
                    for (InterceptorBinding b : classBindings) {
                        // Class-level matching is already done; this narrows each binding to the
                        // methods it names.
                        if (b.getMatchCriteria().matchesMethod(name, desc, access)) {
                            matched.add(b);
                        }
                    }
                    if (matched.isEmpty()) {
                        return mv;
                    }
                    // The same loader, class, method and descriptor get the same id on
                    // retransformation, so woven code and the dispatcher stay in step.
                    int siteId = engine.bindSite(loader, className, name, desc, matched);
                    if (siteId < 0) {
                        return mv;
                    }
                    // Set only when a method is actually woven; if none is, the writer's output is
                    // dropped.
                    woven[0] = true;
                    engine.firePointProcessed(classContext);
                    return new SiteAdapter(mv, access, name, desc, siteId);
                }
            }, ClassReader.SKIP_FRAMES);
            if (!woven[0]) {
                return null;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("wove " + className);
            }
            engine.fireClassProcessed(classContext);
            return writer.toByteArray();
        } catch (Throwable t) {
            logger.warn("could not weave " + internalName, t);
            return null;
        }
    }

    /**
     * A ClassDescriptor built from the class's bytes: getMethods reads the class again on each
     * call, skipping code, while superclass and interface names are looked up once and memoized.
     */
    private ClassDescriptor descriptor(ClassLoader loader, String internalName, ClassReader reader) {
        return new ClassDescriptor() {
            private Collection<String> superClasses;
            private Collection<String> interfaces;

            public String getClassName() {
                return internalName.replace('/', '.');
            }

            public ClassLoader getClassLoader() {
                return loader;
            }

            public MethodDescriptor[] getMethods() {
                List<MethodDescriptor> methods = new ArrayList<MethodDescriptor>();
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                                     String[] exceptions) {
                        methods.add(new MethodDescriptor(name, desc, access));
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
                return methods.toArray(new MethodDescriptor[0]);
            }

            public Collection<String> getSuperClassNames() {
                if (superClasses == null) {
                    superClasses = ClassHierarchy.dotted(hierarchy.superClasses(loader, internalName));
                }
                return superClasses;
            }

            public Collection<String> getInterfaceNames() {
                if (interfaces == null) {
                    interfaces = ClassHierarchy.dotted(hierarchy.interfaces(loader, internalName));
                }
                return interfaces;
            }
        };
    }

    /** Weaves the dispatcher calls into one method. */
    private static final class SiteAdapter extends AdviceAdapter {

        private final int siteId;
        private final boolean isStatic;
        private final Type returnType;
        private final Label tryStart = new Label();
        private final Label handler = new Label();
        /**
         * Local slots allocated in onMethodEnter and reused by every exit path and by the handler.
         */
        private int argsLocal;
        private int frameLocal;
        /**
         * Stays false until the entry code is emitted; before that there are no locals for an exit
         * or a handler to read.
         */
        private boolean entered;

        SiteAdapter(MethodVisitor mv, int access, String name, String desc, int siteId) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.siteId = siteId;
            this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
            this.returnType = Type.getReturnType(desc);
        }

        /**
         * Static methods have no this, so null is passed as the invoked object.
         */
        private void loadInvokedObject() {
            if (isStatic) {
                visitInsn(Opcodes.ACONST_NULL);
            } else {
                loadThis();
            }
        }

        /**
         * Runs at method start, or in a constructor right after its super or this call, so
         * loadThis is valid here. The arguments are boxed once into an array kept in a local, so
         * the begin and end calls see the same array; siteId, the invoked object and the array are
         * then pushed in BEGIN's parameter order.
         */
        protected void onMethodEnter() {
            loadArgArray();
            argsLocal = newLocal(OBJECT_ARRAY);
            storeLocal(argsLocal);
            push(siteId);
            loadInvokedObject();
            loadLocal(argsLocal);
            invokeStatic(DISPATCHER, BEGIN);
            frameLocal = newLocal(OBJECT);
            storeLocal(frameLocal);
            // The protected range starts after BEGIN, so an exception thrown by BEGIN itself
            // doesn't reach the woven handler.
            visitLabel(tryStart);
            entered = true;
        }

        protected void onMethodExit(int opcode) {
            // A throw instruction gets nothing here, because the handler built in visitMaxs
            // reports exceptions.
            if (opcode == Opcodes.ATHROW || !entered) {
                return;
            }
            // The value about to be returned is copied, not consumed, so the original return
            // instruction still finds it. Example: a long result is duplicated with dup2, because
            // it takes two stack slots, and boxed to Long; a void method reports null.
            if (opcode == Opcodes.RETURN) {
                visitInsn(Opcodes.ACONST_NULL);
            } else if (opcode == Opcodes.ARETURN) {
                dup();
            } else {
                if (returnType.getSize() == 2) {
                    dup2();
                } else {
                    dup();
                }
                box(returnType);
            }
            // Stored in a fresh local so that END's arguments can be pushed in order: frame, site
            // id, invoked object, arguments, return value and a null throwable.
            int returnLocal = newLocal(OBJECT);
            storeLocal(returnLocal);
            loadLocal(frameLocal);
            push(siteId);
            loadInvokedObject();
            loadLocal(argsLocal);
            loadLocal(returnLocal);
            visitInsn(Opcodes.ACONST_NULL);
            invokeStatic(DISPATCHER, END);
        }

        /**
         * The handler is emitted after all other code, just before ASM computes sizes. It stores
         * the exception, calls END with a null return value and that exception, and then rethrows
         * it, so the method still ends by throwing.
         */
        public void visitMaxs(int maxStack, int maxLocals) {
            if (entered) {
                visitLabel(handler);
                int thrownLocal = newLocal(THROWABLE);
                storeLocal(thrownLocal);
                loadLocal(frameLocal);
                push(siteId);
                loadInvokedObject();
                loadLocal(argsLocal);
                visitInsn(Opcodes.ACONST_NULL);
                loadLocal(thrownLocal);
                invokeStatic(DISPATCHER, END);
                loadLocal(thrownLocal);
                throwException();
                // Catches any Throwable between tryStart and the handler label, which covers the
                // whole body after the entry call.
                visitTryCatchBlock(tryStart, handler, handler, THROWABLE.getInternalName());
            }
            super.visitMaxs(maxStack, maxLocals);
        }
    }
}
