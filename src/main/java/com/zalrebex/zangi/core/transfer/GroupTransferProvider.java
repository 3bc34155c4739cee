/*
 * Builds the transfer requests for a group conversation's two profile pictures, an avatar and an
 * image, both keyed under the group's room UID in one bucket. For a download it always returns
 * both requests aimed at local PNG paths, whether or not those files exist yet. For an upload it
 * returns only the requests whose local file is found on disk, so the list holds zero, one or two
 * entries. The two find methods supply the upload paths and build them the same way the download
 * branch does.
 */
package com.zalrebex.zangi.core.transfer;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.d.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupTransferProvider extends TransferProvider<Conversation, Long> {

    /**
     * Identifies this group's transfers by the conversation ID, not by the room UID used in the
     * storage keys.
     */
    @Override
    public Long getTransferId(Conversation conversation) {
        return conversation.getConversationId();
    }

    @Override
    public List<TransferRequest> createTransfers(Conversation conversation, boolean isDownload) {
        List<TransferRequest> list = new ArrayList<TransferRequest>();
        if (isDownload) {
            // For room UID "r1" the remote key is "r1/profile/avatar" and the local target is
            // GROUP_PROFILE_DIR + "r1/avatar.png"; the remote key carries no extension while the
            // local name does.
            String filePath = conversation.getGroupInfo().getRoomUid() + "/profile/avatar";
            String localFilePath = FilePaths.GROUP_PROFILE_DIR + conversation.getGroupInfo().getRoomUid() + "/avatar.png";

            File file = new File(localFilePath);
            TransferRequest transferRequest = new TransferRequest();
            transferRequest.setBucketName("runogroupfiletransfer");
            transferRequest.setKey(filePath);
            transferRequest.setFile(file);
            transferRequest.setCompleted(false);
            list.add(transferRequest);

            filePath = conversation.getGroupInfo().getRoomUid() + "/profile/image";
            localFilePath = FilePaths.GROUP_PROFILE_DIR + conversation.getGroupInfo().getRoomUid() + "/image.png";

            file = new File(localFilePath);
            transferRequest = new TransferRequest();
            transferRequest.setBucketName("runogroupfiletransfer");
            transferRequest.setKey(filePath);
            transferRequest.setFile(file);
            transferRequest.setCompleted(false);
            list.add(transferRequest);

        } else {
            Logger.info(TAG, "uploading group avatars");
            String avatarRemotePath = conversation.getGroupInfo().getRoomUid() + "/profile/avatar";
            String imageRemotePath = conversation.getGroupInfo().getRoomUid() + "/profile/image";
            // Null when no avatar.png exists locally; that picture is then skipped with only a log
            // entry, and the image is still tried on its own.
            String filePath = findAvatarFile(conversation);

            if (filePath != null) {
                TransferRequest transferRequest = new TransferRequest();
                transferRequest.setBucketName("runogroupfiletransfer");
                transferRequest.setKey(avatarRemotePath);
                File file = new File(filePath);
                transferRequest.setFile(file);
                transferRequest.setCompleted(false);
                list.add(transferRequest);
            } else {
                Logger.error(TAG, "NO GROUP AVATAR FOUND TO UPLOAD");
            }

            filePath = findImageFile(conversation);
            if (filePath != null) {
                TransferRequest transferRequest = new TransferRequest();
                transferRequest.setBucketName("runogroupfiletransfer");
                transferRequest.setKey(imageRemotePath);
                File file = new File(filePath);
                transferRequest.setFile(file);
                transferRequest.setCompleted(false);
                list.add(transferRequest);
            } else {
                Logger.error(TAG, "NO GROUP IMAGE FOUND TO UPLOAD");
            }

        }

        return list;
    }

    /**
     * Returns the local avatar path only if the file exists, otherwise null. It builds the same
     * path the download branch writes to, so the avatar uploaded is the file a download of this
     * group would store.
     */
    private String findAvatarFile(Conversation conversation) {
        String filePath = FilePaths.GROUP_PROFILE_DIR
                + conversation.getGroupInfo().getRoomUid() + "/avatar.png";

        File file = new File(filePath);
        if (!file.exists()){
            return null;
        }

        return filePath;
    }

    private String findImageFile(Conversation conversation) {
        String filePath = FilePaths.GROUP_PROFILE_DIR
                + conversation.getGroupInfo().getRoomUid() + "/image.png";

        File file = new File(filePath);
        if (!file.exists()){
            return null;
        }

        return filePath;
    }

}
