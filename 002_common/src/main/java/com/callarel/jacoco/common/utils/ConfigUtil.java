/*
 * Overlays string options onto a JacocoConfig by field name, then fills in default folders and the
 * header name where they are blank.
 */
package com.callarel.jacoco.common.utils;

import com.callarel.bridge.tools.util.ReflectUtil;
import com.callarel.bridge.tools.util.StrUtil;
import com.callarel.jacoco.common.Constants;
import com.callarel.jacoco.common.config.JacocoConfig;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

public class ConfigUtil {

    public static void init(JacocoConfig jacocoConfig, Map<String, String> options) {
        // Without options only the defaults below apply, so a config read from file still gets
        // its folders and header.
        if (jacocoConfig == null) return;
        if (options != null) options.forEach((k, v) -> {
            // Keys are matched to JacocoConfig field names. A key with no such field is skipped,
            // and a field outside the switch cases, such as cacheFolder, is left untouched.
            Field field = ReflectUtil.getField(JacocoConfig.class, k);
            if (field == null) return;
            switch (field.getName()) {
                case "versionName":
                case "serviceAddress":
                case "classesFolder":
                case "sourcesFolder":
                case "getHeaderStaticClass":
                case "getHeaderStaticMethod":
                case "headerName":
                    ReflectUtil.setFieldValue(jacocoConfig, field, v);
                    break;
                case "supportDataCache":
                case "restScan":
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes"
                    // or "1" sets false.
                    ReflectUtil.setFieldValue(jacocoConfig, field, Boolean.parseBoolean(v));
                    break;
                // Arrays.asList gives a fixed-size list, so a later add on these config lists
                // throws UnsupportedOperationException.
                case "includes":
                case "excludes":
                case "plugins":
                case "restScanPlugins":
                    // 列表类配置以冒号分隔
                    ReflectUtil.setFieldValue(jacocoConfig, field, Arrays.asList(v.split(":")));
                    break;
            }
        });
        // Defaults run after the options, so any option or JSON value that is not blank takes
        // precedence over them.
        if(StrUtil.isBlank(jacocoConfig.getClassesFolder())) {
            jacocoConfig.setClassesFolder(Constants.JACOCO_CLASS_FOLDER_NAME);
        }
        if(StrUtil.isBlank(jacocoConfig.getSourcesFolder())) {
            jacocoConfig.setSourcesFolder(Constants.SOURCE_CLASS_FOLDER_NAME);
        }
        if(StrUtil.isBlank(jacocoConfig.getHeaderName())) {
            jacocoConfig.setHeaderName("User-Flag");
        }
    }

}
