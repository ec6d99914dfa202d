/*
 * Replaces Robolectric's job scheduler implementation for the hidden scheduler class. Each enqueue
 * call is recorded in a static list before the normal shadow behaviour runs. Host.runServices
 * drains that list, and Host.boot clears it between tests.
 */
package com.quavaren;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's job scheduler, keeping the work that apps enqueue so the Host can run it.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Each entry is a pair: the JobInfo at index 0 and the JobWorkItem at index 1. Every access
     * locks the list itself.
     */
    static final List<Object[]> WORK = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        // enqueue may run on any thread, including job worker threads.
        synchronized (WORK) {
            WORK.add(new Object[]{job, work});
        }
        // Delegates after recording, so the app still gets the shadow's result code.
        return super.enqueue(job, work);
    }
}
