package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's JobParameters (stubs/, see README): what a JobService is
 * handed for the job it runs.
 */
public interface JobParameters {
}
