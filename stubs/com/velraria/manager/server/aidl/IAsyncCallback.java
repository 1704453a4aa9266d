/*
 * Stand-in for the device manager SDK's callback (no registry serves it): the answer to an
 * asynchronous device-manager command.
 */
package com.velraria.manager.server.aidl;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAsyncCallback extends IInterface {
    void onResult(String result) throws RemoteException;

    abstract class Stub extends Binder implements IAsyncCallback {
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
