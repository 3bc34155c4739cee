package com.zalrebex.zangi.core.model.contact;

import com.zalrebex.zangi.core.d.ChatListItem;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An address-book contact (extId = the device contact id) with its numbers. Sent to and read from
 * the contact endpoints as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiContact implements Serializable, ChatListItem {

    private static final long serialVersionUID = 1L;

    private Long extId;
    private String name;
    private String firstName;
    private String lastName;
    private String ppUriSuffix;
    private List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
    private boolean internal;

    public ZangiContact() {
    }

    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    /** Display name; built from first and last name when no full name is set. */
    public String getName() {
        if (name != null) {
            return name;
        }
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        String full = (first + " " + last).trim();
        return full.length() == 0 ? null : full;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** Folder of the contact's downloaded avatar under the avatars folder (server profile key). */
    public String getPpUriSuffix() {
        return ppUriSuffix;
    }

    public void setPpUriSuffix(String ppUriSuffix) {
        this.ppUriSuffix = ppUriSuffix;
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers == null ? new ArrayList<ZangiNumber>() : numbers;
    }

    /** True when one of the numbers belongs to an app user. */
    public boolean isZangi() {
        for (ZangiNumber n : numbers) {
            if (n != null && n.isZangi()) {
                return true;
            }
        }
        return false;
    }

    /** True for contacts made by the app itself (not from the device address book). */
    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    /** The row type of this item in the chat list and the search results. */
    @Override
    public ItemType getType() {
        return ItemType.ZANGI_CONTACT;
    }
}
