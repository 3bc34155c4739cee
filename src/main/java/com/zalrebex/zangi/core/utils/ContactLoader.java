/*
 * Fills a contact's numbers from the Android phone book by querying the phone rows whose contact
 * id equals the contact's ext id.
 */
package com.zalrebex.zangi.core.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads from the phone book.
 */
public class ContactLoader {

    /**
     * Fills the contact's numbers from the phone book entry whose id is the contact's ext id, and
     * returns the contact.
     */
    public static ZangiContact loadNumbers(Context context, ZangiContact contact) {
        List<ZangiNumber> numbers = new ArrayList<>();
        // The projection fixes the column order, so index 0 is NUMBER and 1 is NORMALIZED_NUMBER;
        // try-with-resources closes the cursor even if reading throws.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contact.getExtId())}, null)) {
            // A null cursor or no matching rows leaves the list empty, and that empty list is
            // still set on the contact.
            while (cursor != null && cursor.moveToNext()) {
                ZangiNumber number = new ZangiNumber();
                number.setNumber(cursor.getString(0));
                number.setE164Number(cursor.getString(1));
                numbers.add(number);
            }
        }
        contact.setNumbers(numbers);
        return contact;
    }
}
