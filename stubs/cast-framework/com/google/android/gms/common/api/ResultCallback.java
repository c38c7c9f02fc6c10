// Stand-in for the Google Cast SDK's (Play services') com.google.android.gms.common.api.ResultCallback,
// written for running here without Google Play services: receives the Result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
