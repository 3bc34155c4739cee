package com.zalrebex.runo.screens.sms.tabs.items;

import com.zalrebex.runo.screens.sms.tabs.base.TabItem;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;

/**
 * A tab of the panel; a BUCKET tab carries its sticker bucket.
 */
public class StickerTabItem extends TabItem {

    private final TabType type;
    private final StickerBucket bucket;
    private final boolean addToPager;

    public StickerTabItem(TabType type) {
        this(type, null, true);
    }

    /**
     * addToPager false marks a bucket that is not downloaded yet, so its page has no stickers.
     */
    public StickerTabItem(TabType type, StickerBucket bucket, boolean addToPager) {
        this.type = type;
        this.bucket = bucket;
        this.addToPager = addToPager;
    }

    @Override
    public TabType getType() {
        return type;
    }

    public StickerBucket getBucket() {
        return bucket;
    }

    public boolean isAddToPager() {
        return addToPager;
    }
}
