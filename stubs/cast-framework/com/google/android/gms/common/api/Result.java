// Stand-in for the Google Cast SDK's (Play services') com.google.android.gms.common.api.Result,
// written for running here without Google Play services: the outcome of an API call, holding
// its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
