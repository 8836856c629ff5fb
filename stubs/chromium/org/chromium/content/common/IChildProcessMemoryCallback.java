// Stands in for Chromium's IChildProcessMemoryCallback (plain stand-in: no network, no page rendering).
package org.chromium.content.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The callback a renderer process tells of its memory pressure (AIDL style).
 */
public interface IChildProcessMemoryCallback extends IInterface {

    void onTrimMemory(int pid, int level) throws RemoteException;

    void onLowMemory(int pid) throws RemoteException;

    public abstract static class Stub extends Binder implements IChildProcessMemoryCallback {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
