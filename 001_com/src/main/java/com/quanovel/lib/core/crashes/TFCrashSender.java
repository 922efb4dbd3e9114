package com.quanovel.lib.core.crashes;

import com.quanovel.lib.TestFlight;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

/**
 * Hands each ACRA report to TestFlight as a crash: the stack trace, and the thread's name from the
 * "name=" line of the thread details (null when ACRA knows no thread).
 */
public class TFCrashSender implements ReportSender
{
    private static final String THREAD_NAME_PREFIX = "name=";

    public void send(CrashReportData report)
    {
        String threadName = null;
        String details = report.getProperty(ReportField.THREAD_DETAILS);
        if (details != null)
        {
            for (String line : details.split("\n"))
            {
                if (line.startsWith(THREAD_NAME_PREFIX))
                {
                    threadName = line.substring(THREAD_NAME_PREFIX.length());
                }
            }
        }
        TestFlight.sendCrash(System.currentTimeMillis(), report.getProperty(ReportField.STACK_TRACE), threadName);
    }
}
