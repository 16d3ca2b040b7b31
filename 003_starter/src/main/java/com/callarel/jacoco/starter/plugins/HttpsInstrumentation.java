package com.callarel.jacoco.starter.plugins;

import com.callarel.jacoco.starter.core.annont.AopInstrumentation;
import com.callarel.jacoco.starter.plugins.filter.MatchFilter;
import com.callarel.jacoco.starter.plugins.filter.NameFilter;
import com.callarel.jacoco.starter.plugins.handle.HttpProbeHandler;
import com.callarel.jacoco.starter.plugins.handle.ProbeHandler;

import javassist.CtClass;
import javassist.CtConstructor;

/**
 * firstLoad is set but loadClasses is not overridden, so accept usually returns false and the
 * plugin stays in the handler, waiting for the class to load.
 */
@AopInstrumentation(value = "https", sort = 100, firstLoad = true)
public class HttpsInstrumentation extends BasicInstrumentation {

    private static final ProbeHandler probeHandler;
    private static final String CLASS_NAME = "sun.net.www.protocol.https.HttpsURLConnectionImpl";
    private static final MatchFilter matchFilter;

    static {
        probeHandler = new HttpProbeHandler();
        matchFilter = new NameFilter(CLASS_NAME);
    }

    @Override
    protected void handleCtClass(CtClass ctClass) throws Exception {
        CtConstructor[] ctConstructors = ctClass.getConstructors();

        // Every constructor, whatever its parameters, gets the same call, and with includeParams
        // false no arguments are reassigned.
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
}
