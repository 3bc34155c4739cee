package com.zalrebex.zangi.core.services;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.services.impl.stickers.StickerInfo;
import com.zalrebex.zangi.core.services.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.transfer.TransferProvider;
import com.zalrebex.zangi.core.transfer.TransferRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Sticker buckets kept under FilePaths.STICKERS_PATH, one folder per bucket named bucket id plus
 * the user folder. Files come from the sticker storage ("runostickers") of the object store
 * through the transfer layer; each finished download is announced by broadcast.
 */
public class StickerService {

    private static final String TAG = StickerService.class.getSimpleName();
    private static final String STICKER_STORAGE = "runostickers";
    private static final String DISABLED_BUCKETS = "com.zalrebex.runo.DISABLED_STICKER_BUCKETS";

    private final Set<String> downloadQueue = ConcurrentHashMap.newKeySet();
    private final StickerTransfers transfers = new StickerTransfers();

    /**
     * Buckets found on disk, ordered by id. A bucket whose zip has been unpacked (it holds more
     * than its icon, avatar and preview) counts as downloaded.
     */
    public List<StickerBucket> getBuckets() {
        List<StickerBucket> buckets = new ArrayList<>();
        String userFolder = FileTypeUtils.getUserFolder(ZangiApplication.getContext());
        List<String> disabled = Arrays.asList(getConfig().getString(DISABLED_BUCKETS, "").split(","));
        File[] folders = new File(FilePaths.STICKERS_PATH).listFiles();
        if (folders == null) {
            return buckets;
        }
        for (File folder : folders) {
            // A bucket's files are in STICKERS_PATH + bucketId + userFolder (the density folder).
            File densityFolder = new File(folder.getPath() + userFolder);
            if (!densityFolder.isDirectory()) {
                continue;
            }
            long bucketId;
            try {
                bucketId = Long.parseLong(folder.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            String[] files = densityFolder.list();
            StickerBucket bucket = new StickerBucket();
            bucket.setBucketId(bucketId);
            bucket.setEnabled(!disabled.contains(String.valueOf(bucketId)));
            bucket.setHidden(false);
            bucket.setDefault(bucketId < 2000);
            bucket.setDownloaded(files != null && files.length > 3);
            buckets.add(bucket);
        }
        Collections.sort(buckets, new Comparator<StickerBucket>() {
            @Override
            public int compare(StickerBucket a, StickerBucket b) {
                return Long.compare(a.getBucketId(), b.getBucketId());
            }
        });
        return buckets;
    }

    /**
     * A disabled bucket stays on the device but leaves the sticker panel.
     */
    public void setBucketEnabled(long bucketId, boolean enabled) {
        List<String> disabled = new ArrayList<>(Arrays.asList(getConfig().getString(DISABLED_BUCKETS, "").split(",")));
        disabled.remove("");
        disabled.remove(String.valueOf(bucketId));
        if (!enabled) {
            disabled.add(String.valueOf(bucketId));
        }
        getConfig().putString(DISABLED_BUCKETS, TextUtils.join(",", disabled));
    }

    private static ConfigurationService getConfig() {
        return CoreEngine.getInstance().getConfigurationService();
    }

    public String getBucketAvatarPath(String bucketId) {
        return FilePaths.STICKERS_PATH + bucketId + FileTypeUtils.getUserFolder(ZangiApplication.getContext()) + "/avatar.png";
    }

    /**
     * Names of the files being downloaded.
     */
    public Set<String> getDownloadQueue() {
        return downloadQueue;
    }

    /**
     * Starts downloading one file of a bucket folder in the background; does nothing when that
     * file is already on its way. The end is announced with AppConfig.stickerDownloadBroadcast.
     */
    public void downloadFile(String folder, String fileName, String unused) {
        final String key = folder + "/" + fileName;
        if (!downloadQueue.add(key)) {
            return;
        }
        transfers.download(key, new DownloadCallback(key) {
            @Override
            void onFinished(boolean done) {
                Intent intent = new Intent(AppConfig.stickerDownloadBroadcast);
                intent.putExtra("download_complite", done);
                ZangiApplication.getContext().sendBroadcast(intent);
            }
        });
    }

    /**
     * Downloads a bucket's zip and unpacks it into the bucket folder. Success is announced with
     * AppConfig.stickerBucketIsReady (updateViewAfterDownload set), failure with
     * AppConfig.stickerBucketIsFailed.
     */
    public void downloadBucket(final String folder, String zipName, String unused, long bucketId, Activity activity, Object callback) {
        final String key = folder + "/" + zipName;
        if (!downloadQueue.add(key)) {
            return;
        }
        transfers.download(key, new DownloadCallback(key) {
            @Override
            void onFinished(final boolean downloaded) {
                ZangiApplication.getMainExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        File zip = new File(FilePaths.STICKERS_PATH + key);
                        boolean done = downloaded && unzip(zip, new File(FilePaths.STICKERS_PATH + folder));
                        zip.delete();
                        Intent intent = new Intent(done ? AppConfig.stickerBucketIsReady : AppConfig.stickerBucketIsFailed);
                        intent.putExtra(AppConfig.updateViewAfterDownload, done);
                        ZangiApplication.getContext().sendBroadcast(intent);
                    }
                });
            }
        });
    }

    /**
     * Downloads the buckets of the user's stickers as the server lists them that come with the app
     * (ids below 2000) and are not on the device yet. Asks over the signalling link and waits for
     * the answer: call it off the main thread once signed in.
     */
    public void downloadDefaultBuckets() {
        ServiceResult<List<Integer>> result = HttpServiceClient.getInstance().getMyStickers(true);
        if (result == null || result.getBody() == null) {
            return;
        }
        List<Long> downloaded = new ArrayList<>();
        for (StickerBucket bucket : getBuckets()) {
            if (bucket.isDownloaded()) {
                downloaded.add(bucket.getBucketId());
            }
        }
        String userFolder = FileTypeUtils.getUserFolder(ZangiApplication.getContext());
        for (int bucketId : result.getBody()) {
            if (bucketId < 2000 && !downloaded.contains((long) bucketId)) {
                downloadBucket(bucketId + userFolder, bucketId + ".zip", "", bucketId, null, null);
            }
        }
    }

    /**
     * msgInfo is "bucketId_name"; anything else has no sticker info.
     */
    public StickerInfo getStickerInfo(String msgInfo) {
        if (msgInfo == null) {
            return null;
        }
        int split = msgInfo.indexOf('_');
        if (split <= 0 || !msgInfo.substring(0, split).matches("\\d+")) {
            return null;
        }
        return new StickerInfo(msgInfo.substring(0, split), msgInfo.substring(split + 1));
    }

    public boolean isDownloaded(String path) {
        return new File(path).exists();
    }

    private boolean unzip(File zip, File folder) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "sticker unzip failed " + zip + ": " + e.getMessage());
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Sticker files in the object store: bucket STICKER_STORAGE, key "folder/file", kept at
     * FilePaths.STICKERS_PATH + key.
     */
    private static class StickerTransfers extends TransferProvider<String, String> {
        @Override
        public String getTransferId(String key) {
            return key;
        }

        @Override
        public List<TransferRequest> createTransfers(String key, boolean isDownload) {
            TransferRequest request = new TransferRequest();
            request.setBucketName(STICKER_STORAGE);
            request.setKey(key);
            File file = new File(FilePaths.STICKERS_PATH + key);
            file.getParentFile().mkdirs();
            request.setFile(file);
            request.setCompleted(false);
            List<TransferRequest> list = new ArrayList<>();
            list.add(request);
            return list;
        }
    }

    /**
     * Takes the key off the download queue when the transfer ends and reports whether the file
     * arrived.
     */
    private abstract class DownloadCallback implements TransferCallback {
        private final String key;

        DownloadCallback(String key) {
            this.key = key;
        }

        abstract void onFinished(boolean done);

        private void finish(boolean done) {
            if (downloadQueue.remove(key)) {
                if (!done) {
                    Logger.error(TAG, "sticker download failed " + key);
                }
                onFinished(done);
            }
        }

        @Override
        public void onTransferCreated(int id) {
        }

        @Override
        public void onTransferProgress(int id, long progress) {
        }

        @Override
        public void onTransferComplete(int id, String path) {
            finish(true);
        }

        @Override
        public void onTransferFailed(int id) {
            finish(false);
        }

        @Override
        public void onTransferAborted() {
            finish(false);
        }

        @Override
        public void onTransferError(int id, Object error) {
            finish(false);
        }

        @Override
        public void onLowMemory(int id) {
            finish(false);
        }
    }
}
