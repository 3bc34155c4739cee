package com.zalrebex.zangi.core.model.chat;

import java.io.Serializable;

/**
 * Mute state of one chat, as handed out by the mute service.
 */
public class ChatState implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How the notifications of a contact or chat are muted; sent with the MUTE_CHANGED broadcast. */
    public enum ContactMuteType implements Serializable {
        NONE, MUTE_SOUND, MUTE_ALL
    }

    private final ContactMuteType muteType;

    public ChatState(ContactMuteType muteType) {
        this.muteType = muteType == null ? ContactMuteType.NONE : muteType;
    }

    public boolean isMuted() {
        return muteType != ContactMuteType.NONE;
    }
}
