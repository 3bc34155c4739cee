/*
 * Keeps the title view of a section header row, found once when the holder is made, for the
 * section name to be written into.
 */
package com.zalrebex.runo.screens.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.runo.R;

/**
 * Section title row of the search results.
 */
public class SectionViewHolder extends RecyclerView.ViewHolder {

    public TextView title;

    public SectionViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.section_title);
    }
}
