// Stands in for Chromium's IChildProcessService (plain stand-in: no network, no page rendering).
package org.chromium.content.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface of a renderer process's service (AIDL style).
 */
public interface IChildProcessService extends IInterface {

    /**
     * Sets the callback the process tells of its memory pressure.
     */
    void setMemoryCallback(IChildProcessMemoryCallback callback) throws RemoteException;

    public abstract static class Stub extends Binder implements IChildProcessService {
        private static final String DESCRIPTOR = "org.chromium.content.common.IChildProcessService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the service behind the binder, null when there is none
         */
        public static IChildProcessService asInterface(IBinder obj) {
            return (obj == null) ? null : (IChildProcessService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
