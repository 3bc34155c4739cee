package com.zalrebex.zangi.core.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.services.SignalingService;
import com.zalrebex.zangi.core.services.aws.listeners.KeyedStore;
import com.zalrebex.zangi.core.services.transfer.callback.CompletionCallback;
import com.zalrebex.zangi.core.services.transfer.callback.TransferCallback;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * S3 transfers of the files of items of type T. A subclass says which objects belong to an item
 * (createTransfers); this class starts them with TransferUtility and relays their events to the
 * callbacks through one TransferListenerRelay per running transfer, kept by transfer id.
 */
public abstract class TransferProvider<T, K> implements KeyedStore<T, K> {
    protected static final String TAG = TransferProvider.class.getSimpleName();

    /** One TransferUtility (and so one transfer record database) for every provider. */
    private static TransferUtility transferUtility;
    private static AmazonS3Client s3Client;
    private static String endpoint;

    private final Map<Integer, TransferListenerRelay> relays = new ConcurrentHashMap<Integer, TransferListenerRelay>();
    private final Map<Integer, TransferRequest> requests = new ConcurrentHashMap<Integer, TransferRequest>();

    private final CompletionCallback completionCallback = new CompletionCallback() {
        @Override
        public void onTransferFinished(int id) {
            TransferListenerRelay relay = relays.remove(id);
            if (relay != null) {
                relay.getObserver().cleanTransferListener();
            }
            TransferRequest request = requests.remove(id);
            if (request != null) {
                request.setCompleted(true);
            }
        }
    };

    public abstract K getTransferId(T item);

    public abstract List<TransferRequest> createTransfers(T item, boolean isDownload);

    /**
     * The S3 client talks to the app's one server (path-style, as the server's storage is
     * addressed /bucket/key).
     */
    protected static synchronized TransferUtility getTransferUtility() {
        String base = SignalingService.getHttpBase();
        if (transferUtility == null) {
            s3Client = new AmazonS3Client(new BasicAWSCredentials(AppConfig.accessKeyPart, AppConfig.secretKeyPart));
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            Context context = ZangiApplication.getContext();
            transferUtility = new TransferUtility(s3Client, context);
        }
        // The server setting may change (tests point it at their own server), so the endpoint
        // follows it.
        if (!base.equals(endpoint)) {
            s3Client.setEndpoint(base);
            endpoint = base;
        }
        return transferUtility;
    }

    @Override
    public void upload(T item, TransferCallback callback) {
        startTransfers(item, false, callback);
    }

    @Override
    public void download(T item, TransferCallback callback) {
        startTransfers(item, true, callback);
    }

    /**
     * Synchronized, with the check below: a file that a running transfer of this provider writes
     * or reads gets no second download, which would write into the same file.
     */
    private synchronized void startTransfers(T item, boolean isDownload, TransferCallback callback) {
        List<TransferRequest> list = createTransfers(item, isDownload);
        Logger.debug(TAG, "startTransfers " + getTransferId(item) + " download = " + isDownload + " count = " + list.size());
        if (list.isEmpty()) {
            if (callback != null) {
                callback.onTransferFailed(-1);
            }
            return;
        }
        for (TransferRequest request : list) {
            if (isDownload && isTransferring(request.getFile())) {
                Logger.debug(TAG, "startTransfers: already transferring " + request.getFile());
                continue;
            }
            try {
                TransferObserver observer = isDownload
                        ? getTransferUtility().download(request.getBucketName(), request.getKey(), request.getFile())
                        : getTransferUtility().upload(request.getBucketName(), request.getKey(), request.getFile());
                requests.put(observer.getId(), request);
                attach(observer, callback, isDownload);
            } catch (RuntimeException e) {
                Logger.error(TAG, "startTransfers key = " + request.getKey() + " e = " + e.toString());
                if (callback != null) {
                    callback.onTransferError(-1, e);
                }
            }
        }
    }

    private boolean isTransferring(File file) {
        for (TransferRequest running : requests.values()) {
            if (running.getFile().equals(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts a new relay with this callback on the observer. A relay already kept for the same id
     * is taken off first, so the transfer's events go to one relay only.
     */
    private void attach(TransferObserver observer, TransferCallback callback, boolean notifyOnCompletion) {
        TransferListenerRelay old = relays.remove(observer.getId());
        if (old != null) {
            old.getObserver().cleanTransferListener();
        }
        TransferListenerRelay relay = new TransferListenerRelay(this, observer, callback, completionCallback, notifyOnCompletion);
        relays.put(observer.getId(), relay);
        observer.setTransferListener(relay);
        // The SDK tells only the listeners set when a state changes: a transfer that completed
        // before this listener was set is told here (the relay reports completion once).
        if (getTransferState(observer.getId()) == TransferState.COMPLETED) {
            relay.onStateChanged(observer.getId(), TransferState.COMPLETED);
        }
    }

    @Override
    public void resumeUpload(int id, TransferCallback callback) {
        resume(id, false, callback);
    }

    @Override
    public void resumeDownload(int id, boolean broadcastOnProgress, TransferCallback callback) {
        resume(id, broadcastOnProgress, callback);
    }

    private void resume(int id, boolean notifyOnCompletion, TransferCallback callback) {
        TransferObserver observer = getTransferUtility().resume(id);
        if (observer == null) {
            Logger.error(TAG, "resume: no transfer with id = " + id);
            if (callback != null) {
                callback.onTransferFailed(id);
            }
            return;
        }
        attach(observer, callback, notifyOnCompletion);
    }

    /**
     * The cancel decides: the transfer's relay is taken off before the SDK is asked to cancel, so a
     * task of the SDK that still finishes reports nothing; the relay reports it failed on the main
     * thread, where the SDK reports (a low-storage cancel comes from the relay's own thread).
     */
    @Override
    public boolean cancel(final int id) {
        final TransferListenerRelay relay = relays.remove(id);
        if (relay != null) {
            relay.getObserver().cleanTransferListener();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    relay.onStateChanged(id, TransferState.CANCELED);
                }
            });
        }
        return getTransferUtility().cancel(id);
    }

    /** Called by the relay when a transfer has to stop (low storage). */
    boolean cancelTransfer(int id) {
        return cancel(id);
    }

    @Override
    public void setTransferCallback(int id, TransferCallback callback) {
        TransferListenerRelay relay = relays.get(id);
        if (relay != null) {
            relay.addListener(id, callback);
        } else {
            Logger.debug(TAG, "setTransferCallback: no running transfer with id = " + id);
        }
    }

    /**
     * Makes the S3 client and the transfer utility. Unfinished message transfers are looked at
     * and resumed by MessagingService itself (startFileReworking).
     */
    @Override
    public void start() {
        getTransferUtility();
    }

    @Override
    public TransferState getTransferState(int id) {
        TransferObserver observer = getTransferUtility().getTransferById(id);
        if (observer == null || observer.getState() == null) {
            return TransferState.UNKNOWN;
        }
        return observer.getState();
    }
}
