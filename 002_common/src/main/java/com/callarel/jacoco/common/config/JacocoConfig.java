/*
 * Mutable holder for coverage settings, filled either by JacocoConfigHelper from JSON through bean
 * mapping or by ConfigUtil from string options matched to field names by reflection. Field names
 * therefore act as configuration keys, so renaming one changes which JSON property or option sets
 * it. Getters hand out the stored lists themselves and setters keep the given reference, so a
 * change made through either side shows up in the config. ConfigUtil.init fills in blank folders
 * and the header name afterwards, so those may be null until it has run.
 */
package com.callarel.jacoco.common.config;

import java.util.ArrayList;
import java.util.List;

public class JacocoConfig {

    /**
     * http请求头标识 默认User-Flag
     */
    private String headerName;

    /**
     * 测试用例版本
     */
    private String versionName;

    /**
     * 要覆盖率统计的目标应用的部署地址
     */
    private String serviceAddress;

    /**
     * 所要进行覆盖率统计的类(即目标应用的类名)
     */
    private List<String> includes = new ArrayList<>();

    /**
     * 在include列表中的排除类，一般会有一些公共模块的不需要进行覆盖率统计的类或者一些不重要的类。
     */
    private List<String> excludes = new ArrayList<>();

    /**
     * Starts empty rather than null; ConfigUtil sets it from a colon-separated option, e.g. "a:b"
     * gives [a, b].
     */
    private List<String> plugins = new ArrayList<>();

    /**
     * class字节码目录
     */
    private String classesFolder;

    /**
     * 源码目录
     */
    private String sourcesFolder;

    /**
     * 临时缓存路径
     */
    private String cacheFolder = "jacoco-temp-cache";

    /**
     * 是否支持数据采样功能
     */
    private boolean supportDataCache;

    /**
     * 是否启用rest接口进行版本判定
     */
    private boolean restScan;

    /**
     * Unlike the other lists this one has no initial value, so it stays null unless JSON or an
     * option sets it.
     */
    private List<String> restScanPlugins;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }


    /**
     * Returns the stored list, not a copy; after setIncludes(null) this returns null despite the
     * empty default.
     */
    public List<String> getIncludes() {
        return includes;
    }

    public void setIncludes(List<String> includes) {
        this.includes = includes;
    }

    public List<String> getExcludes() {
        return excludes;
    }

    public void setExcludes(List<String> excludes) {
        this.excludes = excludes;
    }

    public String getClassesFolder() {
        return classesFolder;
    }

    public void setClassesFolder(String classesFolder) {
        this.classesFolder = classesFolder;
    }

    public boolean isSupportDataCache() {
        return supportDataCache;
    }

    public void setSupportDataCache(boolean supportDataCache) {
        this.supportDataCache = supportDataCache;
    }

    public String getSourcesFolder() {
        return sourcesFolder;
    }

    public void setSourcesFolder(String sourcesFolder) {
        this.sourcesFolder = sourcesFolder;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public void setPlugins(List<String> plugins) {
        this.plugins = plugins;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public boolean isRestScan() {
        return restScan;
    }

    public void setRestScan(boolean restScan) {
        this.restScan = restScan;
    }

    public List<String> getRestScanPlugins() {
        return restScanPlugins;
    }

    public void setRestScanPlugins(List<String> restScanPlugins) {
        this.restScanPlugins = restScanPlugins;
    }

    public String getCacheFolder() {
        return cacheFolder;
    }

    public void setCacheFolder(String cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    @Override
    public String toString() {
        return "JacocoConfig{" +
                "headerName='" + headerName + '\'' +
                ", versionName='" + versionName + '\'' +
                ", serviceAddress='" + serviceAddress + '\'' +
                ", includes=" + includes +
                ", excludes=" + excludes +
                ", plugins=" + plugins +
                ", classesFolder='" + classesFolder + '\'' +
                ", sourcesFolder='" + sourcesFolder + '\'' +
                ", supportDataCache=" + supportDataCache +
                ", restScan=" + restScan +
                ", restScanPlugins=" + restScanPlugins +
                '}';
    }

}
