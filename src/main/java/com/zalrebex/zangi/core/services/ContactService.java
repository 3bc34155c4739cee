package com.zalrebex.zangi.core.services;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device address book, read through ContactsContract: one ZangiContact per address-book
 * contact (ext id = contact id) with its phone numbers. Numbers are compared in E.164 form. A
 * number is marked as an app user's when the backend named it so (checkNumbers) or the profile
 * service knows a profile for it. Lookups made for list rows can be kept with cacheContact.
 */
public class ContactService {

    private final Map<String, ZangiContact> cache = new ConcurrentHashMap<String, ZangiContact>();
    /** Numbers of app users (E.164 without "+") as the backend answered checkNumbers. */
    private final Set<String> appUsers = ConcurrentHashMap.newKeySet();

    public ContactService() {
    }

    /** All address-book contacts, by name. */
    public List<ZangiContact> getAllContacts() {
        Map<Long, ZangiContact> contacts = new LinkedHashMap<Long, ZangiContact>();
        ContentResolver resolver = ZangiApplication.getContext().getContentResolver();
        String[] columns = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            return new ArrayList<ZangiContact>();
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                ZangiContact contact = contacts.get(id);
                if (contact == null) {
                    contact = new ZangiContact();
                    contact.setExtId(id);
                    contact.setName(cursor.getString(1));
                    contacts.put(id, contact);
                }
                contact.getNumbers().add(toZangiNumber(cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<ZangiContact>(contacts.values());
    }

    private ZangiNumber toZangiNumber(String number) {
        ZangiNumber zangiNumber = new ZangiNumber();
        zangiNumber.setNumber(number);
        String e164 = ContactNameFormatter.formatToE164(number, ContactNameFormatter.getCountryCode(), true);
        zangiNumber.setE164Number(e164);
        zangiNumber.setZangi(e164 != null && (appUsers.contains(e164.substring(1))
                || CoreEngine.getInstance().getProfileService().getCachedProfile(e164.substring(1)) != null));
        return zangiNumber;
    }

    /**
     * Asks the backend which numbers of the address book belong to app users (blocking) and keeps
     * the answer; the screens showing contacts are told to refresh.
     */
    public void checkNumbers() {
        List<String> numbers = new ArrayList<String>();
        for (ZangiContact contact : getAllContacts()) {
            for (ZangiNumber number : contact.getNumbers()) {
                if (number.getE164Number() != null) {
                    numbers.add(number.getE164Number().substring(1));
                }
            }
        }
        if (numbers.isEmpty()) {
            return;
        }
        ServiceResult<List<String>> result = HttpServiceClient.getInstance().checkNumbers(numbers, false);
        if (result != null && result.isOk() && result.getBody() != null) {
            appUsers.addAll(result.getBody());
            ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.runo.updateContactListUI"));
        }
    }

    /**
     * Contacts whose name or one of whose numbers holds the query (all when it is empty). filter
     * 0: every contact, 1: only app users, 2: only contacts who are not app users. Contacts
     * without a number are left out unless withoutNumbers.
     */
    public List<ZangiContact> searchContacts(String query, int filter, boolean withoutNumbers) {
        String key = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        List<ZangiContact> result = new ArrayList<ZangiContact>();
        for (ZangiContact contact : getAllContacts()) {
            if (contact.getNumbers().isEmpty() && !withoutNumbers) {
                continue;
            }
            if ((filter == 1 && !contact.isZangi()) || (filter == 2 && contact.isZangi())) {
                continue;
            }
            if (key.isEmpty() || matches(contact, key)) {
                result.add(contact);
            }
        }
        return result;
    }

    private boolean matches(ZangiContact contact, String key) {
        if (contact.getName() != null && contact.getName().toLowerCase(Locale.getDefault()).contains(key)) {
            return true;
        }
        for (ZangiNumber number : contact.getNumbers()) {
            if (number.getNumber() != null && number.getNumber().contains(key)) {
                return true;
            }
        }
        return false;
    }

    public ZangiContact getContactByExtId(Long extId) {
        for (ZangiContact contact : getAllContacts()) {
            if (contact.getExtId().equals(extId)) {
                return contact;
            }
        }
        return null;
    }


    /** The contact with this number (any form, or a jid), or null (also for a null number). */
    public ZangiContact getContactByNumber(String number) {
        String key = ContactNameFormatter.formatNumber(number);
        for (ZangiContact contact : getAllContacts()) {
            for (ZangiNumber zangiNumber : contact.getNumbers()) {
                if (ContactNameFormatter.formatNumber(zangiNumber.getNumber()).equals(key)) {
                    return contact;
                }
            }
        }
        return null;
    }

    public ZangiContact getContact(String jid) {
        return getContactByNumber(ContactNameFormatter.getUsername(jid));
    }

    /** The address-book number entry equal to this number, or null. */
    public ZangiNumber getZangiNumber(String number) {
        String key = ContactNameFormatter.formatNumber(number);
        ZangiContact contact = getContactByNumber(number);
        if (contact != null) {
            for (ZangiNumber zangiNumber : contact.getNumbers()) {
                if (key.equals(ContactNameFormatter.formatNumber(zangiNumber.getNumber()))) {
                    return zangiNumber;
                }
            }
        }
        return null;
    }

    public ZangiContact getCachedContact(String number) {
        return cache.get(number);
    }

    public void cacheContact(String number, ZangiContact contact) {
        cache.put(number, contact);
    }
}
