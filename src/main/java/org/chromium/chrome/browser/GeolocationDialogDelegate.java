/*
 * Native code creates one delegate per request through create, passing an int handle that every
 * native call hands back, and then calls onShowDialog to get a location-sharing decision.
 * onShowDialog settles the request without a prompt when it can. The global enable flag being off
 * grants it; system location being off denies it; a saved per-frame choice is applied; an open
 * dialog denies it; and a missing tab, a host mismatch or a hidden tab denies it. Otherwise it
 * builds an AlertDialog, and onClick or the cancel listener reports the answer through
 * nativePermissionDecided. onClick also stores a Yes or No answer when the checkbox is ticked.
 */
package org.chromium.chrome.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.nokia.xpress.R;
import com.nokia.xpress.activities.BrowserActivity;
import com.nokia.xpress.ui.components.PageRenderView;
import com.nokia.xpress.utils.Util;

import java.net.URL;

import org.chromium.base.CalledByNative;
import org.chromium.ui.gfx.NativeWindow;

public class GeolocationDialogDelegate implements DialogInterface.OnClickListener {
    
    private static final String TAG = GeolocationDialogDelegate.class.getName();
    /**
     * Native handle set once by the constructor and passed back on every native call; the
     * constructor asserts it is nonzero.
     */
    private int mNativeGeolocationDialogDelegate = 0;
    /**
     * Static and shared by all instances: set just before a dialog shows and cleared by a button
     * or cancel, so a request arriving while any dialog is open is denied, not queued.
     */
    private static volatile boolean mIsDialogShown = false;
    /**
     * When false, onShowDialog grants every request without prompting or consulting saved choices.
     */
    private static boolean mGeolocationDialogEnable  = true;
    private AlertDialog mDialog;
    private CheckBox mCheckBox;
    public static final String  GEOLOCATION_PREFERENCES = "GeoLocationPrefs";
    private SharedPreferences mLocPrefs;
    /**
     * Requesting frame URL, used as the preference key; onClick reads it, so onClick depends on
     * onShowDialog having stored it first.
     */
    private String mReqFrame;

    private GeolocationDialogDelegate(int nativeGeolocationDialogDelegate) {
        assert nativeGeolocationDialogDelegate != 0;
        mNativeGeolocationDialogDelegate = nativeGeolocationDialogDelegate;
    }

    @CalledByNative
    private static GeolocationDialogDelegate create(int nativeGeolocationDialogDelegate) {
        return new GeolocationDialogDelegate(nativeGeolocationDialogDelegate);
    }

    @CalledByNative
    private void onShowDialog(NativeWindow window) {
        if (!mGeolocationDialogEnable) {
            nativePermissionDecided(mNativeGeolocationDialogDelegate,true);
            return;
        }
        assert window != null;
        Context context = window.getContext();

        if(Util.isLocationEnabled(context) == false) {
            nativePermissionDecided(mNativeGeolocationDialogDelegate, false);
            return;
        }

        mLocPrefs =
            context.getSharedPreferences(GEOLOCATION_PREFERENCES, Context.MODE_PRIVATE);
        mReqFrame = nativeGetRequestingFrame(mNativeGeolocationDialogDelegate);

        // Choices are keyed by the full frame URL string, so a saved answer only matches a later
        // request whose frame URL is exactly equal.
        if (mLocPrefs.contains(mReqFrame)) {
            if (mLocPrefs.getBoolean(mReqFrame, false)) {
                nativePermissionDecided(mNativeGeolocationDialogDelegate,true);
            } else {
                nativePermissionDecided(mNativeGeolocationDialogDelegate,false);
            }
            return;
        }

        if (mIsDialogShown) {
            nativePermissionDecided(mNativeGeolocationDialogDelegate, false);
            return;
        }

        Resources resources = context.getResources();
        String domain = "";
        try {
            PageRenderView tab = ((BrowserActivity)context).getTabManager().getCurrentTab();
            if (tab == null) {
                nativePermissionDecided(mNativeGeolocationDialogDelegate, false);
                return;
            }

            domain  = tab.getUrl();
            domain  = new URL(domain).getHost();
            String requestingDomain = new URL (nativeGetRequestingFrame(mNativeGeolocationDialogDelegate)).getHost();

            if (!domain.equals(requestingDomain)) {
                nativePermissionDecided(mNativeGeolocationDialogDelegate, false);
                return;
            }

            if (!tab.isShown()) {
                nativePermissionDecided(mNativeGeolocationDialogDelegate, false);
                return;
            }
        } catch (Exception e) {
            // Exceptions from the activity cast or URL parsing are printed, and execution falls
            // through to building the dialog with domain holding whatever value it had reached.
            e.printStackTrace();
        }

        // getColor returns an ARGB int; for an opaque color such as 0xFF3366CC, toHexString gives
        // "ff3366cc" and substring(2) drops the alpha byte, leaving "3366cc" for the font tag.
        String domainWithFont = "<font color=\"#"+(Integer.toHexString(resources.getColor(R.color.link_color))).substring(2)+"\" >" +
            domain + "</font>";

        String body = String.format(resources.getString(R.string.geolocation_message),
                domainWithFont);

        LayoutInflater inflater =
            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.geolocation_prompt_dialog, null);
        mCheckBox = (CheckBox) layout.findViewById(R.id.checkBox1);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setView(layout);
        dialogBuilder.setTitle(resources.getString(R.string.share_location_header));
        dialogBuilder.setMessage(Html.fromHtml(body));
        
        // Back-key cancellation counts as a denial and is never saved, even with the checkbox
        // ticked.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mIsDialogShown = false;
                nativePermissionDecided(mNativeGeolocationDialogDelegate, false);
            }
        });

        dialogBuilder.setPositiveButton(resources.getString(R.string.yes), this);
        dialogBuilder.setNegativeButton(resources.getString(R.string.no), this);
        mDialog = dialogBuilder.create();
        // Touching outside cannot dismiss the dialog, so it ends only through a button or cancel,
        // and each of these clears the flag and reports to native code.
        mDialog.setCanceledOnTouchOutside(false);
        // Set before show so a request that arrives during display sees the flag.
        mIsDialogShown = true;
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // The decision reaches native code before it is persisted; commit writes synchronously.
        mIsDialogShown = false;
        SharedPreferences.Editor prefEditor = mLocPrefs.edit();
        switch (button) {
            case DialogInterface.BUTTON_NEGATIVE:
                nativePermissionDecided(mNativeGeolocationDialogDelegate,false);
                if (mCheckBox.isChecked()) {
                    prefEditor.putBoolean(mReqFrame, false);
                    prefEditor.commit();
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                nativePermissionDecided(mNativeGeolocationDialogDelegate, true);
                if (mCheckBox.isChecked()) {
                    prefEditor.putBoolean(mReqFrame, true);
                    prefEditor.commit();
                }
                break;
             // Any other button only logs; no decision is sent to native code for it.
             default:
                 Log.e(TAG, "Unexpected button pressed in dialog: " + button);
        }
    }

    private native void nativePermissionDecided(int  nativeGeolocationDialogDelegate, boolean canShare);
    private native String nativeGetEmbedder(int nativeGeolocationDialogDelegate);
    private native String nativeGetRequestingFrame(int nativeGeolocationDialogDelegate);

    /**
     * Static, so the toggle affects every delegate at once.
     */
    public static boolean isGeolocationDialogEnable() {
        return mGeolocationDialogEnable;
    }
    public static void setGeolocationDialogEnable(boolean enable) {
        mGeolocationDialogEnable = enable;
    }
}
