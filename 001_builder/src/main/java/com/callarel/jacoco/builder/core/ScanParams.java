/*
 * Holds the path of the file to scan, set once at construction.
 */
package com.callarel.jacoco.builder.core;

/**
 * 扫描参数
 *
 */
public class ScanParams {

    /**
     * 扫描文件路径
     */
    private String jarPath;

    public ScanParams(String jarPath) {
        this.jarPath = jarPath;
    }

    public String getJarPath() {
        return jarPath;
    }
}
