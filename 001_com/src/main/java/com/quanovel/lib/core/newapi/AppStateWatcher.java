/*
 * Each run looks up this process's importance and calls the listener only when the background flag
 * differs from the one the previous run saw, passing the new value. mWasBackground carries that
 * previous value from one run to the next.
 */
package com.quanovel.lib.core.newapi;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.List;

/**
 * Tells its listener when the app moves between foreground and background, judged by the
 * importance of the app's process; the first run only records the state it finds.
 */
public class AppStateWatcher implements Job
{
    public interface IStateChangeListener
    {
        void appStateChanged(boolean isBackground);
    }

    private final Application          mApp;
    private final IStateChangeListener mListener;
    private Boolean                    mWasBackground;

    public AppStateWatcher(Application app, IStateChangeListener listener)
    {
        mApp = app;
        mListener = listener;
    }

    public void run()
    {
        boolean isBackground = isBackground();
        // The comparison unboxes the stored Boolean, so a run that sees false followed by one that
        // sees true notifies with true.
        if (mWasBackground != null && mWasBackground != isBackground)
        {
            mListener.appStateChanged(isBackground);
        }
        mWasBackground = isBackground;
    }

    private boolean isBackground()
    {
        ActivityManager manager = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null)
        {
            for (ActivityManager.RunningAppProcessInfo process : processes)
            {
                if (process.pid == android.os.Process.myPid())
                {
                    // Only IMPORTANCE_FOREGROUND counts as foreground; a visible or service
                    // process is reported as background.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // A null process list, or a list without this pid, is treated as background.
        return true;
    }
}
