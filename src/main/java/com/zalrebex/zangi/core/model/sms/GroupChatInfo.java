package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * State of a group room: id (roomUid), title, members, the time of the last update and the set
 * of changes still to be sent to the chat core (cleared when the core acknowledges them).
 */
public class GroupChatInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A change of the room that the chat core has not acknowledged yet. */
    public enum GroupChangeType {
        INFO_NEEDED,
        GROUP_CREATED,
        MEMBER_ADDED,
        MEMBER_REMOVED,
        NAME_CHANGED,
        AVATAR_CHANGED
    }

    private String roomUid;
    private String title;
    private final List<GroupMember> members = new ArrayList<GroupMember>();
    private final EnumSet<GroupChangeType> changes = EnumSet.noneOf(GroupChangeType.class);
    private long updateTime;

    public GroupChatInfo(String roomUid, String title) {
        this.roomUid = roomUid;
        this.title = title;
    }

    /** A room as received from the chat core. */
    public GroupChatInfo(ZangiGroupChatJson json) {
        this.roomUid = json.getRoomUid();
        this.title = json.getTitle();
        if (json.getMembers() != null) {
            for (ZangiGroupChatJson.Member m : json.getMembers()) {
                GroupMember.GroupMemberType type = GroupMember.GroupMemberType.GROUP_USER;
                if (m.getType() != null) {
                    try {
                        type = GroupMember.GroupMemberType.valueOf(m.getType());
                    } catch (IllegalArgumentException e) {
                        type = GroupMember.GroupMemberType.GROUP_USER;
                    }
                }
                addMember(new GroupMember(m.getJid(), type));
            }
        }
    }

    /** The wire form of a room: roomUid, title and all members. */
    public static ZangiGroupChatJson toJson(GroupChatInfo info) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(info.getRoomUid());
        json.setTitle(info.getTitle());
        json.setMembers(new ArrayList<ZangiGroupChatJson.Member>());
        for (GroupMember m : info.getMembers()) {
            json.getMembers().add(new ZangiGroupChatJson.Member(m.getJid(), m.getMemberType().name()));
        }
        return json;
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
        synchronized (members) {
            for (GroupMember m : members) {
                m.setRoomUid(roomUid);
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** A copy of the member list. */
    public List<GroupMember> getMembers() {
        synchronized (members) {
            return new ArrayList<GroupMember>(members);
        }
    }

    /** Adds a member, or replaces the member with the same jid. */
    public void addMember(GroupMember member) {
        if (member == null) {
            return;
        }
        member.setRoomUid(roomUid);
        synchronized (members) {
            int i = members.indexOf(member);
            if (i >= 0) {
                members.set(i, member);
            } else {
                members.add(member);
            }
        }
    }

    /** Removes the member with the jid of the given one. */
    public void removeMember(GroupMember member) {
        synchronized (members) {
            members.remove(member);
        }
    }

    /** A copy of the pending changes, safe to iterate while changes are added or removed. */
    public List<GroupChangeType> getChanges() {
        synchronized (changes) {
            return new ArrayList<GroupChangeType>(changes);
        }
    }

    public void addChange(GroupChangeType change) {
        synchronized (changes) {
            changes.add(change);
        }
    }

    public void removeChange(GroupChangeType change) {
        synchronized (changes) {
            changes.remove(change);
        }
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
