/* Stand-in for the host app's framework (com.fenrorex.universal), which loads the engine: only what the engine calls. */
package com.fenrorex.universal.app;

public class DeviceInfo {

    private int devType;

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }
}
