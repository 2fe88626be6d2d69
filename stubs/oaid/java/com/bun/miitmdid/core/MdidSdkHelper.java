// Stand-in for the OAID SDK (com.bun.miitmdid), a device identifier service: only the members
// the app calls. This host has no identifier service, so it reports no OAID.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public final class MdidSdkHelper {
    private MdidSdkHelper() {
    }

    /**
     * Answers the listener at once: not supported, empty OAID. Returns 0, the call having run.
     */
    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        listener.OnSupport(false, () -> "");
        return 0;
    }
}
