/*
 * Plain holder that pairs the bytes of a transformed core Java class with the loaded Class and a
 * probe string. It has no logic of its own, so the code that fills it decides how the three values
 * relate.
 */
package com.callarel.jacoco.common.entity;

/**
 * 被转换后的java核心类容器
 */
public class ModifiedSystemClassContainer {

    private byte[] classBody;

    private Class<?> modifiedSystemClass;

    private String probe;

    public byte[] getClassBody() {
        return classBody;
    }

    public void setClassBody(byte[] classBody) {
        this.classBody = classBody;
    }

    public String getProbe() {
        return probe;
    }

    public void setProbe(String probe) {
        this.probe = probe;
    }

    public Class<?> getModifiedSystemClass() {
        return modifiedSystemClass;
    }

    public void setModifiedSystemClass(Class<?> modifiedSystemClass) {
        this.modifiedSystemClass = modifiedSystemClass;
    }
}
