/*
 * Forwards native context-menu events to Android broadcasts. Native code builds an instance
 * through create with its handle, then calls onShowContextMenu. That method reads link, image and
 * media details back through native getters keyed by the handle. It packs them into a Bundle and
 * broadcasts an Intent through the given window.
 */
package org.chromium.chrome.browser;

import android.content.Intent;
import android.os.Bundle;

import org.chromium.base.CalledByNative;
import org.chromium.ui.gfx.NativeWindow;

public class CustomContextMenuHandler {

    /**
     * Handle passed to every native getter; it is asserted nonzero at construction and never
     * changes afterwards.
     */
    private final int mNativeCustomContextMenuHandler;
    private static final String TAG = CustomContextMenuHandler.class.getName();

    private CustomContextMenuHandler(int nativeCustomContextMenuHandler) {
        assert nativeCustomContextMenuHandler != 0;
        mNativeCustomContextMenuHandler = nativeCustomContextMenuHandler;
    }

    /**
     * The private constructor makes this factory, invoked from native code, the only way to obtain
     * an instance.
     */
    @CalledByNative
    private static CustomContextMenuHandler create(int nativeCustomContextMenuHandler) {
        return new CustomContextMenuHandler(nativeCustomContextMenuHandler);
    }

    @CalledByNative
    private void onShowContextMenu(NativeWindow window) {
        assert window != null;
        Intent intent = new Intent("web_context_menu_event");
        Bundle bundle = new Bundle();
        // Each getter receives the stored handle, so all six values describe the same native
        // context-menu state.
        bundle.putString("linkURL", nativeGetLinkUrl(mNativeCustomContextMenuHandler));
        bundle.putString("linkText", nativeGetLinkText(mNativeCustomContextMenuHandler));
        bundle.putString("unfilteredLinkURL", nativeGetUnfilteredLinkUrl(mNativeCustomContextMenuHandler));
        bundle.putString("imageSrcURL", nativeGetSrcUrl(mNativeCustomContextMenuHandler));
        bundle.putBoolean("imageBlocked", nativeIsImageBlocked(mNativeCustomContextMenuHandler));
        bundle.putInt("mediaFlags", nativeGetMediaFlags(mNativeCustomContextMenuHandler));
        // All fields travel nested under one extra key, so receivers read them from this single
        // Bundle.
        intent.putExtra("webContextMenuData", bundle);
        window.sendBroadcast(intent);
    }
        
    private native String nativeGetLinkUrl(int nativeCustomContextMenuHandler);
    private native String nativeGetLinkText(int nativeCustomContextMenuHandler);
    private native String nativeGetUnfilteredLinkUrl(int nativeCustomContextMenuHandler);
    private native String nativeGetSrcUrl(int nativeCustomContextMenuHandler);
    private native boolean nativeIsImageBlocked(int nativeCustomContextMenuHandler);
    private native int nativeGetMediaFlags(int nativeCustomContextMenuHandler);
}
