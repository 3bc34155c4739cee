/*
 * Carries the contents of a new-message notification between Android components as a Parcelable.
 * The parcel constructor and writeToParcel must read and write the five fields in the same order,
 * and CREATOR is the hook Android uses to rebuild the object.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

/** What a new-message notification shows: chat jid, sender name and number, text, group flag. */
public class MsgNotification implements Parcelable {

    private String jid;
    private String name;
    private String number;
    private String text;
    private boolean group;

    public MsgNotification() {
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them; adding or moving a field in
     * only one of the two places shifts every later value.
     */
    protected MsgNotification(Parcel in) {
        jid = in.readString();
        name = in.readString();
        number = in.readString();
        text = in.readString();
        // The flag travels as an int, 1 for true and 0 for false, and any non-zero value reads
        // back as true.
        group = in.readInt() != 0;
    }

    public static final Creator<MsgNotification> CREATOR = new Creator<MsgNotification>() {
        @Override
        public MsgNotification createFromParcel(Parcel in) {
            return new MsgNotification(in);
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return new MsgNotification[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(text);
        dest.writeInt(group ? 1 : 0);
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
