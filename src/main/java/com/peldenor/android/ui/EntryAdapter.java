/*
 * Turns a list of Item objects into side-menu rows, drawing SectionItem rows as title-only headers
 * and every other row as an EntryItem with an icon and a title. The two row kinds get separate
 * view types, so a recycled view is only reused for a row with the same layout. Header rows are
 * reported as disabled, so they can't be clicked.
 */
package com.peldenor.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;

import java.util.ArrayList;

/**
 * Rows of the side menu: section headers and entries.
 */
public class EntryAdapter extends ArrayAdapter<Item> {

    /**
     * View type numbers must run from 0 to getViewTypeCount() - 1.
     */
    private static final int TYPE_ENTRY = 0;
    private static final int TYPE_SECTION = 1;

    private final LayoutInflater mInflater;

    public EntryAdapter(Context context, ArrayList<Item> items) {
        // Resource id 0 is passed because getView inflates its own layouts.
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof SectionItem ? TYPE_SECTION : TYPE_ENTRY;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, which is what keeps headers
        // unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ENTRY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);

        if (item instanceof SectionItem) {
            // A non-null convertView comes from a row of the same view type, so it already holds
            // the section layout.
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.menu_row_section, parent, false);
            ((TextView) convertView.findViewById(R.id.menu_row_section_title)).setText(((SectionItem) item).getTitle());
        } else {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.menu_row_entry, parent, false);
            // Rows that are not headers must be EntryItem instances, since this cast assumes it.
            EntryItem entry = (EntryItem) item;
            ((ImageView) convertView.findViewById(R.id.menu_row_icon)).setImageResource(entry.getIconRes());
            ((TextView) convertView.findViewById(R.id.menu_row_title)).setText(entry.getTitle());
        }
        return convertView;
    }
}
