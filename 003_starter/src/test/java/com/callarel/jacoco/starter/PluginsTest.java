/*
 * Tests the plugin machinery without starting an agent. A plugin registers on an
 * InstrumentationClassHandler, and class bytes read from the classpath are passed through the
 * handler or through AopCoverageTransformer to see what the plugin does. Another test checks that
 * buildClass gives javassist's default pool an UnknownError with the probe field and does not grow
 * the pool's class path when called twice for one loader.
 */
package com.callarel.jacoco.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callarel.jacoco.starter.core.CallarelProbe;
import com.callarel.jacoco.starter.core.JacocoManager;
import com.callarel.jacoco.starter.core.annont.AopInstrumentation;
import com.callarel.jacoco.starter.core.classes.InstrumentationClassHandler;
import com.callarel.jacoco.starter.plugins.BasicInstrumentation;
import com.callarel.jacoco.starter.plugins.ThreadInstrumentation;
import com.callarel.jacoco.starter.plugins.filter.MatchFilter;
import com.callarel.jacoco.starter.plugins.handle.ProbeHandler;
import com.callarel.jacoco.starter.runtime.AopCoverageTransformer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;

import demo.app.Target;

import javassist.ClassPool;
import javassist.CtClass;

import org.junit.jupiter.api.Test;

class PluginsTest {

    /**
     * Reads a class file as a resource of the system loader, one byte at a time, until read
     * returns -1.
     */
    static byte[] classBytes(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(name + ".class")) {
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void threadPluginPrintsTheMethodsOfThreadWhenItIsTransformed() throws Exception {
        // A fresh probe is set on the shared manager first, as premain does before plugins are
        // initialised.
        JacocoManager.getInstance().setProbe(new CallarelProbe());
        Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Instrumentation.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        InstrumentationClassHandler handler = new InstrumentationClassHandler();
        new ThreadInstrumentation().init(inst, handler);
        byte[] thread = classBytes("java/lang/Thread");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The thread plugin reports by printing, so System.out is captured here and restored in
        // finally even if transform throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // Loader, class object and protection domain are null; the transformer gets only the
            // slash-form name and the bytes.
            new AopCoverageTransformer(handler).transform(null, "java/lang/Thread", null, null, thread);
        } finally {
            System.setOut(out);
        }
        // The printed text is the failure message, so a failing run shows what was printed
        // instead.
        assertTrue(printed.toString("UTF-8").contains("java.lang.Thread.start()"), printed.toString("UTF-8"));
    }

    /**
     * A test plugin with no filter and no probe handler that only records the name of the class it
     * was handed.
     */
    @AopInstrumentation("every")
    static class EveryClass extends BasicInstrumentation {
        String seen;

        @Override
        protected void handleCtClass(CtClass ctClass) {
            seen = ctClass.getName();
        }

        @Override
        public ProbeHandler getProbeHandler() {
            return null;
        }

        @Override
        public MatchFilter getMatchFilter() {
            return null;
        }
    }

    @Test
    void aPluginWithoutFilterGetsEveryClassParsed() throws Exception {
        JacocoManager.getInstance().setProbe(new CallarelProbe());
        InstrumentationClassHandler handler = new InstrumentationClassHandler();
        EveryClass every = new EveryClass();
        handler.addInstrumentation(every);
        // Even without a filter, the handler parses the class and passes it to handleCtClass,
        // which stores Target's dotted name.
        handler.transform(getClass().getClassLoader(), "demo/app/Target", classBytes("demo/app/Target"));
        assertEquals(Target.class.getName(), every.seen);
    }

    @Test
    void theProbeFieldIsAddedToAHolderWithoutItAndEachLoaderIsAddedOnce() throws Exception {
        // The unmodified JDK bytes of UnknownError are set here, so the field lookup below shows
        // that buildClass adds the probe field itself.
        JacocoManager.getInstance().setUnknownErrorClassBody(classBytes("java/lang/UnknownError"));
        try {
            InstrumentationClassHandler.buildClass(getClass().getClassLoader(), classBytes("demo/app/Target"));
            // The default pool's toString lists its class path; an equal string after a second
            // call with the same loader shows the loader was not appended again.
            String classPath = ClassPool.getDefault().toString();
            InstrumentationClassHandler.buildClass(getClass().getClassLoader(), classBytes("demo/app/Target"));
            assertEquals(classPath, ClassPool.getDefault().toString());
            ClassPool.getDefault().get("java.lang.UnknownError").getField(CallarelProbe.probeName);
        } finally {
            // Cleared in finally so the shared manager does not keep this body for other tests.
            JacocoManager.getInstance().setUnknownErrorClassBody(null);
        }
    }
}
