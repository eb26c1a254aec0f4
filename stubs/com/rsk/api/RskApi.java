// Stand-in for the PDA's system API: the device type comes from the system property rsk.device.
package com.rsk.api;

public class RskApi {
    public static int GetDevice() {
        return Integer.getInteger("rsk.device", -1);
    }
}
