/*
 * Stand-in for the device manager SDK (no registry serves it). It stands for a device with no
 * device-manager service: it never becomes initialized, and commands are refused.
 */
package com.velraria.manager.sdk;

import android.content.Context;

import com.velraria.manager.server.aidl.IAsyncCallback;

public class DeviceManager {
    private static final DeviceManager INSTANCE = new DeviceManager();

    public static void initialize(Context context) {
    }

    public static DeviceManager getDeviceManager(Context context) {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return false;
    }

    public void sendAMCommandAsyn(String command, IAsyncCallback callback) {
        throw new IllegalStateException("No device manager service on this device");
    }
}
