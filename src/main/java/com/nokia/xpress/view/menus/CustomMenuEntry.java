/*
 * Holds one menu entry's icon, label text and id in final fields that the constructor sets once
 * and the getters only read.
 */
package com.nokia.xpress.view.menus;

import android.graphics.drawable.Drawable;

/**
 * An entry of a CustomContextMenu: icon, text and id.
 */
public class CustomMenuEntry {

    private final Drawable mIcon;
    private final String mText;
    private final int mId;

    public CustomMenuEntry(Drawable icon, String text, int id) {
        mIcon = icon;
        mText = text;
        mId = id;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getText() {
        return mText;
    }

    public int getId() {
        return mId;
    }
}
