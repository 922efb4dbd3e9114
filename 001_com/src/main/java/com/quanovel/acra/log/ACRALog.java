/*
 * Defines a logging interface with verbose, debug, info, warn and error methods, each taking a tag
 * and a message and, in some variants, a Throwable, plus stack-trace formatting.
 */
package com.quanovel.acra.log;

public interface ACRALog
{
    int v(String tag, String msg);

    int v(String tag, String msg, Throwable tr);

    int d(String tag, String msg);

    int d(String tag, String msg, Throwable tr);

    int i(String tag, String msg);

    int i(String tag, String msg, Throwable tr);

    int w(String tag, String msg);

    int w(String tag, String msg, Throwable tr);

    int w(String tag, Throwable tr);

    int e(String tag, String msg);

    int e(String tag, String msg, Throwable tr);

    String getStackTraceString(Throwable tr);
}
