/*
 * Stand-in for the device manager SDK's cash box calls (no registry serves it). It stands for a
 * device with no cash box port: opening one fails and the box reads as closed.
 */
package com.velraria.manager.sdk.tiramusu.biz;

import android.content.Context;

public class IminSDKManager {

    public static void opencashBox(Context context) {
        opencashBox();
    }

    public static void opencashBox() {
        throw new IllegalStateException("No cash box port on this device");
    }

    public static boolean isCashBoxOpen(Context context) {
        return false;
    }
}
