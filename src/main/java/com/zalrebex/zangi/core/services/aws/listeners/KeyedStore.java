package com.zalrebex.zangi.core.services.aws.listeners;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.zalrebex.zangi.core.services.transfer.callback.TransferCallback;

/**
 * Uploads and downloads the files of items of type T (keyed by K) through S3 transfers, addressed
 * afterwards by their transfer id.
 */
public interface KeyedStore<T, K> {

    void upload(T item, TransferCallback callback);

    void download(T item, TransferCallback callback);

    void resumeUpload(int id, TransferCallback callback);

    void resumeDownload(int id, boolean broadcastOnProgress, TransferCallback callback);

    boolean cancel(int id);

    /** Adds a callback to a running transfer. */
    void setTransferCallback(int id, TransferCallback callback);

    void start();

    /** State of a transfer, UNKNOWN when there is no such transfer. */
    TransferState getTransferState(int id);
}
