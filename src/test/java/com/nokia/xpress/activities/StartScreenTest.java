/*
 * Launches the browser the way the launcher does, with an ACTION_MAIN intent, and checks the start
 * screen. The activity must stay open and the address toolbar must be visible. The search engine
 * button must show the default engine's icon. The autocomplete list must already be visible with
 * at least one top site whose URL begins with http. A fresh Phone is made before each test and
 * closed after it.
 */
package com.nokia.xpress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.nokia.xpress.Phone;
import com.nokia.xpress.R;
import com.nokia.xpress.autocomplete.AutoCompleteEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private Phone mPhone;

    @Before
    public void setUp() throws Exception {
        mPhone = new Phone();
    }

    @After
    public void tearDown() {
        mPhone.close();
    }

    @Test
    public void launcherStartShowsAddressBarWithDefaultEngineAndTopSites() {
        BrowserActivity activity = Phone.launch(new Intent(Intent.ACTION_MAIN)).get();

        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.url_toolbar).getVisibility());
        // The phone's country is the US, whose default engine is Bing.
        ImageButton engineIcon = (ImageButton) activity.findViewById(R.id.icon_searchengine);
        // getCreatedFromResId gives the drawable resource the button was given, so the icon is
        // compared by resource id rather than by pixels.
        assertEquals(R.drawable.icon_search_bing, shadowOf(engineIcon.getDrawable()).getCreatedFromResId());

        ListView topSites = (ListView) activity.findViewById(R.id.autocomplete);
        assertEquals(View.VISIBLE, topSites.getVisibility());
        assertTrue(topSites.getAdapter().getCount() > 0);
        AutoCompleteEntry first = (AutoCompleteEntry) topSites.getAdapter().getItem(0);
        assertTrue(first.getUrlEntry().startsWith("http"));
    }
}
