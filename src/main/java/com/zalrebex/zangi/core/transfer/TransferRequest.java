/*
 * Holds one transfer's bucket, key and local file, filled through setters; completed starts false
 * until set.
 */
package com.zalrebex.zangi.core.transfer;

import java.io.File;

/**
 * One S3 object and the local file it is uploaded from or downloaded to.
 */
public class TransferRequest {
    private String bucketName;
    private String key;
    /**
     * A provider compares this with equals to avoid a second download into the same file.
     */
    private File file;
    private boolean completed;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
