/*
 * Agent entry point that the JVM runs before main. It parses the -javaagent argument string,
 * merges it over the config file, and wires the JacocoManager singleton with the instrumentation,
 * config, header-based store naming and a probe. It then rewrites java.lang.UnknownError so it
 * holds the probe and the runtime data, optionally registers an exit-time cache writer, and adds
 * the coverage transformer. Plugins come from scanning the BasicInstrumentation package for
 * classes whose AopInstrumentation value is listed in the config's plugins; they register on one
 * shared handler, and a second transformer then runs that handler.
 */
package com.callarel.jacoco.starter;

import com.callarel.bridge.tools.lang.ClassScanner;
import com.callarel.bridge.tools.util.ReflectUtil;
import com.callarel.jacoco.common.config.JacocoConfig;
import com.callarel.jacoco.common.config.JacocoConfigHelper;
import com.callarel.jacoco.common.entity.AgentOptions;
import com.callarel.jacoco.common.entity.ModifiedSystemClassContainer;
import com.callarel.jacoco.common.runtime.CallarelModifiedSystemClassRuntime;
import com.callarel.jacoco.common.runtime.RuntimeData;
import com.callarel.jacoco.common.utils.ConfigUtil;
import com.callarel.jacoco.starter.core.CallarelProbe;
import com.callarel.jacoco.starter.core.DataCacheManager;
import com.callarel.jacoco.starter.core.JacocoManager;
import com.callarel.jacoco.starter.core.JarResolver;
import com.callarel.jacoco.starter.core.annont.AopInstrumentation;
import com.callarel.jacoco.starter.core.classes.InstrumentationClassHandler;
import com.callarel.jacoco.starter.core.request.HeaderValueServiceImpl;
import com.callarel.jacoco.starter.plugins.BasicInstrumentation;
import com.callarel.jacoco.starter.runtime.AopCoverageTransformer;
import com.callarel.jacoco.starter.runtime.CallarelCoverageTransformer;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 探针入口：-javaagent:callarel-jacoco-starter.jar=key=value,key=value
 */
public class CallarelPreMain {

    public static void premain(String args, Instrumentation inst) throws Exception {
        AgentOptions options = new AgentOptions(args);
        JacocoConfig config = JacocoConfigHelper.read(null);
        // init runs after the file has been read, so option values override file values.
        ConfigUtil.init(config, options.getOptions());

        JacocoManager manager = JacocoManager.getInstance();
        manager.setInstrumentation(inst);
        manager.setConfig(config);
        manager.setStoreNameService(new HeaderValueServiceImpl());
        CallarelProbe probe = new CallarelProbe();
        manager.setProbe(probe);

        // 修改java.lang.UnknownError，作为插桩代码与插件代码的数据入口
        ModifiedSystemClassContainer container = CallarelModifiedSystemClassRuntime.createSystemClass(inst, CallarelProbe.probeName);
        // The rewritten class body is kept on the manager; PluginsTest shows that
        // InstrumentationClassHandler.buildClass reads it from there.
        manager.setUnknownErrorClassBody(container.getClassBody());
        RuntimeData runtimeData = new RuntimeData(manager.getStoreNameService());
        new CallarelModifiedSystemClassRuntime(container.getModifiedSystemClass()).startup(runtimeData);
        manager.setRuntimeData(runtimeData);
        // The field is static, so it is set with a null receiver; after this the probe can be
        // reached through the modified system class.
        container.getModifiedSystemClass().getField(CallarelProbe.probeName).set(null, probe);

        if (config.isSupportDataCache()) {
            DataCacheManager dataCacheManager = new DataCacheManager(config.getClassesFolder());
            manager.setDataCacheManager(dataCacheManager);
            // The cache is written from a shutdown hook, so the data of a run reaches the classes
            // folder cache when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(dataCacheManager::write));
        }

        JarResolver.init(config);
        inst.addTransformer(new CallarelCoverageTransformer(options));

        // 按sort顺序加载plugins中配置的插件
        List<Class<?>> plugins = new ArrayList<>(new ClassScanner(BasicInstrumentation.class.getPackage().getName(),
                aClass -> aClass.getAnnotation(AopInstrumentation.class) != null
                        && config.getPlugins().contains(aClass.getAnnotation(AopInstrumentation.class).value())).scan());
        // Plugins with lower sort values are initialised first and so register on the shared
        // handler before the others.
        plugins.sort(Comparator.comparingInt(aClass -> aClass.getAnnotation(AopInstrumentation.class).sort()));
        InstrumentationClassHandler handler = new InstrumentationClassHandler();
        for (Class<?> plugin : plugins) {
            BasicInstrumentation instrumentation = (BasicInstrumentation) ReflectUtil.newInstance(plugin);
            instrumentation.init(inst, handler);
        }
        // Added last, after every plugin has registered; Instrumentation calls transformers in the
        // order they were added, so this one sees the bytes after the coverage transformer.
        inst.addTransformer(new AopCoverageTransformer(handler));
    }
}
