/*
 * Builds its dialog in code each time the dialog is created: an optional title above a list backed
 * by the given adapter. onStart then pins the window to the bottom at full width. showTitle and
 * the adapter are read only when the dialog is created, and the listener only on a tap, so all
 * three must be set before the sheet is shown.
 */
package com.zalrebex.runo.screens.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.adapter.BottomSheetAdapter;
import com.zalrebex.runo.callbacks.BottomSheetListener;

/**
 * A list of options that slides up from the bottom of the screen. A tap reports the row to the
 * listener and closes the sheet.
 */
public class OptionsBottomSheet extends DialogFragment {

    private BottomSheetAdapter adapter;
    private BottomSheetListener listener;
    private boolean showTitle = true;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setAdapter(BottomSheetAdapter adapter) {
        this.adapter = adapter;
    }

    public void setListener(BottomSheetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.color_white);
        if (showTitle) {
            TextView title = new TextView(getActivity());
            title.setText(R.string.choose_action);
            // The padding values are raw pixels, not dp.
            title.setPadding(32, 32, 32, 16);
            layout.addView(title);
        }
        ListView list = new ListView(getActivity());
        // A null adapter leaves the list empty.
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet is dismissed first, so it is already closing when the listener runs.
                dismiss();
                if (listener != null) {
                    listener.onSheetItemSelected(position);
                }
            }
        });
        layout.addView(list);
        dialog.setContentView(layout);

        return dialog;
    }

    /**
     * The window is sized once the dialog shows, which is when the size takes effect.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Full screen width, and only as tall as the title and the list need.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
