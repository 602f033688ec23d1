package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Stand-in for firebase-jobdispatcher's GooglePlayDriver (stubs/, see README; the library is not
 * served). The real driver hands jobs to Google Play services; this one starts the job's service
 * on the given context.
 */
public class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
