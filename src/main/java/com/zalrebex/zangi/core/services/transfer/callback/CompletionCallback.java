package com.zalrebex.zangi.core.services.transfer.callback;

/**
 * Tells the owner of a transfer that the transfer ended (completed, failed, or cancelled).
 */
public interface CompletionCallback {

    void onTransferFinished(int id);
}
