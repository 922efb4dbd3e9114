package com.quanovel.lib.core.newapi;

/**
 * Stops the given scheduler when it runs.
 */
public class TermintateJob implements Job
{
    private final JobScheduler mScheduler;

    public TermintateJob(JobScheduler scheduler)
    {
        mScheduler = scheduler;
    }

    public void run()
    {
        mScheduler.stop();
    }
}
