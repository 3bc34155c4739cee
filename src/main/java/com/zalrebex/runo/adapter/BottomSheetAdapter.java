/*
 * Builds bottom sheet rows in code as text views, each showing a string resource with its drawable
 * on the left. The items are fixed pairs of resource ids, held in the list given to the
 * constructor.
 */
package com.zalrebex.runo.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.runo.utils.DimenUtils;

import java.util.List;

/**
 * Rows of an options bottom sheet: an icon followed by its text.
 */
public class BottomSheetAdapter extends BaseAdapter {

    private final Context context;
    private final List<BottomSheetItem> items;

    public static class BottomSheetItem {
        public final int iconRes;
        /**
         * Both are resource ids, and an icon id of 0 shows no icon.
         */
        public final int titleRes;

        public BottomSheetItem(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }
    }

    public BottomSheetAdapter(Context context, List<BottomSheetItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BottomSheetItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            // 16dp serves as the padding on every side and as the gap between icon and text.
            int padding = DimenUtils.dpToPx(16);
            // Styling is applied only to new rows; recycled rows keep it, so only text and icon
            // are rebound below.
            row = new TextView(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setCompoundDrawablePadding(padding);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        BottomSheetItem item = items.get(position);
        row.setText(item.titleRes);
        // Set on every bind so a recycled row never keeps another item's icon.
        row.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
        return row;
    }
}
