/*
 * Receives state, progress and error events for one S3 TransferUtility transfer and forwards them
 * to two kinds of receiver. Extra listeners registered under a key through addListener are held
 * weakly and called at once on the thread that delivered the event. The primary listener and the
 * completion callback are called from tasks on the relay's executor, starting with the created
 * notice the constructor queues. A transfer ends in completion, failure or cancellation, or in a
 * cancel issued here when memory runs short; each of these ends queues onTransferFinished on the
 * completion callback.
 */
package com.zalrebex.zangi.core.transfer;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.zalrebex.zangi.core.services.transfer.callback.CompletionCallback;
import com.zalrebex.zangi.core.services.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class TransferListenerRelay implements TransferListener {
    private static final String logTag = TransferListenerRelay.class.getCanonicalName();

    /**
     * Extra listeners grouped by an arbitrary caller key; cleared references are skipped but never
     * removed, and a listener added twice is called twice.
     */
    private final HashMap<Object, List<WeakReference<TransferCallback>>> listenersByKey = new HashMap<Object, List<WeakReference<TransferCallback>>>();

    /**
     * Supplies the ID for the created notice and the file path reported on completion.
     */
    private TransferObserver observer;
    private TransferCallback listener;
    private TransferProvider provider;

    private boolean notifyOnCompletion;
    /**
     * Using a single thread keeps calls to the primary listener and the completion callback in
     * submission order, one at a time. The thread ends after a second without work, so a relay
     * whose transfer is over keeps none.
     */
    private ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private CompletionCallback completionCallback;

    /** Set by the first COMPLETED, which both the SDK and the provider may report. */
    private final AtomicBoolean completed = new AtomicBoolean();

    /**
     * Queues the created notice before returning, so it reaches the primary listener ahead of any
     * later event. completionCallback must be non-null once the transfer ends, since the end tasks
     * call it without a check.
     */
    TransferListenerRelay(TransferProvider provider, TransferObserver observer, TransferCallback listener, CompletionCallback completionCallback, boolean notifyOnCompletion) {
        this.listener = listener;
        this.provider = provider;
        this.observer = observer;
        this.notifyOnCompletion = notifyOnCompletion;
        this.completionCallback = completionCallback;

        notifyCreated();
    }

    private void notifyCreated() {
        Logger.debug(logTag, " _FILE_TRANS_LOG_TAG_ onCreateId id = "+ observer.getId());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTransferCreated(observer.getId());
                }
            }
        });
    }


    @Override
    public void onStateChanged(final int id, TransferState transferState) {
        Logger.debug(logTag, " _FILE_TRANS_LOG_TAG_ onStateChanged() transferState = " + transferState.name() + " id = "+ id);

        switch (transferState) {
            case COMPLETED: {
                // Later COMPLETED events return here before any listener is touched; FAILED and
                // CANCELED have no such guard and notify and finish on each report.
                if (completed.getAndSet(true)) {
                    return;
                }
                // Weak listeners hear of completion on the calling thread, so they may run before
                // or during the primary listener's task on the executor thread.
                for (List<WeakReference<TransferCallback>> listenerList : listenersByKey.values()) {
                    //noinspection Java8ReplaceForEach
                    for (WeakReference<TransferCallback> callback : listenerList) {
                        TransferCallback listener = callback.get();
                        if (listener != null) {
                            listener.onTransferComplete(id, observer.getAbsoluteFilePath());
                        }
                    }
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (notifyOnCompletion) {
                        }
                        if (listener != null) {
                            listener.onTransferComplete(id, observer.getAbsoluteFilePath());
                        }
                        // Runs in the same task right after the primary listener, so the
                        // completion callback is told only once that listener has returned.
                        completionCallback.onTransferFinished(id);
                    }
                });
                return;
            }

            case CANCELED:
            case FAILED: {
                for (List<WeakReference<TransferCallback>> listenerList : listenersByKey.values()) {
                    //noinspection Java8ReplaceForEach
                    for (WeakReference<TransferCallback> callback : listenerList) {
                        TransferCallback listener = callback.get();
                        if (listener != null) {
                            listener.onTransferFailed(id);
                        }
                    }
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onTransferFailed(id);
                        }
                        completionCallback.onTransferFinished(id);
                    }
                });
                return;
            }

            default:
                return;
        }
    }

    @Override
    public void onProgressChanged(final int id, long bytesCurrent, long bytesTotal) {
        // A transfer whose total size is at least the available memory is abandoned: with 50 MB
        // free and bytesTotal at 60 MB, listeners get onLowMemory and the executor cancels it
        // through the provider. Nothing records that this already ran, so each further progress
        // event that meets the condition repeats it.
        if (ContactNameFormatter.getAvailableMemory() <= bytesTotal) {
            Logger.error(logTag, " _FILE_TRANS_LOG_TAG_ onProgressChanged onLowMemory =  id = "+ id);
            for (List<WeakReference<TransferCallback>> listenerList : listenersByKey.values()) {
                //noinspection Java8ReplaceForEach
                for (WeakReference<TransferCallback> callback : listenerList) {
                    TransferCallback listener = callback.get();
                    if (listener != null) {
                        listener.onLowMemory(id);
                    }
                }
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    provider.cancelTransfer(id);
                    if (listener != null) {
                        listener.onLowMemory(id);
                    }
                    completionCallback.onTransferFinished(id);
                }
            });
        } else {
            // Computed once and shared by both groups of listeners, so every receiver reports the
            // same figure for this event.
            final long progress = ContactNameFormatter.calculateProgress(bytesCurrent, bytesTotal);
            for (List<WeakReference<TransferCallback>> listenerList : listenersByKey.values()) {
                //noinspection Java8ReplaceForEach
                for (WeakReference<TransferCallback> callback : listenerList) {
                    TransferCallback listener = callback.get();
                    if (listener != null) {
                        listener.onTransferProgress(id, progress);
                    }
                }
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(logTag, " _FILE_TRANS_LOG_TAG_ onProgressChanged progress = "+ progress + " id = "+ id);
                    if (listener != null) {
                        listener.onTransferProgress(id, progress);
                    }
                }
            });
        }
    }

    @Override
    public void onError(final int id, final Exception error) {
        Logger.error(logTag, " _FILE_TRANS_LOG_TAG_ onError() e = "+ error.toString() + " id = "+id);
        // Unlike the other events, the primary listener's task is queued before the weak listeners
        // are called, and no onTransferFinished follows, so an error alone does not report the end
        // of the transfer to the completion callback.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTransferError(id, error);
                }
            }
        });
        for (List<WeakReference<TransferCallback>> listenerList : listenersByKey.values()) {
            //noinspection Java8ReplaceForEach
            for (WeakReference<TransferCallback> callback : listenerList) {
                TransferCallback listener = callback.get();
                if (listener != null) {
                    listener.onTransferError(id, error);
                }
            }
        }
    }

    /**
     * Wraps the listener in a WeakReference, so the relay does not keep it alive; the caller must
     * hold a strong reference for as long as it wants events. A listener added after an event has
     * been delivered does not receive that event.
     */
    void addListener(Object key, TransferCallback listener) {
        List<WeakReference<TransferCallback>> listeners = null;
        if (listenersByKey.get(key) == null) {
            listeners = new ArrayList<WeakReference<TransferCallback>>();
            listeners.add(new WeakReference<TransferCallback>(listener));
        } else {
            listeners = listenersByKey.get(key);
            listeners.add(new WeakReference<TransferCallback>(listener));
        }
        listenersByKey.put(key, listeners);
    }

    TransferObserver getObserver() {
        return observer;
    }

}
