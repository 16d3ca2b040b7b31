package com.callarel.jacoco.starter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callarel.jacoco.starter.core.CallarelProbe;
import com.callarel.jacoco.starter.core.JacocoManager;
import com.callarel.jacoco.starter.core.classes.InstrumentationClassHandler;
import com.callarel.jacoco.starter.plugins.ThreadInstrumentation;
import com.callarel.jacoco.starter.runtime.AopCoverageTransformer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class PluginsTest {

    @Test
    void threadPluginPrintsTheMethodsOfThreadWhenItIsTransformed() throws Exception {
        JacocoManager.getInstance().setProbe(new CallarelProbe());
        Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Instrumentation.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        InstrumentationClassHandler handler = new InstrumentationClassHandler();
        new ThreadInstrumentation().init(inst, handler);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = ClassLoader.getSystemResourceAsStream("java/lang/Thread.class")) {
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new AopCoverageTransformer(handler).transform(null, "java/lang/Thread", null, null, bytes.toByteArray());
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("java.lang.Thread.start()"), printed.toString("UTF-8"));
    }
}
