// Stand-in for the Google Cast SDK's (Play services') com.google.android.gms.common.api.Status,
// written for running here without Google Play services: a status code (0 or below is success)
// with an optional message.
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() { return statusCode; }

    public String getStatusMessage() { return statusMessage; }

    public boolean isSuccess() { return statusCode <= 0; }

    @Override
    public Status getStatus() { return this; }
}
