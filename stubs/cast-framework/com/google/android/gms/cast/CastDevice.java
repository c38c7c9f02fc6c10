// Stand-in for the Google Cast SDK class com.google.android.gms.cast.CastDevice, written for
// running here without Google Play services: the device a simulated session is connected to,
// whose id is the route id the session was started with.
package com.google.android.gms.cast;

public class CastDevice {
    private final String deviceId;

    CastDevice(String deviceId) { this.deviceId = deviceId; }

    public String getDeviceId() { return deviceId; }
}
