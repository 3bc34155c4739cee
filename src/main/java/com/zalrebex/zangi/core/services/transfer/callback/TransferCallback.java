package com.zalrebex.zangi.core.services.transfer.callback;

/**
 * Events of one S3 transfer, as the transfer layer reports them. The id is the TransferUtility
 * transfer id; the path given on completion is the local file of the transfer.
 */
public interface TransferCallback {

    void onTransferCreated(int id);

    /** Progress in percent. */
    void onTransferProgress(int id, long progress);

    void onTransferComplete(int id, String path);

    /** The transfer failed or was cancelled. */
    void onTransferFailed(int id);

    void onTransferAborted();

    void onTransferError(int id, Object error);

    /** Not enough storage for the transfer; it is cancelled. */
    void onLowMemory(int id);
}
