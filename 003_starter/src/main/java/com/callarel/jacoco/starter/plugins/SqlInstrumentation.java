/*
 * Plugin "sql" that makes prepareStatement(String) and prepareCall(String) call the probe, via an
 * SqlProbeHandler, in every concrete class implementing java.sql.Connection. It is not firstLoad,
 * so init adds it to the handler without an accept check.
 */
package com.callarel.jacoco.starter.plugins;

import com.callarel.jacoco.starter.core.annont.AopInstrumentation;
import com.callarel.jacoco.starter.core.tools.CtClassUtil;
import com.callarel.jacoco.starter.plugins.filter.MatchFilter;
import com.callarel.jacoco.starter.plugins.handle.ProbeHandler;
import com.callarel.jacoco.starter.plugins.handle.SqlProbeHandler;

import javassist.CtClass;
import javassist.CtMethod;

@AopInstrumentation(value = "sql", sort = 500)
public class SqlInstrumentation extends BasicInstrumentation {

    private static final String CLASS_NAME = "java.sql.Connection";

    private static final SqlProbeHandler probeHandler;
    private static final MatchFilter matchFilter;

    static {
        probeHandler = new SqlProbeHandler();
        // The name stage accepts every class, so each class reaching the handler gets parsed; the
        // real decision is made on the CtClass.
        matchFilter = new MatchFilter() {
            @Override
            public boolean filter(String name) {
                return true;
            }

            @Override
            public boolean filter(CtClass ctClass) {
                // Interfaces are skipped because they have no method bodies to change; a class
                // matches when Connection is found among its declared interfaces or their
                // super-interfaces.
                return !ctClass.isInterface() && CtClassUtil.existInterface(ctClass
                        , CLASS_NAME);
            }
        };
    }

    @Override
    protected void handleCtClass(CtClass ctClass) throws Exception {
        CtMethod[] ctMethods = ctClass.getMethods();
        if (ctMethods == null) {
            return;
        }
        // Only the one-String overloads are changed, so the data array's first slot holds the SQL
        // text; other overloads with these names are left as they are.
        for (CtMethod ctMethod : ctMethods) {
            String methodName = ctMethod.getName();
            if (!("prepareCall".equals(methodName))
                    && !("prepareStatement".equals(methodName))) {
                continue;
            }

            CtClass[] ctClasses = ctMethod.getParameterTypes();
            if (ctClasses != null && ctClasses.length == 1) {
                if (ctClasses[0].getName().equals(String.class.getName())) {
                    methodBeforeInsert(ctMethod);
                }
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
