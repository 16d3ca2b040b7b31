/*
 * Keeps two process-wide output folders named by JacocoConfig, one for instrumented classes and
 * one for original class bytes, and stores each class under its dotted name. init must run first,
 * since it sets both static folders and empties them, and every other method reads those fields.
 */
package com.callarel.jacoco.builder.core;

import com.callarel.bridge.tools.io.FileUtil;
import com.callarel.jacoco.common.config.JacocoConfig;

import java.io.File;

/**
 * Jar包 文件处理
 *
 */
public class JarResolver {

    /**
     * 缓存源码
     */
    private static File sourceFolder;
    /**
     * 缓存jacoco 插桩文件
     */
    private static File jacocoClassFolder;

    public static void init(JacocoConfig jacocoConfig) {
        sourceFolder = new File(jacocoConfig.getSourcesFolder());
        jacocoClassFolder = new File(jacocoConfig.getClassesFolder());
        FileUtil.del(sourceFolder);
        FileUtil.del(jacocoClassFolder);
        if (!sourceFolder.exists()) {
            FileUtil.mkdir(sourceFolder);
        }
        if (!jacocoClassFolder.exists()) {
            FileUtil.mkdir(jacocoClassFolder);
        }
    }

    public static File getSourceFolder() {
        return sourceFolder;
    }

    public static File getJacocoFolder() {
        return jacocoClassFolder;
    }

    /**
     * The instrumented copy has no suffix, so com/a/B is stored as com.a.B, while add writes
     * com.a.B.class; getJacoco looks up the same unsuffixed name.
     */
    public static void addJacoco(String className, byte[] bytes) {
        FileUtil.writeBytes(bytes, new File(jacocoClassFolder, getFileName(className)));
    }

    /**
     * Returns null when nothing was stored for the class, for example when it did not pass the
     * scanner's filter.
     */
    public static byte[] getJacoco(String className) {
        File file = new File(jacocoClassFolder, getFileName(className));
        if (!file.exists()) {
            return null;
        }
        return FileUtil.readBytes(file);
    }

    /**
     * 源文件
     *
     * @param className 类
     * @param bytes     字节
     */
    public synchronized static void add(String className, byte[] bytes) {
        FileUtil.writeBytes(bytes, new File(sourceFolder, getFileName(className) + ".class"));
    }

    private static String getFileName(String className) {
        return className.replace("/", ".");
    }

}
