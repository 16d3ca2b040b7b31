/*
 * Plugin "request" that inserts a probe call at the start of javax.servlet.http.HttpServlet's
 * service method taking an HttpServletRequest and one other argument, so the RequestProbeHandler
 * sees each request before the servlet handles it. Only that class name passes the NameFilter.
 */
package com.callarel.jacoco.starter.plugins;

import com.callarel.jacoco.starter.core.annont.AopInstrumentation;
import com.callarel.jacoco.starter.plugins.filter.MatchFilter;
import com.callarel.jacoco.starter.plugins.filter.NameFilter;
import com.callarel.jacoco.starter.plugins.handle.ProbeHandler;
import com.callarel.jacoco.starter.plugins.handle.RequestProbeHandler;

import javassist.CtClass;
import javassist.CtMethod;

@AopInstrumentation(value = "request", sort = 1000, firstLoad = true)
public class RequestInstrumentation extends BasicInstrumentation {
    private static final String CLASS_NAME = "javax.servlet.http.HttpServlet";

    private ProbeHandler probeHandler;
    private static final MatchFilter matchFilter;

    static {
        matchFilter = new NameFilter(CLASS_NAME);
    }

    /**
     * Unlike the other plugins the handler is per instance, created in the constructor.
     */
    public RequestInstrumentation() {
        probeHandler = new RequestProbeHandler();
    }

    @Override
    protected void handleCtClass(CtClass ctClass) throws Exception {
        CtMethod[] ctMethods = ctClass.getMethods();
        if (ctMethods == null) {
            return;
        }
        for (CtMethod ctMethod : ctMethods) {
            // getMethods also lists inherited methods; the name check and the parameter check
            // below leave only service(HttpServletRequest, second argument).
            if (!"service".equals(ctMethod.getName())) {
                continue;
            }
            CtClass[] ctClasses = ctMethod.getParameterTypes();
            if (ctClasses == null || ctClasses.length != 2 ||
                    !"javax.servlet.http.HttpServletRequest".equals(ctClasses[0].getName())) {
                continue;
            }
            // Inserted before the body, so $args holds the request and response exactly as passed
            // in.
            methodBeforeInsert(ctMethod);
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
