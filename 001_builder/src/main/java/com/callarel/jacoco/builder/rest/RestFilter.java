package com.callarel.jacoco.builder.rest;

import com.callarel.jacoco.builder.rest.bean.RestBean;

import java.io.File;
import java.util.List;

import javassist.CtClass;

/**
 * 过滤器
 *
 */
public interface RestFilter {

    /**
     * 过滤器名
     *
     * @return 过滤器名
     */
    String getName();


    /**
     * 是否是rest 类
     *
     * @param ctClass 类
     * @return true 是 false 否
     * @throws Exception 异常
     */
    boolean isRestClass(CtClass ctClass) throws Exception;

    /**
     * 解析接口
     *
     * @param ctClass 类
     * @return 接口
     * @throws Exception 解析异常
     */
    List<RestBean> resolve(CtClass ctClass) throws Exception;


    /**
     * 处理非 class 文件
     *
     * @param file 文件
     * @throws Exception 异常
     */
    void handleNotClassFile(File file) throws Exception;

    /**
     * 项目名
     *
     * @param projectName 项目名
     */
    void handleProjectName(String projectName);
}
