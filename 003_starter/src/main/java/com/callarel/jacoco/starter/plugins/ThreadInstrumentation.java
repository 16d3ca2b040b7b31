/*
 * Declares an instrumentation plugin for java.lang.Thread and pairs it with ThreadProbeHandler. It
 * matches the class by exact name through NameFilter. handleCtClass inserts no code: it prints a
 * marker and then the long name of each method that javassist reports for the class.
 */
package com.callarel.jacoco.starter.plugins;

import com.callarel.jacoco.starter.core.annont.AopInstrumentation;
import com.callarel.jacoco.starter.plugins.filter.MatchFilter;
import com.callarel.jacoco.starter.plugins.filter.NameFilter;
import com.callarel.jacoco.starter.plugins.handle.ProbeHandler;
import com.callarel.jacoco.starter.plugins.handle.ThreadProbeHandler;

import javassist.CtClass;
import javassist.CtMethod;

@AopInstrumentation(value = "thread", sort = 501, firstLoad = true)
public class ThreadInstrumentation extends BasicInstrumentation {
    private static final String CLASS_NAME = "java.lang.Thread";
    private static final ProbeHandler probeHandler = new ThreadProbeHandler();
    /**
     * Matches only java.lang.Thread, in either slash or dot form, and its CtClass check accepts
     * every class.
     */
    private static final MatchFilter matchFilter = new NameFilter(CLASS_NAME);

    @Override
    protected void handleCtClass(CtClass ctClass) throws Exception {
        System.out.println("注入");
        CtMethod[] methods = ctClass.getMethods();
        if (methods == null) return;
        for (CtMethod ctMethod : methods) {
            System.out.println(ctMethod.getLongName());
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
