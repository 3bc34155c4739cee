/*
 * Fills a four-column grid with sticker ids for one page of the sticker panel and sends the tapped
 * one. The id list is filled once in onCreateView, either from the comma-joined recent list in the
 * configuration service or from the PNG files in one bucket's folder. The private adapter then
 * reads that list by position. A tap passes the id to the chat fragment of the hosting ChatHost
 * activity and rewrites the stored recent list, which the recent page reads the next time its view
 * is built.
 */
package com.zalrebex.runo.screens.sms;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ChatHost;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.zangi.core.services.impl.stickers.StickerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A page of stickers: the stickers of one downloaded bucket, or the recently sent ones. A tap sends
 * the sticker to the open chat and puts it first among the recent ones.
 */
public class StickerGridFragment extends ScreenFragment {

    /**
     * -2 keeps this apart from -1 (no bucket) and from real bucket ids, which onCreateView treats
     * as zero or more.
     */
    public static final long RECENT = -2L;
    private static final String BUCKET_ID = "com.zalrebex.runo.BUCKET_ID";
    private static final String RECENT_STICKERS = "com.zalrebex.runo.RECENT_STICKERS";
    /**
     * Once 20 ids are stored, each new pick pushes the last one out.
     */
    private static final int MAX_RECENT = 20;

    /**
     * Ids shown in grid order, e.g. "5_happy" for happy.png of bucket 5; the same string is the
     * msgInfo sent to the chat.
     */
    private final List<String> stickers = new ArrayList<>();

    /**
     * RECENT for the recent stickers, -1 for a bucket that is not downloaded (an empty page).
     */
    public static StickerGridFragment forBucket(long bucketId) {
        StickerGridFragment fragment = new StickerGridFragment();
        Bundle args = new Bundle();
        args.putLong(BUCKET_ID, bucketId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing argument defaults to -1, which matches neither branch below and leaves the
        // page empty.
        long bucketId = getArguments().getLong(BUCKET_ID, -1L);
        if (bucketId == RECENT) {
            String recent = getConfigurationService().getString(RECENT_STICKERS, "");
            // Splitting "" gives one empty string, which would otherwise become a blank cell.
            if (!recent.isEmpty()) {
                stickers.addAll(Arrays.asList(recent.split(",")));
            }
        } else if (bucketId >= 0) {
            // The bucket folder is found by asking StickerInfo for the path of a sticker with an
            // empty name in this bucket and taking that path's parent directory.
            File folder = new File(new StickerInfo(String.valueOf(bucketId), "").getPath(true)).getParentFile();
            // list() returns null when the folder does not exist or cannot be read; the page then
            // stays empty.
            String[] files = folder.list();
            if (files != null) {
                // File.list gives no defined order, so sorting by name keeps the grid order the
                // same on every load.
                Arrays.sort(files);
                for (String file : files) {
                    // For bucket 5, happy.png becomes 5_happy, while happy_s.png, icon.png and
                    // avatar.png are skipped.
                    if (file.endsWith(".png") && !file.endsWith("_s.png") && !file.equals("icon.png") && !file.equals("avatar.png")) {
                        // The substring drops the four characters of ".png".
                        stickers.add(bucketId + "_" + file.substring(0, file.length() - 4));
                    }
                }
            }
        }
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setBackgroundResource(R.color.color_white);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(new StickerAdapter());
        return recyclerView;
    }

    /**
     * Sends first, then rebuilds the recent list with the picked id at the front. The old entries
     * follow in their order, without empty items or an earlier copy of this id, up to 20 in all.
     * For example, stored "a,b,c" and a tap on b store "b,a,c".
     */
    private void onStickerSelected(String msgInfo) {
        ((ChatHost) getActivity()).getChatFragment().sendSticker(msgInfo);
        List<String> recent = new ArrayList<>();
        recent.add(msgInfo);
        for (String item : getConfigurationService().getString(RECENT_STICKERS, "").split(",")) {
            if (!item.isEmpty() && !item.equals(msgInfo) && recent.size() < MAX_RECENT) {
                recent.add(item);
            }
        }
        getConfigurationService().putString(RECENT_STICKERS, TextUtils.join(",", recent));
    }

    private class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The grid's four columns set the cell width through MATCH_PARENT; the height is a
            // fixed 80dp, and the image is fitted inside a 6dp padding.
            int padding = DimenUtils.dpToPx(6);
            ImageView image = new ImageView(parent.getContext());
            image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(80)));
            image.setPadding(padding, padding, padding, padding);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String msgInfo = stickers.get(position);
            // The placeholder is shown when the id does not resolve to a StickerInfo or when its
            // file is not yet on disk.
            StickerInfo info = getStickerService().getStickerInfo(msgInfo);
            ImageView image = (ImageView) holder.itemView;
            if (info != null && getStickerService().isDownloaded(info.getPath(true))) {
                image.setImageBitmap(BitmapFactory.decodeFile(info.getPath(true)));
            } else {
                image.setImageResource(R.drawable.sticker_loading);
            }
            // The listener is replaced on every bind, so a recycled cell sends the id at its
            // current position.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStickerSelected(msgInfo);
                }
            });
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }
    }
}
