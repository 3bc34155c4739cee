/*
 * Lists sticker bucket ids fetched from the server and starts a bucket's download when its row is
 * tapped. onCreate builds the list and wires the click handler. It then fetches the ids on the
 * app's main executor and hands them back to the UI thread, where they are added to the adapter's
 * backing list.
 */
package com.zalrebex.runo.screens.stikers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrebex.runo.R;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker store: the user's sticker buckets as the server lists them; tapping one downloads
 * it.
 */
public class StickersTabActivity extends AppCompatActivity {

    /**
     * Backing list of the adapter, so rows and click positions index the same ids; it is filled
     * only on the UI thread.
     */
    private final List<Integer> bucketIds = new ArrayList<>();
    private ArrayAdapter<Integer> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // ArrayAdapter shows each Integer through toString, so every row reads as the bare bucket
        // id.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, bucketIds);
        list.setAdapter(adapter);
        setContentView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int bucketId = bucketIds.get(position);
                CoreEngine.getInstance().getStickerService().downloadBucket(bucketId + FileTypeUtils.getUserFolder(StickersTabActivity.this),
                        bucketId + ".zip", "", bucketId, StickersTabActivity.this, null);
                Toast.makeText(StickersTabActivity.this, R.string.download_txt, Toast.LENGTH_SHORT).show();
            }
        });

        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // Network call, kept off the UI thread; the result may be null, which the UI step
                // below handles.
                final ServiceResult<List<Integer>> result = HttpServiceClient.getInstance().getMyStickers(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result or a null body leaves the list empty and shows the
                        // not-connected toast instead.
                        if (result != null && result.getBody() != null) {
                            bucketIds.addAll(result.getBody());
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(StickersTabActivity.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
