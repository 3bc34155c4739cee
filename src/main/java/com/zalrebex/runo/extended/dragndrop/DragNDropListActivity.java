/*
 * Shows the sticker service's buckets as a multiple-choice list built in code, each labelled by
 * its bucket id and checked when enabled. Each tap writes the row's new checked state back to the
 * service for that bucket. The bucket list is read once, and row positions follow its order.
 */
package com.zalrebex.runo.extended.dragndrop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.services.StickerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticker settings: the downloaded buckets with a check each; unchecked buckets leave the sticker
 * panel.
 */
public class DragNDropListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final StickerService stickerService = CoreEngine.getInstance().getStickerService();
        final List<StickerBucket> buckets = stickerService.getBuckets();
        List<String> names = new ArrayList<>();
        for (StickerBucket bucket : buckets) {
            names.add(String.valueOf(bucket.getBucketId()));
        }
        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < buckets.size(); i++) {
            // Checks the rows to match the stored state.
            list.setItemChecked(i, buckets.get(i).isEnabled());
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the list flips the row's check before this listener
                // runs, so isItemChecked gives the new state.
                stickerService.setBucketEnabled(buckets.get(position).getBucketId(), list.isItemChecked(position));
            }
        });
        setContentView(list);
    }
}
