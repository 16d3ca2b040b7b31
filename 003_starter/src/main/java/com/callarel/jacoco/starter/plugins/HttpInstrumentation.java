package com.callarel.jacoco.starter.plugins;

import com.callarel.jacoco.starter.core.annont.AopInstrumentation;
import com.callarel.jacoco.starter.plugins.filter.MatchFilter;
import com.callarel.jacoco.starter.plugins.filter.NameFilter;
import com.callarel.jacoco.starter.plugins.handle.HttpProbeHandler;
import com.callarel.jacoco.starter.plugins.handle.ProbeHandler;

import javassist.CtClass;
import javassist.CtConstructor;

/**
 * With firstLoad, init runs accept, whose loadClasses below loads the class while a temporary
 * transformer is in place; if that rewrites it, the plugin leaves the handler.
 */
@AopInstrumentation(value = "http", firstLoad = true)
public class HttpInstrumentation extends BasicInstrumentation {

    private static final String CLASS_NAME = "sun.net.www.protocol.http.HttpURLConnection";

    private static final ProbeHandler probeHandler;
    private static final MatchFilter matchFilter;

    static {
        probeHandler = new HttpProbeHandler();
        matchFilter = new NameFilter(CLASS_NAME);
    }

    @Override
    protected void handleCtClass(CtClass ctClass) throws Exception {
        CtConstructor[] ctConstructors = ctClass.getConstructors();
        if (ctConstructors == null) {
            return;
        }

        // The call goes at the end, so in the generated data $0 is the fully constructed
        // connection.
        for (CtConstructor ctConstructor : ctConstructors) {
            constructorAfterInsert(ctConstructor);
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

    @Override
    protected void loadClasses() throws Exception {
        // Loading triggers the temporary transformer during accept; if the class was already
        // loaded, no transform happens and accept returns false.
        Class.forName(CLASS_NAME);
    }
}
