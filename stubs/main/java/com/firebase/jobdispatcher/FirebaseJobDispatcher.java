package com.firebase.jobdispatcher;

import android.content.Intent;

/**
 * Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (stubs/, see README): schedule runs
 * the job at once by starting its JobService through the driver's context.
 */
public class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        driver.context.startService(new Intent(driver.context, job.service));
        // Always succeeds here; the library can return failure codes.
        return SCHEDULE_RESULT_SUCCESS;
    }
}
