package com.zalrebex.zangi.core.model.sms.info;

import java.io.Serializable;

/**
 * Delivery state of one message for one receiver (a group member or the peer of a single chat):
 * 2 delivered, 3 seen.
 */
public class MessageSeenInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String msgId;
    private String chat;
    private String from;
    private int status;
    private long time;

    public MessageSeenInfo(String msgId, String chat, String from, int status, long time) {
        this.msgId = msgId;
        this.chat = chat;
        this.from = from;
        this.status = status;
        this.time = time;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getChat() {
        return chat;
    }

    public String getFrom() {
        return from;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }
}
