package com.zalrebex.zangi.core;

/** Sub-kind of an instant (non-chat) event: seen, typing, presence, group operations. */
public enum InstMessageType {
    ZLMessage_SEEN,
    ZLMessage_COMPOSING,
    ZLMessage_PAUSED,
    ZLUser_ONLINESTATUS,
    ZLChatGroup_CREATE,
    ZLChatGroup_INFO,
    ZLChatGroup_INVITE,
    ZLChatGroup_JOIN,
    ZLChatGroup_LEAVE,
    ZLChatGroup_CHANGE_GROUP_AVATAR,
    ZLChatGroup_CHANGENAME,
    ZLChatGroup_KICK
}
