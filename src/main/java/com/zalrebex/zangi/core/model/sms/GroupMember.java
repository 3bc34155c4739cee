package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

/**
 * One member of a group room. Two members are equal when their jids are equal, whatever their
 * type, so that removeMember/contains find a member by jid.
 */
public class GroupMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Role of a member; the ordinal is what getType() returns and what the store keeps. */
    public enum GroupMemberType {
        GROUP_USER,
        KICKED_USER,
        GROUP_OWNER
    }

    private String jid;
    private GroupMemberType memberType;
    private String roomUid;

    public GroupMember(String jid, GroupMemberType memberType) {
        this.jid = jid;
        this.memberType = memberType == null ? GroupMemberType.GROUP_USER : memberType;
    }

    public String getJid() {
        return jid;
    }

    /** Ordinal of the member's GroupMemberType. */
    public int getType() {
        return memberType.ordinal();
    }

    public GroupMemberType getMemberType() {
        return memberType;
    }

    /** The room this member belongs to; set when the member is added to a GroupChatInfo. */
    public String getRoomUid() {
        return roomUid;
    }

    void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupMember)) {
            return false;
        }
        GroupMember other = (GroupMember) o;
        return jid == null ? other.jid == null : jid.equals(other.jid);
    }

    @Override
    public int hashCode() {
        return jid == null ? 0 : jid.hashCode();
    }
}
