/*
 * Builds transfer requests for a contact profile's small and original pictures, identified by the
 * profile's number. A request is added for each remote path that is non-null, so the list holds
 * zero to two entries. Downloads first prepare a local file through createDownloadFile, which
 * confines both the file and its directory to the profile image directory by way of
 * isInsideDirectory. Uploads read from the profile's storage paths but use the same remote keys as
 * downloads.
 */
package com.zalrebex.zangi.core.transfer;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.d.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileTransferProvider extends TransferProvider<Profile, String> {

    @Override
    public String getTransferId(Profile profile) {
        return profile.getNumber();
    }

    @Override
    public List<TransferRequest> createTransfers(Profile profile, boolean isDownload) {
        List<TransferRequest> list = new ArrayList<TransferRequest>();
        if (isDownload) {
            // One try covers both pictures: if the second throws, the first request stays in the
            // returned list and the error is only logged, so a failure yields a partial or empty
            // list rather than an exception.
            try {
                if (profile.getSmallImageAwsRemotePath() != null) {
                    File file = createDownloadFile(profile.getSmallImageAwsRemotePath(), profile.getNumber());
                    TransferRequest transferRequest = new TransferRequest();
                    transferRequest.setBucketName("runoprofile");
                    transferRequest.setKey(profile.getSmallImageAwsRemotePath());
                    transferRequest.setFile(file);
                    transferRequest.setCompleted(false);
                    list.add(transferRequest);
                }

                if (profile.getOriginalImageAwsRemotePath() != null) {
                    File file = createDownloadFile(profile.getOriginalImageAwsRemotePath(), profile.getNumber());
                    TransferRequest transferRequest = new TransferRequest();
                    transferRequest.setBucketName("runoprofile");
                    transferRequest.setKey(profile.getOriginalImageAwsRemotePath());
                    transferRequest.setFile(file);
                    transferRequest.setCompleted(false);
                    list.add(transferRequest);
                }
            } catch (Exception e) {
                Logger.error(TAG, "fetchTransferInfo Exception = " + e.toString() +  " getNumber = "+ profile.getNumber() + " getSmallImageAwsRemotePath = "+ profile.getSmallImageAwsRemotePath()
                + " getOriginalImageAwsRemotePath = "+ profile.getOriginalImageAwsRemotePath());
            }
        } else {
            // Whether a picture is uploaded depends only on its remote path being set; the local
            // file comes from the profile's storage path, and its existence is not checked at this
            // point.
            if (profile.getSmallImageAwsRemotePath() != null) {
                File file = new File(profile.getSmallFilePathInStorage());
                TransferRequest transferRequest = new TransferRequest();
                transferRequest.setBucketName("runoprofile");
                transferRequest.setKey(profile.getSmallImageAwsRemotePath());
                transferRequest.setFile(file);
                transferRequest.setCompleted(false);
                list.add(transferRequest);
            }

            if (profile.getOriginalImageAwsRemotePath() != null) {
                File file = new File(profile.getOriginalFilePathInStorage());
                TransferRequest transferRequest = new TransferRequest();
                transferRequest.setBucketName("runoprofile");
                transferRequest.setKey(profile.getOriginalImageAwsRemotePath());
                transferRequest.setFile(file);
                transferRequest.setCompleted(false);
                list.add(transferRequest);
            }
        }

        return list;
    }

    private File createDownloadFile(String resourcePath, String number) throws IOException {
        FileTypeUtils.prepareStorage();
        // The local file mirrors the remote key plus ".png": key "123/small" gives
        // PROFILE_IMAGE_DIR + "123/small.png", while the directory created is PROFILE_IMAGE_DIR +
        // number + "/".
        String filePath = FilePaths.PROFILE_IMAGE_DIR + resourcePath + ".png";
        String directoryPath = FilePaths.PROFILE_IMAGE_DIR + number + "/";
        File file = new File(filePath);
        File directory = new File(directoryPath);
        // Both paths are canonicalized first, so a resource path whose ".." segments resolve
        // outside the profile image directory throws before anything is created; the caller logs
        // it and adds no further requests.
        if (!isInsideDirectory(file, FilePaths.PROFILE_IMAGE_DIR) || !isInsideDirectory(directory, FilePaths.PROFILE_IMAGE_DIR)) {
            throw new IOException("Profile image path is outside the profile image directory: " + resourcePath);
        }
        if (!directory.exists()) {
            boolean isdirectorycreated = directory.mkdirs();
            Logger.debug(TAG, "createAndGetFileAndDirs isdirectorycreated = " + isdirectorycreated);
        }
        // createNewFile returns false when the file already exists, and throws IOException when
        // its parent directory is missing.
        if (!file.createNewFile()) {
            // The file already exists: opening it for writing empties it before the download
            OutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                if (outputStream == null) {
                    return file;
                }
            } catch (Exception e) {
                Logger.error(TAG, "downloadProfileImageFromAmazon Exception = " + e.toString());
                return file;
            }
            outputStream.close();
            return file;
        }
        return file;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links, against
     * the base with a trailing separator: for base "/p/img", "/p/img/a.png" passes, while
     * "/p/img2/a.png" and the base directory itself fail.
     */
    private static boolean isInsideDirectory(File file, String baseDir) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

}
