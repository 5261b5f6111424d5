/*
 * Turns any uncaught exception into a single log entry through Logger: the full printed stack
 * trace followed by the exception's message.
 */
package net.quaritor.mcote.bluetooth;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter stack = new StringWriter();
        ex.printStackTrace(new PrintWriter( stack));

        StringBuilder report = new StringBuilder();

        report.append(stack.toString());
        report.append(ex.getMessage());

        Logger.log(report.toString());
    }
}
