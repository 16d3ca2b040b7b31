/*
 * Hooks execute(Runnable) on concrete classes that implement java.util.concurrent.Executor, using
 * the base class's methodBeforeInsert. The hook is paired with ThreadPoolProbeHandler, which swaps
 * the submitted Runnable for a wrapper. The name stage of the filter accepts every class, so the
 * real test runs on the CtClass.
 */
package com.callarel.jacoco.starter.plugins;

import com.callarel.jacoco.starter.core.annont.AopInstrumentation;
import com.callarel.jacoco.starter.core.tools.CtClassUtil;
import com.callarel.jacoco.starter.plugins.filter.MatchFilter;
import com.callarel.jacoco.starter.plugins.handle.ProbeHandler;
import com.callarel.jacoco.starter.plugins.handle.ThreadPoolProbeHandler;

import javassist.CtClass;
import javassist.CtMethod;

@AopInstrumentation(value = "threadPool", sort = 501)
public class ThreadPoolInstrumentation extends BasicInstrumentation {
    private static final String CLASS_NAME = "java.util.concurrent.Executor";
    private static final ProbeHandler probeHandler = new ThreadPoolProbeHandler();
    private static final MatchFilter matchFilter = new MatchFilter() {
        @Override
        public boolean filter(String className) {
            return true;
        }

        @Override
        public boolean filter(CtClass ctClass) {
            // Interfaces are rejected, so only classes that CtClassUtil.existInterface reports as
            // implementing Executor match.
            return !ctClass.isInterface() && CtClassUtil.existInterface(ctClass, CLASS_NAME);
        }
    };

    @Override
    protected void handleCtClass(CtClass ctClass) throws Exception {
        CtMethod[] methods = ctClass.getMethods();
        if (methods == null) return;
        for (CtMethod ctMethod : methods) {
            // getMethods also returns inherited public methods. The name test is a quick
            // pre-check, and the long-name test keeps only the single-Runnable overload, for
            // example java.util.concurrent.ThreadPoolExecutor.execute(java.lang.Runnable).
            if (!ctMethod.getName().equals("execute")) continue;
            if (ctMethod.getLongName().contains("execute(java.lang.Runnable)")) {
                methodBeforeInsert(ctMethod, true);
            }
        }
    }

    @Override
    public ProbeHandler getProbeHandler() {
        return probeHandler;
    }

    @Override
    public MatchFilter getMatchFilter() {
        return matchFilter;
    }
}
