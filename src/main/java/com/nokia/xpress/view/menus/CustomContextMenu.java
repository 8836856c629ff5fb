/*
 * Builds a single-choice AlertDialog from the entries in the order they were added, and draws each
 * row's text with its icon on the left. createMenu checks the entry whose id matches. A tap passes
 * that entry to the listener and dismisses the dialog; any other dismissal passes the preselected
 * entry to the listener instead. Every dialog this object creates shares mClicked between its
 * click and dismiss handlers, so those handlers depend on running in that order. Both handlers
 * call the listener without a null check, so it has to be set before a dialog is tapped or
 * dismissed.
 */
package com.nokia.xpress.view.menus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list dialog of entries with icon and text, one of them marked as selected.
 */
public class CustomContextMenu {

    private final Context mContext;
    private final int mEntryLayout;
    private final int mTextViewId;
    private final List<CustomMenuEntry> mEntries = new ArrayList<CustomMenuEntry>();
    private CustomMenuListener mListener;
    /**
     * A tap sets this just before dismissing, so the dismiss handler can tell a choice from a
     * cancel; that handler then clears it.
     */
    private boolean mClicked = false;

    /**
     * @param entryLayout layout of one entry
     * @param textViewId  text view of the entry layout, showing the icon and the text
     */
    public CustomContextMenu(Context context, int entryLayout, int textViewId) {
        mContext = context;
        mEntryLayout = entryLayout;
        mTextViewId = textViewId;
    }

    public void addItem(Drawable icon, String text, int id) {
        mEntries.add(new CustomMenuEntry(icon, text, id));
    }

    public void setListener(CustomMenuListener listener) {
        mListener = listener;
    }

    /**
     * Creates the menu dialog.
     *
     * @param selectedId id of the entry marked as selected
     * @param cancelable whether back dismisses the menu
     */
    public AlertDialog createMenu(String title, int selectedId, boolean cancelable) {
        CustomMenuEntry selected = null;
        // With duplicate ids the last match wins. With no match, for example ids 5, 7 and 9 with
        // selectedId 8, selected stays null, indexOf(null) gives -1 and no row starts checked.
        for (CustomMenuEntry entry : mEntries) {
            if (entry.getId() == selectedId) {
                selected = entry;
            }
        }
        final CustomMenuEntry selectedEntry = selected;

        ArrayAdapter<CustomMenuEntry> adapter = new ArrayAdapter<CustomMenuEntry>(mContext, mEntryLayout, mTextViewId, mEntries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super fills the text view from the entry's toString; the entry's text and left
                // icon are then set over it.
                View view = super.getView(position, convertView, parent);
                CustomMenuEntry entry = getItem(position);
                TextView textView = (TextView) view.findViewById(mTextViewId);
                textView.setText(entry.getText());
                textView.setCompoundDrawablesWithIntrinsicBounds(entry.getIcon(), null, null, null);
                return view;
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setCancelable(cancelable)
                .setSingleChoiceItems(adapter, mEntries.indexOf(selectedEntry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mClicked = true;
                        mListener.onClick(mEntries.get(which));
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mClicked) {
                    // A cancel reaches here with mClicked false and passes the preselected entry,
                    // which is null when no id matched.
                    mListener.onDismiss(selectedEntry);
                }
                mClicked = false;
            }
        });

        return dialog;
    }
}
