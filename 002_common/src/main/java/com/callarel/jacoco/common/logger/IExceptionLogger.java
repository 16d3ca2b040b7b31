/*
 * Callback for reporting exceptions, with a ready default that prints the stack trace to standard
 * error.
 */
package com.callarel.jacoco.common.logger;

/**
 * 日志输出处理，默认写到控制台
 */
public interface IExceptionLogger {

    IExceptionLogger SYSTEM_ERR =
            new IExceptionLogger() {

                @Override
                public void logExeption(final Exception ex) {
                    ex.printStackTrace();
                }
            };

    void logExeption(Exception ex);

}
