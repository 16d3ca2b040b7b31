/*
 * Command-line entry that instruments one application archive: it takes the archive path and an
 * optional comma-separated option string, hands the options to ConfigUtil.init together with the
 * configuration read by JacocoConfigHelper, then runs a class scanner whose instrumenter is built
 * on the UnknownError field runtime.
 */
package com.callarel.jacoco.builder;

import com.callarel.jacoco.builder.core.CallarelClassScanner;
import com.callarel.jacoco.builder.core.ScanParams;
import com.callarel.jacoco.common.config.JacocoConfig;
import com.callarel.jacoco.common.config.JacocoConfigHelper;
import com.callarel.jacoco.common.entity.AgentOptions;
import com.callarel.jacoco.common.instr.CallarelInstrumenter;
import com.callarel.jacoco.common.logger.IExceptionLogger;
import com.callarel.jacoco.common.runtime.CallarelModifiedSystemClassRuntime;
import com.callarel.jacoco.common.utils.ConfigUtil;

/**
 * 构建入口：java -jar callarel-jacoco-builder.jar 应用包 [key=value,key=value]
 */
public class CallarelBuilder {

    public static void main(String[] args) throws Exception {
        // With no arguments only the usage line is printed and nothing is scanned; arguments after
        // the second are never read.
        if (args.length == 0) {
            System.out.println("用法: java -jar callarel-jacoco-builder.jar <jar|war|zip> [key=value,key=value]");
            return;
        }
        ScanParams params = new ScanParams(args[0]);
        AgentOptions options = new AgentOptions(args.length > 1 ? args[1] : null);
        JacocoConfig config = JacocoConfigHelper.read(null);
        ConfigUtil.init(config, options.getOptions());
        // 与探针使用同一个系统类和字段
        CallarelInstrumenter instrumenter = new CallarelInstrumenter(
                new CallarelModifiedSystemClassRuntime(UnknownError.class));
        CallarelClassScanner scanner = new CallarelClassScanner(instrumenter, config, params.getJarPath(),
                IExceptionLogger.SYSTEM_ERR);
        // close runs in finally, so the scanner is closed even when scan throws.
        try {
            scanner.scan();
        } finally {
            scanner.close();
        }
    }
}
