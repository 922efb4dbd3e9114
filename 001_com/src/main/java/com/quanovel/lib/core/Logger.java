/*
 * Static logging entry points filter each call by a shared minimum level and then delegate it to
 * one installed subclass instance. The tag-less overloads fill in the shared tag and call the
 * tagged ones. The tagged ones compare sMinLogLevel with the call's level before invoking the
 * matching protected hook. All state is static, so a setting changed by any caller applies to
 * every caller.
 */
package com.quanovel.lib.core;

import android.util.Log;

/**
 * A logging facade that forwards messages to the installed logger under a
 * common tag, skipping messages below the minimum log level.
 */
public abstract class Logger {
    /**
     * The installed backend, set by a subclass such as AndroidLogger.setAsLogger. Every tagged
     * static method dereferences it once its call passes the filter.
     */
    protected static Logger sInstance;
    protected static String sTag;
    /**
     * VERBOSE is the lowest Log level, so every level passes until this value is raised.
     */
    protected static int sMinLogLevel = Log.VERBOSE;


    public static void setTag(String tag) {
        sTag = tag;
    }

    /**
     * A call passes when its level is at least this value. For example, setting Log.WARN keeps w
     * and e, while v, d and i return -1.
     */
    public static void setLogMinLogLevel(int logLevel) {
        sMinLogLevel = logLevel;
    }

    public static int v(String msg) {
        return v(sTag, msg);
    }

    public static int v(String msg, Throwable tr) {
        return v(sTag, msg, tr);
    }

    public static int d(String msg) {
        return d(sTag, msg);
    }

    public static int d(String msg, Throwable tr) {
        return d(sTag, msg, tr);
    }

    public static int i(String msg) {
        return i(sTag, msg);
    }

    public static int i(String msg, Throwable tr) {
        return i(sTag, msg, tr);
    }

    public static int w(String msg) {
        return w(sTag, msg);
    }

    public static int w(String msg, Throwable tr) {
        return w(sTag, msg, tr);
    }

    public static int e(String msg) {
        return e(sTag, msg);
    }

    public static int e(String msg, Throwable tr) {
        return e(sTag, msg, tr);
    }

    public static int wtf(String msg) {
        return wtf(sTag, msg);
    }

    public static int wtf(String msg, Throwable tr) {
        return wtf(sTag, msg, tr);
    }

    public String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Consults Android's own per-tag setting and ignores sMinLogLevel.
     */
    public boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static int v(String tag, String msg) {
        // Log levels rise from VERBOSE through DEBUG, INFO and WARN to ERROR, and each check below
        // compares against its own level's constant.
        if (sMinLogLevel <= Log.VERBOSE) {
            return sInstance.verbose(tag, msg);
        }
        // -1 tells the caller that the filter dropped the message, so no backend result exists.
        return -1;
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (sMinLogLevel <= Log.VERBOSE) {
            return sInstance.verbose(tag, msg, tr);
        }
        return -1;
    }

    public static int d(String tag, String msg) {
        if (sMinLogLevel <= Log.DEBUG) {
            return sInstance.debug(tag, msg);
        }
        return -1;
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (sMinLogLevel <= Log.DEBUG) {
            return sInstance.debug(tag, msg, tr);
        }
        return -1;
    }

    public static int i(String tag, String msg) {
        if (sMinLogLevel <= Log.INFO) {
            return sInstance.info(tag, msg);
        }
        return -1;
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (sMinLogLevel <= Log.INFO) {
            return sInstance.info(tag, msg, tr);
        }
        return -1;
    }

    public static int w(String tag, String msg) {
        if (sMinLogLevel <= Log.WARN) {
            return sInstance.warning(tag, msg);
        }
        return -1;
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (sMinLogLevel <= Log.WARN) {
            return sInstance.warning(tag, msg, tr);
        }
        return -1;
    }

    public static int e(String tag, String msg) {
        if (sMinLogLevel <= Log.ERROR) {
            return sInstance.error(tag, msg);
        }
        return -1;
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (sMinLogLevel <= Log.ERROR) {
            return sInstance.error(tag, msg, tr);
        }
        return -1;
    }

    /**
     * There is no minimum-level check here, so wtf calls reach the backend whatever sMinLogLevel
     * is.
     */
    public static int wtf(String tag, String msg) {
        return sInstance.whatATerribleFailure(tag, msg);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return sInstance.whatATerribleFailure(tag, msg, tr);
    }

    /**
     * Unlike the level hooks, println is public and has no static wrapper, so callers need an
     * instance and no minimum-level filter applies.
     */
    public abstract int println(int priority, String tag, String msg);

    /**
     * Each hook receives a message that has already passed the filter, so a subclass only writes
     * it out and returns a result.
     */
    protected abstract int verbose(String tag, String msg);

    protected abstract int verbose(String tag, String msg, Throwable tr);

    protected abstract int debug(String tag, String msg);

    protected abstract int debug(String tag, String msg, Throwable tr);

    protected abstract int info(String tag, String msg);

    protected abstract int info(String tag, String msg, Throwable tr);

    protected abstract int warning(String tag, String msg);

    protected abstract int warning(String tag, String msg, Throwable tr);

    protected abstract int error(String tag, String msg);

    protected abstract int error(String tag, String msg, Throwable tr);

    protected abstract int whatATerribleFailure(String tag, String msg);

    protected abstract int whatATerribleFailure(String tag, String msg, Throwable tr);
}
