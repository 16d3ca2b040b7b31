/*
 * Loads a JacocoConfig from JSON, trying an explicitly given file first, then accurate-config.json
 * in the working directory, then the same name as a classpath resource.
 */
package com.callarel.jacoco.common.config;

import com.callarel.bridge.tools.io.FileUtil;
import com.callarel.bridge.tools.io.resource.ResourceUtil;
import com.callarel.bridge.tools.json.JSONUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * accurate-config.json配置文件帮助类
 */
public class JacocoConfigHelper {

    private static final String FILE_NAME = "accurate-config.json";

    /**
     * 读取accurate-config.json文件获取配置信息
     *
     * @param configFile 配置文件，为空时读取默认文件或类路径资源
     */
    public static JacocoConfig read(File configFile) {
        try {
            // A named file that is missing fails at once instead of falling back; the catch below
            // wraps this message in its own.
            if (configFile != null && !FileUtil.exist(configFile)) {
                throw new RuntimeException(configFile.getAbsolutePath() + "不存在");
            }
            // A null argument resolves the default name relative to the process working directory.
            File confFile = configFile == null ? new File(FILE_NAME) : configFile;
            if (confFile.exists()) {
                return JSONUtil.readJSONObject(confFile, StandardCharsets.UTF_8).toBean(JacocoConfig.class);
            } else {
                String jsonText = ResourceUtil.readStr(FILE_NAME, StandardCharsets.UTF_8);
                return JSONUtil.parseObj(jsonText).toBean(JacocoConfig.class);
            }
        } catch (Exception e) {
            throw new RuntimeException("读取" + FILE_NAME + "失败", e);
        }
    }

}
