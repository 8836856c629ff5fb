// Stands in for Chromium's ContentView (plain stand-in: no network, no page rendering).
package org.chromium.content.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * The view a page is shown in: a blank white page here.
 */
public class ContentView extends FrameLayout {
    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 800;

    public ContentView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * @return the view drawn into a bitmap of its size (480x800 before it is laid out)
     */
    public Bitmap getBitmap() {
        int width = (getWidth() > 0) ? getWidth() : DEFAULT_WIDTH;
        int height = (getHeight() > 0) ? getHeight() : DEFAULT_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
