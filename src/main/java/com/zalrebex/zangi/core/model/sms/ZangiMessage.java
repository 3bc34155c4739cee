package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.d.ChatListItem;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo;

/**
 * One chat message: a row of the message store and, for the properties marked with
 * {@link JsonProperty}, the JSON object sent to and received from the chat core.
 *
 * Wire form (toJson): {"msgId","from","to","baseType","msgType","msg","msgInfo","rel","time",
 * "fileSize"[,"fileRemotePath"]}; msgType and baseType are enum names. Receipts use toConfirmJson:
 * {"msgId","from"[,"msgType"]}. Other properties are local state and are not read from JSON.
 *
 * Status codes (getMsgStatus): -5 transfer failed, -4 transfer cancelled, -3 downloading,
 * -2 uploading, -1 waiting for upload, 0 pending (not yet acknowledged by the server), 1 sent
 * (server received), 2 delivered; seen is a separate flag (isSeen).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class ZangiMessage implements Serializable, Comparable<ZangiMessage>, ChatListItem {

    private static final long serialVersionUID = 1L;

    /**
     * Kind of a message. The ordinal is the int stored in the database and passed to
     * setMsgTypeByInt, so the order of the constants must not change. Slots the first commit never
     * names are kept as RESERVED_n placeholders to hold the numbering.
     */
    public enum MessageType {
        TXT,            // 0
        IMAGE,          // 1
        VIDEO,          // 2
        LOCATION,       // 3  msgInfo "lat*lng"
        VOICE,          // 4
        STICKER,        // 5  msgInfo = sticker id
        FILE,           // 6
        RESERVED_7,     // 7
        JOIN,           // 8  group: member added (msgInfo = member jid)
        LEAVE,          // 9  group: member left
        RESERVED_10,    // 10
        CHANGE_AVATAR,  // 11 group: avatar changed
        CHANGE_NAME,    // 12 group: renamed (msgInfo = title)
        KICK,           // 13 group: member removed
        RESERVED_14,    // 14
        RESERVED_15,    // 15
        RESERVED_16,    // 16
        RESERVED_17,    // 17
        UNREAD_INFO,    // 18 local "unread messages" divider
        THUMB_IMAGE,    // 19 thumbnail sent ahead of an image
        THUMB_VIDEO,    // 20 thumbnail sent ahead of a video
        RESERVED_21,    // 21
        EDITE_MSG,      // 22 edit of the message named by rel
        DELETE_MSG,     // 23 delete of the message named by rel
        DELETED_MSG,    // 24 a message deleted by its sender
        SYSTEM,         // 25 system message (msgInfo = SystemMessageInfo JSON)
        FAKE            // 26 keep-alive probe, never stored
    }

    /** Whether a message belongs to a single chat or to a group room. */
    public enum MessageBaseType {
        SINGLE_CHAT,
        GROUP_CHAT
    }

    private static final Pattern MSG_ID_PATTERN = Pattern.compile("\"msgId\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern FROM_PATTERN = Pattern.compile("\"from\"\\s*:\\s*\"([^\"]*)\"");
    private static final int THUMB_MAX_SIZE = 320;

    private static transient ObjectMapper mapper;

    private long id;
    private String msgId;
    private String from;
    private String to;
    private String chat;
    private String msg;
    private String msgInfo;
    private String rel;
    private String extra;
    private MessageType msgType;
    private MessageBaseType baseType;
    private Long time;
    private int status;
    private boolean unread;
    private boolean delivered;
    private boolean seen;
    private boolean seenDelivered;
    private boolean incoming;
    private boolean group;
    private boolean personal;
    private boolean edited;
    private byte[] byteData;
    private long fileSize;
    private String filePath;
    private String fileRemotePath;
    private String fileDescription;
    private int fileTransferId;
    private int fileDuration;
    private Long convId;

    private transient boolean showDate;
    private transient boolean firstInGroup;
    private transient Spanned mSpannedHtml;
    private transient ZangiFileInfo zangiFileInfo;

    /**
     * A new message with the id "msgId" + current epoch milliseconds. The time stays unset (null)
     * until set: a received message without a time is stamped when stored.
     */
    public ZangiMessage() {
        this.msgId = "msgId" + System.currentTimeMillis();
    }

    private static synchronized ObjectMapper mapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mapper;
    }

    // ---- wire properties ----

    public String getMsgId() {
        return msgId;
    }

    @JsonProperty("msgId")
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFrom() {
        return from;
    }

    @JsonProperty("from")
    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    @JsonProperty("to")
    public void setTo(String to) {
        this.to = to;
    }

    public String getMsg() {
        return msg;
    }

    @JsonProperty("msg")
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    @JsonProperty("msgInfo")
    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
        this.zangiFileInfo = null;
    }

    public String getRel() {
        return rel;
    }

    @JsonProperty("rel")
    public void setRel(String rel) {
        this.rel = rel;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    /** Sets the type from its enum name; an unknown or empty name leaves the type null. */
    @JsonProperty("msgType")
    public void setMsgType(String msgType) {
        MessageType type = null;
        if (msgType != null && msgType.length() > 0) {
            try {
                type = MessageType.valueOf(msgType);
            } catch (IllegalArgumentException e) {
                type = null;
            }
        }
        this.msgType = type;
        this.zangiFileInfo = null;
    }

    /** Sets the type from its ordinal; an ordinal out of range leaves the type null. */
    public void setMsgTypeByInt(int ordinal) {
        MessageType[] values = MessageType.values();
        this.msgType = ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
        this.zangiFileInfo = null;
    }

    /** Ordinal of the type, -1 when the type is unknown. */
    public int getMsgTypeOrdinal() {
        return msgType == null ? -1 : msgType.ordinal();
    }

    public MessageBaseType getBaseType() {
        return baseType;
    }

    @JsonProperty("baseType")
    public void setBaseType(MessageBaseType baseType) {
        this.baseType = baseType;
    }

    public Long getTime() {
        return time;
    }

    @JsonProperty("time")
    public void setTime(long time) {
        this.time = time;
    }

    public long getFileSize() {
        return fileSize;
    }

    @JsonProperty("fileSize")
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileRemotePath() {
        return fileRemotePath;
    }

    @JsonProperty("fileRemotePath")
    public void setFileRemotePath(String fileRemotePath) {
        this.fileRemotePath = fileRemotePath;
    }

    public int getMsgStatus() {
        return status;
    }

    /** Also read from the check-status reply {"msgId":…,"status":0|1}. */
    @JsonProperty("status")
    public void setStatus(int status) {
        this.status = status;
    }

    // ---- local state ----

    /** Row id in the message store (0 until stored). */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    /** True once the seen receipt of this incoming message reached the server. */
    public boolean isSeenDelivered() {
        return seenDelivered;
    }

    public void setSeenDelivered(boolean seenDelivered) {
        this.seenDelivered = seenDelivered;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    /** True for a message to oneself (never sent over the wire). */
    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public byte[] getByteData() {
        return byteData;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        this.zangiFileInfo = null;
    }

    /** Caption of an image or video; falls back to the message text, which carries it on the wire. */
    public String getFileDescription() {
        return fileDescription != null ? fileDescription : msg;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public int getFileTransferId() {
        return fileTransferId;
    }

    public void setFileTransferId(int fileTransferId) {
        this.fileTransferId = fileTransferId;
    }

    /** Duration of a voice or video file in milliseconds, 0 when not yet known. */
    public int getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(int fileDuration) {
        this.fileDuration = fileDuration;
    }

    /** Row id of the conversation in the message store. */
    public Long getConvId() {
        return convId;
    }

    public void setConvId(Long convId) {
        this.convId = convId;
    }

    // ---- list-row state (not stored) ----

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public boolean isFirstInGroup() {
        return firstInGroup;
    }

    public void setFirstInGroup(boolean firstInGroup) {
        this.firstInGroup = firstInGroup;
    }

    /** Drops (null) or replaces the cached HTML rendering of the text. */
    public void setmSpannedHtml(Spanned spannedHtml) {
        this.mSpannedHtml = spannedHtml;
    }

    // ---- derived ----

    /** Image, video, voice and file messages carry a file; their thumbnails do not. */
    public boolean isFileMessage() {
        if (msgType == null) {
            return false;
        }
        switch (msgType) {
            case IMAGE:
            case VIDEO:
            case VOICE:
            case FILE:
                return true;
            default:
                return false;
        }
    }

    public boolean isThumbnailMessage() {
        return msgType == MessageType.THUMB_IMAGE || msgType == MessageType.THUMB_VIDEO;
    }

    public boolean isImageMessage() {
        return msgType == MessageType.IMAGE || msgType == MessageType.THUMB_IMAGE;
    }

    public boolean isVideoMessage() {
        return msgType == MessageType.VIDEO || msgType == MessageType.THUMB_VIDEO;
    }

    /**
     * Rows that are not a sender's message: group events, the unread divider, system and
     * deleted-message notices.
     */
    public boolean isInfoMessage() {
        int ordinal = getMsgTypeOrdinal();
        return (ordinal >= MessageType.JOIN.ordinal() && ordinal <= MessageType.UNREAD_INFO.ordinal())
                || msgType == MessageType.SYSTEM || msgType == MessageType.DELETED_MSG;
    }

    /** True while a file transfer of this message runs (uploading or downloading). */
    public boolean isInSendingProcess() {
        return status == -2 || status == -3;
    }

    /** True when the local file of this message exists and is not empty. */
    public boolean isValidFile() {
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        File f = new File(filePath);
        return f.exists() && f.length() > 0;
    }

    /**
     * Row kind for the chat list. With forView true the result is a ListView view type in
     * 0..34; with false it is the same value + 100 (the code the row builders switch on).
     * Mapping: ordinals 0..7 give 2 * ordinal for incoming and 2 * ordinal + 1 for outgoing rows
     * (text 0/1, image 2/3, video 4/5, location 6/7, voice 8/9, sticker 10/11, file 12/13);
     * group events 8..17 and the unread divider 18 give ordinal + 8 (16..26); thumbnails give
     * 27/28 (image) and 29/30 (video); SYSTEM gives 31; DELETED_MSG 32/33; anything else falls
     * back to 14/15, which the adapter draws as a plain text row.
     */
    public int getMsgStrictType(boolean forView) {
        int out = incoming ? 0 : 1;
        int ordinal = getMsgTypeOrdinal();
        int type;
        if (msgType == null) {
            type = 14 + out;
        } else if (ordinal <= MessageType.FILE.ordinal()) {
            type = 2 * ordinal + out;
        } else if (ordinal >= MessageType.JOIN.ordinal() && ordinal <= MessageType.UNREAD_INFO.ordinal()) {
            type = ordinal + 8;
        } else if (msgType == MessageType.THUMB_IMAGE) {
            type = 27 + out;
        } else if (msgType == MessageType.THUMB_VIDEO) {
            type = 29 + out;
        } else if (msgType == MessageType.SYSTEM) {
            type = 31;
        } else if (msgType == MessageType.DELETED_MSG) {
            type = 32 + out;
        } else {
            type = 14 + out;
        }
        return forView ? type : type + 100;
    }

    /** Extension of the local file: from the file path, else by type. */
    private String getFileExtension() {
        if (msgType == MessageType.FILE) {
            ZangiFileInfo info = getZangiFileInfo();
            if (info != null && info.getFileType() != null && info.getFileType().length() > 0) {
                return info.getFileType();
            }
        }
        if (msgType == null) {
            return "dat";
        }
        switch (msgType) {
            case IMAGE:
            case THUMB_IMAGE:
                return "jpg";
            case VIDEO:
            case THUMB_VIDEO:
                return "mp4";
            case VOICE:
                return "m4a";
            default:
                return "dat";
        }
    }

    /** Name of this message's file in the app folders: msgId + "." + extension. */
    public String getFileName() {
        return msgId + "." + getFileExtension();
    }

    /**
     * The app's own copy of an outgoing photo (FilePaths.FILES_DIR + msgId + getFileName(), where
     * MessagingService.sendFileMessage copies it), which is deleted once uploaded; the user's
     * picked photo or video itself is never that file. Other messages (and a video without a
     * copy) use their file.
     */
    public String getTmpFilePath() {
        File copy = new File(com.zalrebex.zangi.core.http.FilePaths.FILES_DIR + msgId + getFileName());
        boolean photoOrThumb = msgType == MessageType.IMAGE || msgType == MessageType.THUMB_IMAGE || msgType == MessageType.THUMB_VIDEO;
        return photoOrThumb || copy.exists() ? copy.getPath() : filePath;
    }

    /** Thumbnail of an image or video message: the thumbs folder + getFileName(). */
    public String getThumbPath() {
        return getThumbDir() + getFileName();
    }

    /**
     * Folder of message thumbnails, with a trailing separator. It has to be the same folder as
     * FilePaths.THUMB_DIR (MessagingService saves thumbnails at THUMB_DIR + getFileName()).
     */
    private static String getThumbDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Runo/.thumbs");
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * File name, extension and size of a file message, read from the JSON in msgInfo when it
     * carries one, else taken from the local file path and the file size.
     */
    public ZangiFileInfo getZangiFileInfo() {
        if (zangiFileInfo != null) {
            return zangiFileInfo;
        }
        ZangiFileInfo info = null;
        if (msgInfo != null && msgInfo.trim().startsWith("{")) {
            try {
                info = mapper().readValue(msgInfo, ZangiFileInfo.class);
            } catch (IOException e) {
                info = null;
            }
        }
        if (info == null || info.getFileName() == null) {
            String name = filePath != null ? new File(filePath).getName() : (msg != null ? msg : msgId);
            String type = "";
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                type = name.substring(dot + 1);
                name = name.substring(0, dot);
            }
            info = new ZangiFileInfo(name, type, fileSize);
        }
        if (info.getFileType() == null) {
            info.setFileType("");
        }
        if (info.getFileSize() == 0) {
            info.setFileSize(fileSize);
        }
        zangiFileInfo = info;
        return info;
    }

    /** The payload of a SYSTEM message, read from the JSON in msgInfo; null when there is none. */
    public SystemMessageInfo getSystemMessageInfo() {
        String json = msgInfo != null && msgInfo.trim().startsWith("{") ? msgInfo : msg;
        if (json == null || !json.trim().startsWith("{")) {
            return null;
        }
        try {
            return mapper().readValue(json, SystemMessageInfo.class);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- thumbnails ----

    /** Makes the thumbnail of the local image or video file at getThumbPath(). */
    public void createThumbnails(Context context) {
        if (filePath == null) {
            return;
        }
        Bitmap thumb = null;
        if (isVideoMessage()) {
            thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, bounds);
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= THUMB_MAX_SIZE || bounds.outHeight / (sample * 2) >= THUMB_MAX_SIZE) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            thumb = BitmapFactory.decodeFile(filePath, opts);
        }
        if (thumb == null) {
            return;
        }
        File out = new File(getThumbPath());
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (IOException e) {
            // no thumbnail: the row shows its placeholder
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Writes a base64-encoded thumbnail (as carried in msgInfo) to getThumbPath(). */
    public void createThumbnailFromBase64(String base64) {
        if (base64 == null || base64.length() == 0) {
            return;
        }
        try {
            createThumbnailFromByteData(Base64.decode(base64, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            // msgInfo holds no base64 thumbnail
        }
    }

    /** Writes raw thumbnail bytes to getThumbPath(). */
    public void createThumbnailFromByteData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        File out = new File(getThumbPath());
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            fos.write(data);
        } catch (IOException e) {
            // no thumbnail: the row shows its placeholder
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ---- wire ----

    /** The message as sent to the chat core. */
    public String toJson() {
        ObjectNode node = mapper().createObjectNode();
        node.put("msgId", msgId);
        node.put("from", from);
        node.put("to", to);
        node.put("baseType", baseType == null ? null : baseType.name());
        node.put("msgType", msgType == null ? null : msgType.name());
        node.put("msg", msg);
        node.put("msgInfo", msgInfo);
        node.put("rel", rel);
        if (time != null) {
            node.put("time", time.longValue());
        }
        node.put("fileSize", fileSize);
        if (fileRemotePath != null) {
            node.put("fileRemotePath", fileRemotePath);
        }
        return node.toString();
    }

    /** Delivery receipt of this message: {"msgId","from"} plus "msgType" when one is set. */
    public String toConfirmJson() {
        ObjectNode node = mapper().createObjectNode();
        node.put("msgId", msgId);
        node.put("from", from);
        if (msgType != null) {
            node.put("msgType", msgType.name());
        }
        return node.toString();
    }

    /** The msgId of a message whose JSON could not be parsed, or null. */
    public static String tryToFindMsgId(String raw) {
        return find(MSG_ID_PATTERN, raw);
    }

    /** The sender of a message whose JSON could not be parsed, or null. */
    public static String tryToFindFrom(String raw) {
        return find(FROM_PATTERN, raw);
    }

    private static String find(Pattern pattern, String raw) {
        if (raw == null) {
            return null;
        }
        Matcher m = pattern.matcher(raw);
        return m.find() ? m.group(1) : null;
    }

    /** Order of a chat: by time, then by row id, then by msgId. */
    @Override
    public int compareTo(ZangiMessage other) {
        long t1 = time == null ? 0 : time.longValue();
        long t2 = other.time == null ? 0 : other.time.longValue();
        if (t1 != t2) {
            return t1 < t2 ? -1 : 1;
        }
        if (id != other.id) {
            return id < other.id ? -1 : 1;
        }
        if (msgId == null) {
            return other.msgId == null ? 0 : -1;
        }
        return other.msgId == null ? 1 : msgId.compareTo(other.msgId);
    }

    /** The row type of this item in the chat list and the search results. */
    @Override
    public ItemType getType() {
        return ItemType.ZANGI_MESSAGE;
    }
}
