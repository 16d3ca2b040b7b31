/*
 * Collects REST interface descriptions from the original class files through plugin filters chosen
 * by name, and writes them as JSON. The constructor adds a class path over the scanner's cache
 * folder to Javassist's default pool and loads the filters. While files are extracted,
 * handleProjectName and handleNotClass forward project names and XML files to every filter.
 * Afterwards scanSource loads each class in the source folder, asks each filter whether it is a
 * REST class and collects its endpoints, and build writes the result as rest.json in the source
 * folder.
 */
package com.callarel.jacoco.builder.rest;

import com.callarel.bridge.tools.collection.CollUtil;
import com.callarel.bridge.tools.io.FileUtil;
import com.callarel.bridge.tools.io.IoUtil;
import com.callarel.bridge.tools.json.JSONUtil;
import com.callarel.bridge.tools.lang.ClassScanner;
import com.callarel.bridge.tools.util.ReflectUtil;
import com.callarel.bridge.tools.util.StrUtil;
import com.callarel.jacoco.builder.core.annont.RestScan;
import com.callarel.jacoco.builder.rest.bean.RestBean;
import com.callarel.jacoco.builder.rest.filter.DefaultRestFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

/**
 * rest 解析器
 *
 */
public class RestResolver {
    private File sourceFolder;
    private ClassPool classPool;
    private List<RestFilter> filters;
    /**
     * Maps filter name to class name to endpoints; it is filled only by scanSource, which runs on
     * one thread.
     */
    private Map<String, Map<String, List<RestBean>>> rests;

    private List<String> plugins;

    public RestResolver(File cacheFolder, File sourceFolder, List<String> plugins) {
        System.out.println("接口扫描目录 ->" + sourceFolder.getAbsolutePath());
        this.sourceFolder = sourceFolder;
        this.plugins = plugins;
        // ClassPool.getDefault returns a pool shared across the JVM, so the class path added below
        // remains in it after this resolver is finished.
        this.classPool = ClassPool.getDefault();
        // insertClassPath puts this path ahead of the pool's others; a dotted class name maps to
        // cacheFolder/name.class, where the scanner copies each class, and a missing or unreadable
        // file yields null, meaning not found on this path.
        classPool.insertClassPath(new ClassPath() {
            @Override
            public InputStream openClassfile(String classname) throws NotFoundException {
                File file = new File(cacheFolder, classname + ".class");
                if (!file.exists()) {
                    return null;
                }
                try {
                    return new FileInputStream(file);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public URL find(String classname) {
                File file = new File(cacheFolder, classname + ".class");
                if (!file.exists()) {
                    return null;
                }
                try {
                    return file.getCanonicalFile().toURI().toURL();
                } catch (Exception e) {
                    return null;
                }
            }
        });
        this.filters = new ArrayList<>();
        this.rests = new HashMap<>();
        init();
    }

    private void init() {
        // With no plugins no filter is loaded, so every later step does nothing and build writes
        // an empty object.
        if (plugins == null || plugins.isEmpty()) {
            return;
        }
        // Only classes in the package of DefaultRestFilter that carry RestScan are candidates.
        ClassScanner classScanner = new ClassScanner(DefaultRestFilter.class.getPackage().getName(),
                aClass -> aClass.getAnnotation(RestScan.class) != null);
        Set<Class<?>> scan = classScanner.scan();
        if (CollUtil.isNotEmpty(scan)) {
            for (Class<?> tClass : scan) {
                RestScan restScan = tClass.getAnnotation(RestScan.class);
                if (restScan == null) {
                    continue;
                }
                if (plugins.contains(restScan.value())) {
                    // Each chosen filter is built with the shared pool as its constructor
                    // argument.
                    filters.add((RestFilter) ReflectUtil.newInstance(tClass, classPool));
                }
            }
        }
    }


    public void build() {
        // Serializes the whole map held in rests.
        File file = new File(sourceFolder, "rest.json");
        FileUtil.writeString(JSONUtil.toJsonStr(getRests()), file, StandardCharsets.UTF_8);
    }


    /**
     * 接口扫描
     */
    public void scanSource() {
        // Only the top level of the source folder is read, which is where JarResolver.add writes
        // each included class.
        File[] files = sourceFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".class")) {
                    handleClass(FileUtil.readBytes(file));
                }
            }
        }
    }

    /**
     * 项目名
     *
     * @param projectName 项目名
     */
    public synchronized void handleProjectName(String projectName) {
        // Called from the scanner's pool threads as well as its constructor, hence synchronized;
        // blank names are ignored, and one filter's failure does not stop the rest.
        if (StrUtil.isBlank(projectName)) {
            return;
        }
        for (RestFilter restFilter : filters) {
            try {
                restFilter.handleProjectName(projectName);
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * Called from pool threads for each XML file found and synchronized for the same reason; a
     * filter that throws is skipped.
     */
    public synchronized void handleNotClass(File file) {
        for (RestFilter restFilter : filters) {
            try {
                restFilter.handleNotClassFile(file);
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * 处理类
     *
     * @param bytes 类字节码
     */
    private void handleClass(byte[] bytes) {
        // A class whose bytes are null, cannot be loaded, or make a filter throw is skipped
        // silently.
        if (bytes == null) {
            return;
        }
        CtClass ctClass;
        try {
            ctClass = getCtClass(bytes);
        } catch (Exception e) {
            return;
        }
        if (ctClass == null) {
            return;
        }
        try {
            handleCtClass(ctClass);
        } catch (Exception e) {
            return;
        }
    }

    private CtClass getCtClass(byte[] bytes) throws Exception {
        InputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(bytes);
            // makeClassIfNew returns the class already in the pool when one of the same name
            // exists, so a duplicate name is examined in its first loaded form.
            return classPool.makeClassIfNew(inputStream);
        } finally {
            IoUtil.close(inputStream);
        }
    }


    /**
     * Each filter that accepts the class gets an entry created before resolving, so a class can
     * appear with an empty list when resolve returns null or throws; an exception from isRestClass
     * skips the remaining filters for this class.
     */
    private void handleCtClass(CtClass ctClass) throws Exception {
        String className = ctClass.getName();
        for (RestFilter restFilter : filters) {
            if (restFilter.isRestClass(ctClass)) {
                String name = restFilter.getName();
                if (!rests.containsKey(name)) {
                    rests.put(name, new HashMap<>());
                }
                if (!rests.get(name).containsKey(className)) {
                    rests.get(name).put(className, new ArrayList<>());
                }

                handleRest(name, restFilter, ctClass);
            }
        }
    }

    private void handleRest(String restName,
                            RestFilter restFilter,
                            CtClass ctClass) {
        try {
            List<RestBean> resolve = restFilter.resolve(ctClass);
            if (resolve != null) {
                rests.get(restName).get(ctClass.getName()).addAll(resolve);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the live map, so later changes to it show in what callers hold.
     */
    public Map<String, Map<String, List<RestBean>>> getRests() {
        return rests;
    }
}
