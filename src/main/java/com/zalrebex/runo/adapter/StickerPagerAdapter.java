/*
 * Turns tab items into pager fragments. An emoji item gives the smile grid, a bucket item gives a
 * sticker grid for its bucket, and every other type gives the recent stickers grid. Items can be
 * added or replaced, and each change notifies the pager.
 */
package com.zalrebex.runo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalrebex.runo.screens.sms.SmileGridScreen;
import com.zalrebex.runo.screens.sms.StickerGridFragment;
import com.zalrebex.runo.screens.sms.tabs.base.TabItem;
import com.zalrebex.runo.screens.sms.tabs.items.StickerTabItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the smile and sticker panel, one per tab item: the smile grid, the recent stickers, and
 * one sticker grid per bucket.
 */
public class StickerPagerAdapter extends FragmentStatePagerAdapter {

    private final FragmentActivity activity;
    /**
     * getItems returns this list itself, so changes made through it reach the pager only after a
     * notify.
     */
    private List<TabItem> items = new ArrayList<>();

    public StickerPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
    }

    public void addItem(TabItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addItems(List<TabItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public List<TabItem> getItems() {
        return items;
    }

    public void setItems(List<TabItem> newItems) {
        // Copied so that later changes to the caller's list don't touch the pager.
        items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        TabItem item = items.get(position);
        switch (item.getType()) {
            case EMOJI:
                return new SmileGridScreen();
            case BUCKET:
                StickerTabItem bucketItem = (StickerTabItem) item;
                // A bucket not marked for the pager gets -1 instead of its bucket id.
                return StickerGridFragment.forBucket(bucketItem.isAddToPager() ? bucketItem.getBucket().getBucketId() : -1L);
            default:
                return StickerGridFragment.forBucket(StickerGridFragment.RECENT);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager drop and rebuild every page on each notify, so pages follow inserts and
        // replacements instead of keeping fragments at their old positions.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
