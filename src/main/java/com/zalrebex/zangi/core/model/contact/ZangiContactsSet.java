package com.zalrebex.zangi.core.model.contact;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Reply body of the contact import/diff endpoints: contacts known to the server. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiContactsSet {

    private List<ZangiContact> contacts = new ArrayList<ZangiContact>();

    public List<ZangiContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<ZangiContact> contacts) {
        this.contacts = contacts;
    }
}
