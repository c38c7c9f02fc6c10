// Stand-in for the Google Cast SDK's (Play services') com.google.android.gms.common.api.PendingResult,
// written for running here without Google Play services: a result still to come, handed to a
// ResultCallback on the main thread once it arrives. The simulated receiver completes it.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
