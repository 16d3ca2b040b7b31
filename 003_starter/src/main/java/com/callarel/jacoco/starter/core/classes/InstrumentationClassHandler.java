/*
 * Collects instrumentation plugins and runs them over class bytes handed to transform, returning
 * the rewritten class or the input bytes. addInstrumentation first registers the plugin's probe
 * handler with the shared CallarelProbe, then appends the plugin, so plugins run in the order they
 * were added. buildClass is the shared parser: it keeps a Javassist pool entry per class loader in
 * a static map and, when a holder class body is configured, makes sure that class carries the
 * static probe field that inserted code reads.
 */
package com.callarel.jacoco.starter.core.classes;

import com.callarel.bridge.tools.io.IoUtil;
import com.callarel.jacoco.starter.core.CallarelProbe;
import com.callarel.jacoco.starter.core.JacocoManager;
import com.callarel.jacoco.starter.plugins.BasicInstrumentation;
import com.callarel.jacoco.starter.plugins.filter.MatchFilter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.NotFoundException;

public class InstrumentationClassHandler {

    private List<BasicInstrumentation> instrumentationList = new ArrayList<BasicInstrumentation>();

    /**
     * Static, so every handler and the plugins' own accept checks share one entry per loader;
     * lookups and inserts happen under the map's lock in buildClass.
     */
    private static final Map<ClassLoader, ClassPool> classPoolMap = new ConcurrentHashMap<ClassLoader, ClassPool>();

    private CallarelProbe probe;

    /**
     * Taken once from the JacocoManager singleton; every plugin added later registers its probe
     * handler on this same probe.
     */
    public InstrumentationClassHandler() {
        JacocoManager jacocoManager = JacocoManager.getInstance();
        this.probe = jacocoManager.getProbe();
    }

    public void addInstrumentation(BasicInstrumentation basicInstrumentation) {
        // 添加探针处理
        probe.addHandler(basicInstrumentation, basicInstrumentation.getProbeHandler());
        instrumentationList.add(basicInstrumentation);
    }

    public void removeInstrumentation(BasicInstrumentation basicInstrumentation) {
        instrumentationList.remove(basicInstrumentation);
    }

    public byte[] transform(ClassLoader loader, String className, byte[] classfileBuffer) throws Exception {
        byte[] buffer = classfileBuffer;
        if (instrumentationList == null) {
            return buffer;
        }

        CtClass ctClass = null;

        // The class is parsed at most once, and only after some plugin's name filter passes, so
        // classes no plugin wants are never parsed; each matching plugin then works on that same
        // CtClass object, in list order.
        for (BasicInstrumentation instrumentation : instrumentationList) {
            MatchFilter matchFilter = instrumentation.getMatchFilter();
            // Without a match filter every class is accepted.
            if (matchFilter != null && !matchFilter.filter(className)) {
                continue;
            }

            if (ctClass == null) {
                ctClass = buildClass(loader, classfileBuffer);
            }
            if (matchFilter != null && !matchFilter.filter(ctClass)) {
                continue;
            }
            // A null result means the plugin failed; the buffer then falls back to the original
            // class bytes.
            buffer = instrumentation.transform(ctClass);
            if (buffer == null) {
                buffer = classfileBuffer;
            }
        }


        return buffer;
    }


    public static CtClass buildClass(ClassLoader loader, byte[] classfileBuffer) throws Exception {
        ClassPool classPool;
        synchronized (classPoolMap) {
            // A null loader, which the JVM passes for bootstrap classes, is replaced by the thread
            // context loader so a class path can still be attached.
            if (loader == null) {
                loader = Thread.currentThread().getContextClassLoader();
            }
            // Each loader's class path is added once and the pool kept for it.
            classPool = classPoolMap.get(loader);
            if (classPool == null) {
                // getDefault returns Javassist's shared default pool, so each new loader's class
                // path is inserted at the front of that one pool's search path.
                classPool = ClassPool.getDefault();
                LoaderClassPath loaderClassPath = new LoaderClassPath(loader);
                classPool.insertClassPath(loaderClassPath);
                classPoolMap.put(loader, classPool);
            }
        }

        InputStream inputStream = null;
        InputStream holderStream = null;
        try {
            inputStream = new ByteArrayInputStream(classfileBuffer);
            // When a probe holder body is configured, it is defined once (makeClassIfNew) and
            // given a static Object field named CallarelProbe.probeName. Generated probe code refers
            // to that static field, so it must exist in the pool for the inserted source to
            // compile.
            if(JacocoManager.getInstance().getUnknownErrorClassBody() != null) {
                holderStream = new ByteArrayInputStream(JacocoManager.getInstance().getUnknownErrorClassBody());
                CtClass ctClass = classPool.makeClassIfNew(holderStream);
                try {
                    CtField ctField = null;
                    try {
                        ctField = ctClass.getField(CallarelProbe.probeName);
                    } catch (NotFoundException e) {
                        // 没有该字段，下面添加
                    }
                    if(ctField == null) {
                        ctField = new CtField(classPool.get(Object.class.getName()),
                                CallarelProbe.probeName, ctClass);
                        ctField.setModifiers(Modifier.STATIC);
                        ctClass.addField(ctField);
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
            // The incoming bytes become a new CtClass in that pool; both streams are closed in
            // finally whether this succeeds or throws.
            return classPool.makeClass(inputStream);
        } finally {
            IoUtil.close(holderStream);
            IoUtil.close(inputStream);
        }
    }
}
