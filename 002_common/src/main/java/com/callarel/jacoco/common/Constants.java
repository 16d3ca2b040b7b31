/*
 * Folder names that ConfigUtil uses as defaults for the class and source folders.
 */
package com.callarel.jacoco.common;

/**
 * 构建全局变量，前后相关联的需要放在该处
 */
public class Constants {

    public static final String SOURCE_CLASS_FOLDER_NAME = "source-classes";

    public static final String JACOCO_CLASS_FOLDER_NAME = "jacoco-classes";

}
