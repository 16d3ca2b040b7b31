/*
 * Locates pre-instrumented class files on disk. init takes the folder from the config's classes
 * folder, or Constants.JACOCO_CLASS_FOLDER_NAME when that is blank, and throws if the folder does
 * not exist. getJacoco then reads the file named after a class from that folder. The folder is
 * static, so init must run before getJacoco.
 */
package com.callarel.jacoco.starter.core;

import com.callarel.bridge.tools.io.FileUtil;
import com.callarel.bridge.tools.util.StrUtil;
import com.callarel.jacoco.common.Constants;
import com.callarel.jacoco.common.config.JacocoConfig;

import java.io.File;

// jar解析器
public class JarResolver {

    // 配置jacoco的文件路径
    private static File jacocoClassFolder;

    private static String JDK_VERSION;

    /**
     * Reads java.specification.version once on first use and caches it, for example "1.8" or "11".
     */
    public static String getJdkVersion() {
        if (JDK_VERSION == null) {
            JDK_VERSION = System.getProperty("java.specification.version");
        }
        return JDK_VERSION;
    }

    public static void init(JacocoConfig jacocoConfig){
        // 目录路径
        String classesFolder = jacocoConfig.getClassesFolder();
        if (StrUtil.isNotBlank(classesFolder)) {
            jacocoClassFolder = new File(classesFolder);
        } else {
            jacocoClassFolder = new File(Constants.JACOCO_CLASS_FOLDER_NAME);
        }
        // Failing here stops startup instead of letting later class lookups silently return null.
        if (!jacocoClassFolder.exists()) {
            throw new RuntimeException("没有发现插桩的class目录路径 -> " + jacocoClassFolder.getAbsolutePath());
        }
        System.out.println("采用插桩的class目录路径->" + jacocoClassFolder.getAbsolutePath());
    }

    // 获得jacoco的字节数据
    public static byte[] getJacoco(String className){
        // Returns null when no file exists for the class, leaving the caller to handle the miss.
        File file = new File(jacocoClassFolder, getFileName(className));
        if(!file.exists()){
            return null;
        }
        return FileUtil.readBytes(file);
    }

    // 获得文件名
    private static String getFileName(String className){
        // Slashes become dots, so "com/foo/Bar" is looked up as a file named "com.foo.Bar".
        return className.replace("/", ".");
    }
}
