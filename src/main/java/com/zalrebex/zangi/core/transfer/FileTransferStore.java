package com.zalrebex.zangi.core.transfer;

import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Transfers of message files, keyed by message id. One request per message: the object
 * "<sender>/<msgId>" in the message-file bucket.
 */
public class FileTransferStore extends TransferProvider<ZangiMessage, String> {
    static final String BUCKET = "runofiletransfer";

    private final MessagingService messagingService;

    public FileTransferStore(MessagingService messagingService) {
        this.messagingService = messagingService;
    }

    @Override
    public String getTransferId(ZangiMessage message) {
        return message.getMsgId();
    }

    /**
     * An upload sends the message's local file under its remote path (a thumbnail message
     * carries the remote path of its full message). A download fetches the key kept in the
     * message's extra into a file chosen here. A message without a file or key gives no request.
     */
    @Override
    public List<TransferRequest> createTransfers(ZangiMessage message, boolean isDownload) {
        List<TransferRequest> list = new ArrayList<TransferRequest>();
        String key;
        File file;
        if (isDownload) {
            key = message.getExtra();
            if (key == null || key.length() == 0) {
                key = message.getFrom() + "/" + message.getMsgId();
            }
            file = downloadFile(message);
        } else {
            key = message.getFileRemotePath();
            if (key == null || key.length() == 0) {
                String id = message.isThumbnailMessage() ? message.getRel() : message.getMsgId();
                key = message.getFrom() + "/" + id;
            }
            file = message.getFilePath() == null ? null : new File(message.getFilePath());
            if (file == null || !file.isFile()) {
                Logger.error(TAG, "NO FILE TO UPLOAD msgId = " + message.getMsgId() + " path = " + message.getFilePath());
                return list;
            }
        }
        TransferRequest transferRequest = new TransferRequest();
        transferRequest.setBucketName(BUCKET);
        transferRequest.setKey(key);
        transferRequest.setFile(file);
        transferRequest.setCompleted(false);
        list.add(transferRequest);
        return list;
    }

    /**
     * Where a received file goes: a file message under FILES_DIR by its own name and type (where
     * the chat opens it), a voice message as BASE_DIR + msgId + ".m4a" (where the player looks),
     * anything else as BASE_DIR + getFileName(). Names come from the sender, so only their last
     * path element is used.
     */
    private File downloadFile(ZangiMessage message) {
        String msgId = new File(String.valueOf(message.getMsgId())).getName();
        ZangiMessage.MessageType type = message.getMsgType();
        if (type == ZangiMessage.MessageType.FILE) {
            ZangiFileInfo info = message.getZangiFileInfo();
            String name = new File(info.getFileName() + "." + info.getFileType()).getName();
            if (name.length() == 0 || name.equals(".") || name.equals("..")) {
                name = msgId;
            }
            return new File(FilePaths.FILES_DIR + name);
        }
        if (type == ZangiMessage.MessageType.VOICE) {
            return new File(FilePaths.BASE_DIR + msgId + ".m4a");
        }
        return new File(FilePaths.BASE_DIR + new File(message.getFileName()).getName());
    }
}
