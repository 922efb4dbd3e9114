/*
 * Backs the Logger facade with android.util.Log: each protected level hook calls the matching Log
 * method and returns its result unchanged. Once setAsLogger has put an instance in Logger's shared
 * slot, Logger's static methods route their calls here.
 */
package com.quanovel.lib.core;

import android.util.Log;

public class AndroidLogger extends Logger  {
    /**
     * Replaces any logger installed before and sets the default tag for Logger's tag-less
     * overloads. Call it before the first log call, because those static methods dereference the
     * shared instance.
     */
    public static void setAsLogger(String tag) {
        sInstance = new AndroidLogger();
        sTag = tag;
    }

    protected int verbose(String tag, String msg) {
        return Log.v(tag, msg);
    }

    protected int verbose(String tag, String msg, Throwable tr) {
        return Log.v(tag, msg, tr);
    }

    protected int debug(String tag, String msg) {
        return Log.d(tag, msg);
    }

    protected int debug(String tag, String msg, Throwable tr) {
        return Log.d(tag, msg, tr);
    }

    protected int info(String tag, String msg) {
        return Log.i(tag, msg);
    }

    protected int info(String tag, String msg, Throwable tr) {
        return Log.i(tag, msg, tr);
    }

    protected int warning(String tag, String msg) {
        return Log.w(tag, msg);
    }

    protected int warning(String tag, String msg, Throwable tr) {
        return Log.w(tag, msg, tr);
    }

    protected int error(String tag, String msg) {
        return Log.e(tag, msg);
    }

    protected int error(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    protected int whatATerribleFailure(String tag, String msg) {
        return Log.wtf(tag, msg);
    }

    protected int whatATerribleFailure(String tag, String msg, Throwable tr) {
        return Log.wtf(tag, msg, tr);
    }

    @Override
    public int println(int priority, String tag, String msg) {
        return Log.println(priority, tag, msg);
    }

}
