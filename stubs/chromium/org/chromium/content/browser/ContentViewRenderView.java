// Stands in for Chromium's ContentViewRenderView (plain stand-in: no network, no page rendering).
package org.chromium.content.browser;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view that renders content views. The real one renders into a surface and is ready to render
 * once the surface is created; here the content view draws itself and the view is ready each time
 * it is attached to a window and laid out.
 */
public class ContentViewRenderView extends FrameLayout {

    public ContentViewRenderView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                onReadyToRender();
            }
        });
    }

    /**
     * Called each time the view is ready to render.
     */
    protected void onReadyToRender() {
    }

    /**
     * Sets the content view to render (it draws itself here).
     */
    public void setCurrentContentView(ContentView contentView) {
    }

    /**
     * Shows or hides the rendering surface (there is none here).
     */
    public void setSurfaceVisibility(int visibility) {
    }

    /**
     * Releases the rendering surface (there is none here).
     */
    public void destroy() {
    }
}
