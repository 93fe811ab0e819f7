package com.dalmeria.inevent.support;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * JobScheduler as Robolectric has it, but keeping the work that is enqueued for a job, which
 * Android hands to the job's service (Robolectric drops it). Set for every test in
 * robolectric.properties.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class KeptJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /** Each job that work was enqueued for, and that work. */
    public static final List<JobInfo> jobs = new ArrayList<>();
    public static final List<JobWorkItem> items = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        jobs.add(job);
        items.add(work);
        return super.enqueue(job, work);
    }
}
