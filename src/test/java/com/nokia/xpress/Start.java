/*
 * Runs the app once as a program rather than as a test. It builds a Phone, sets the live page
 * preference from the livepage system property, launches BrowserActivity with a launcher intent
 * and, when the url property is set, types that into the address bar. It then prints the shown
 * screen, the address bar, the search engine, the tab count and the first suggestions, and draws
 * the window into a PNG. Finally it takes the activity through pause, stop and destroy. The Phone
 * is closed in a finally block, so the replacement services stop and the proxy properties are
 * cleared even when a step throws.
 */
package com.nokia.xpress;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ViewFlipper;

import com.nokia.xpress.activities.BrowserActivity;
import com.nokia.xpress.autocomplete.AutoCompleteEntry;
import com.nokia.xpress.autocomplete.AutoCompleteListView;
import com.nokia.xpress.configuration.SearchEngineConfiguration;
import com.nokia.xpress.ui.components.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs BrowserActivity on the phone (Robolectric) with the replacement services, optionally typing a URL
 * or search words into the address bar, prints what the screen shows and writes target/screenshot.png.
 * <pre>mvn -B -q test -Dtest=Start [-Durl=m.bbc.co.uk] [-Dlivepage=true]</pre>
 * Not a test: surefire's default includes do not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        try {
            // Boolean.getBoolean is true only when the livepage system property equals true,
            // ignoring case, so an absent property stores false.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("lpv_enabled", Boolean.getBoolean("livepage")).commit();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<BrowserActivity> controller = Phone.launch(intent);
            BrowserActivity activity = controller.get();

            // The empty default skips typing, which leaves the screen as it was launched.
            String url = System.getProperty("url", "");
            if (!url.isEmpty()) {
                Phone.go(activity, url);
            }
            print(activity);
            screenshot(activity, new File("target/screenshot.png"));
            // The lifecycle ends before phone.close, and the settle inside close then lets any
            // work started by destroy finish.
            controller.pause().stop().destroy();
        } finally {
            phone.close();
        }
    }

    private static void print(BrowserActivity activity) {
        // The flipper's current child shows which screen is displayed; the resource entry name of
        // its id is what gets printed.
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.view_flipper);
        View shown = flipper.getCurrentView();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.url_toolbar);
        EditText addressBar = (EditText) activity.findViewById(R.id.url);
        int engineId = toolbar.getSearchEngineId();
        // Engine id 0 prints none without asking the configuration; any other id is looked up by
        // its id.
        String engine = engineId == 0 ? "none"
                : SearchEngineConfiguration.getInstance(activity).getSearchEngineById(engineId).getName();

        System.out.println("== Xpress Browser ==");
        System.out.println("finishing:      " + activity.isFinishing());
        System.out.println("view:           " + activity.getResources().getResourceEntryName(shown.getId()));
        System.out.println("address bar:    " + (toolbar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " \"" + addressBar.getText() + "\"");
        System.out.println("search engine:  " + engine);
        System.out.println("tabs:           " + activity.getTabManager().count());
        AutoCompleteListView list = (AutoCompleteListView) activity.findViewById(R.id.autocomplete);
        // Suggestions print only while the list is visible, and at most five: an adapter of 8 rows
        // prints rows 1 to 5.
        if (list.isVisible()) {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < Math.min(5, adapter.getCount()); i++) {
                AutoCompleteEntry entry = (AutoCompleteEntry) adapter.getItem(i);
                System.out.println("suggestion " + (i + 1) + ":   " + entry.getTitleEntry() + " - " + entry.getDisplayableUrl());
            }
        }
    }

    private static void screenshot(BrowserActivity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the image covers the whole window,
        // toolbar included. PNG is lossless, so the quality value 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot:     " + file.getAbsolutePath());
    }
}
