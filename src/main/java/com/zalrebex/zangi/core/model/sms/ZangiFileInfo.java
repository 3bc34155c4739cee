package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Name, extension and size of the file of a file message. Carried as JSON in the message info
 * ({"fileName":"report","fileType":"pdf","fileSize":1234}); see ZangiMessage.getZangiFileInfo().
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiFileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private String fileType;
    private long fileSize;

    public ZangiFileInfo() {
    }

    public ZangiFileInfo(String fileName, String fileType, long fileSize) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
    }

    /** File name without its extension. */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** Extension without the dot, e.g. "pdf" or "mp3"; empty when the file has none. */
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
