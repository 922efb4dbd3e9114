/*
 * A crash session event that turns a captured stack trace into an array of lines, keyed by thread
 * name, for serialization.
 */
package com.quanovel.lib.events;

import java.util.HashMap;
import java.util.Map;

public class CrashEvent extends SessionEvent
{
    private static final long serialVersionUID = -5266744556177546671L;

    /**
     * Not final because toMap rewrites it without tabs; repeating that on later calls changes
     * nothing.
     */
    private String mStackTrace;
    private final String mThreadName;

    public CrashEvent(long timestamp, String stackTrace, String threadName)
    {
        super(timestamp, SessionEvent.TYPE_CRASH);
        mStackTrace = stackTrace;
        mThreadName = threadName;
    }

    @Override
    public Map<String, Object> toMap()
    {
        Map<String, Object> params = super.toMap();

        Map<String, Object> stacktrace = new HashMap<String, Object>();
        stacktrace.put("primary_thread", mThreadName);

        mStackTrace = mStackTrace.replaceAll("\t", "");
        // split always yields at least one element, so index 0 exists even for an empty trace;
        // that first line also fills the exception field.
        String stackTraceLines[] = mStackTrace.split("\n");
        stacktrace.put(mThreadName, stackTraceLines);
        params.put("stacktrace", stacktrace);
        params.put("crashtype", "exception");
        params.put("exception", stackTraceLines[0]);
        return params;
    }
}
