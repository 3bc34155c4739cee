/*
 * Mutable holder for a sticker pack's numeric id and four independent flags; every field starts at
 * zero or false until its setter runs, and nothing here ties one flag to another.
 */
package com.zalrebex.zangi.core.model.sticker;

/**
 * One sticker pack and its state on this device.
 */
public class StickerBucket {

    private long bucketId;
    private boolean enabled;
    private boolean hidden;
    /**
     * Read through isDefault() and written through setDefault(), so the accessor names drop the
     * field's is prefix.
     */
    private boolean isDefault;
    private boolean downloaded;

    public long getBucketId() {
        return bucketId;
    }

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
