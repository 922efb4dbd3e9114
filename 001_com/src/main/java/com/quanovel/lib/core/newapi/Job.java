package com.quanovel.lib.core.newapi;

/**
 * A piece of work that JobScheduler runs on its worker thread.
 */
public interface Job
{
    void run();
}
