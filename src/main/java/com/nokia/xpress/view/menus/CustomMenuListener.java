package com.nokia.xpress.view.menus;

/**
 * Listens to a CustomContextMenu.
 */
public interface CustomMenuListener {

    /**
     * An entry was tapped.
     */
    public boolean onClick(CustomMenuEntry entry);

    /**
     * The menu was dismissed without a tap; entry is the selected one.
     */
    public void onDismiss(CustomMenuEntry entry);
}
