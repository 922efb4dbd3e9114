package com.quanovel.lib.core.newapi;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs jobs on one worker thread: urgent jobs once and at once, then every regular job, in cycles
 * a fixed interval apart.
 */
public class JobScheduler implements Runnable
{
    private static final long INTERVAL_MILLIS = 1000;

    private final List<Job>       mJobs       = new ArrayList<Job>();
    private final LinkedList<Job> mUrgentJobs = new LinkedList<Job>();
    private volatile boolean      mRunning;
    private Thread                mThread;

    public synchronized void start()
    {
        mRunning = true;
        mThread = new Thread(this, "TestFlight JobScheduler");
        mThread.start();
    }

    public synchronized void addJob(Job job)
    {
        mJobs.add(job);
    }

    public synchronized void removeJob(Job job)
    {
        mJobs.remove(job);
    }

    public synchronized void addUrgentJob(Job job)
    {
        mUrgentJobs.add(job);
        notifyAll();
    }

    /**
     * The worker ends after the job it is running; this does not wait for it.
     */
    public synchronized void stop()
    {
        mRunning = false;
        notifyAll();
    }

    /**
     * Returns once the worker has ended, or at once when called from the worker itself.
     */
    public void waitForExit()
    {
        Thread thread;
        synchronized (this)
        {
            thread = mThread;
        }
        if (thread != null && thread != Thread.currentThread())
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void run()
    {
        while (mRunning)
        {
            Job urgent;
            while (mRunning && (urgent = nextUrgentJob()) != null)
            {
                urgent.run();
            }

            List<Job> jobs;
            synchronized (this)
            {
                jobs = new ArrayList<Job>(mJobs);
            }
            for (Job job : jobs)
            {
                if (!mRunning)
                {
                    break;
                }
                job.run();
            }

            synchronized (this)
            {
                if (mRunning && mUrgentJobs.isEmpty())
                {
                    try
                    {
                        wait(INTERVAL_MILLIS);
                    }
                    catch (InterruptedException e)
                    {
                        mRunning = false;
                    }
                }
            }
        }
    }

    private synchronized Job nextUrgentJob()
    {
        return mUrgentJobs.poll();
    }
}
