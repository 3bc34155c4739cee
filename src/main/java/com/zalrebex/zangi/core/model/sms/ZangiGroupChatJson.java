/*
 * Jackson bean for the group-room message exchanged with the chat core. It has a nested member
 * type and a static helper that turns an instance into JSON text through one lazily created
 * ObjectMapper shared by all callers. Null fields are dropped on write and unknown ones are
 * ignored on read, so a partly filled object yields a shorter message.
 */
package com.zalrebex.zangi.core.model.sms;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Wire form of a group room for the chat core:
 * {"roomUid":"…","title":"…","members":[{"jid":"…","type":"GROUP_OWNER"},…]}.
 * Absent properties are left out (a leave request is just {"roomUid":"…"}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZangiGroupChatJson {

    /** One member on the wire: jid and GroupMemberType name. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Member {

        private String jid;
        /**
         * Holds the name of a GroupMemberType as text; nothing here checks that it names a real
         * constant.
         */
        private String type;

        public Member() {
        }

        public Member(String jid, String type) {
            this.jid = jid;
            this.type = type;
        }

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Created on first use by toJsonString and then reused by every later call; only that method
     * reads it.
     */
    private static ObjectMapper mapper;

    private String roomUid;
    private String title;
    private List<Member> members;

    public ZangiGroupChatJson() {
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }

    /** The JSON text of a group, or null when it cannot be written. */
    public static String toJsonString(ZangiGroupChatJson json) {
        if (json == null) {
            return null;
        }
        // The class lock makes the null check and the creation one step, so two threads calling at
        // once cannot build two mappers. Writing with the mapper happens outside the lock.
        synchronized (ZangiGroupChatJson.class) {
            if (mapper == null) {
                mapper = new ObjectMapper();
            }
        }
        try {
            return mapper.writeValueAsString(json);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
