/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.app;

public class Framework {

    public static DeviceInfo deviceInfo;

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
