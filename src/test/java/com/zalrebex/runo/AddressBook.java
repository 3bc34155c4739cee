/*
 * Serves the contacts authority inside Robolectric from a static list that add fills and nothing
 * clears, so entries stay for the rest of the JVM. query builds a MatrixCursor with exactly the
 * projected columns, mapping each column to a row field through value. Writes throw.
 */
package com.zalrebex.runo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The device's address book for the tests: a contacts provider answering the app's queries from
 * the entries added by the test, sorted by name: one row a number for Phone.CONTENT_URI, one row
 * a contact for Contacts.CONTENT_URI, no row for a contact's photo; a selection "COLUMN = ?"
 * keeps the rows with that value. Install it with install() before the app reads contacts.
 */
public class AddressBook extends ContentProvider {

    /**
     * Each element is {Long contactId, String name, String number}; add stores one element per
     * number, so a contact with two numbers has two elements.
     */
    private static final List<Object[]> phones = new ArrayList<>();

    public static void install() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    public static void add(long contactId, String name, String... numbers) {
        for (String number : numbers) {
            phones.add(new Object[]{contactId, name, number});
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean byContact = uri.equals(ContactsContract.Contacts.CONTENT_URI);
        // A phone URI with a path below it, such as a filter URI, still counts as a phone query;
        // any other URI gets an empty cursor.
        if (!byContact && !uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
            return cursor;
        }
        List<Object[]> sorted = new ArrayList<>(phones);
        // List.sort is stable, so rows with equal names keep their insertion order.
        sorted.sort(Comparator.comparing(row -> (String) row[1]));
        List<Object> contacts = new ArrayList<>();
        for (Object[] row : sorted) {
            // Only the contacts URI skips repeats: contact 7 with numbers A and B gives two phone
            // rows but one contact row.
            if (byContact && contacts.contains(row[0])) {
                continue;
            }
            contacts.add(row[0]);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Values are computed before the selection test, so an unknown projected column
                // throws even for a row that would be dropped.
                values[i] = value(row, projection[i]);
            }
            // The selection is read as a column name followed by "= ?": "contact_id = ?" with arg
            // "7" keeps rows whose id as text is "7"; any other form reaches value's default
            // branch and throws.
            if (selection == null || String.valueOf(value(row, selection.replace("= ?", "").trim())).equals(selectionArgs[0])) {
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private static Object value(Object[] row, String column) {
        switch (column) {
            // Both map to the contact id, so rows of one contact share _ID.
            case Phone._ID:
            case Phone.CONTACT_ID:
                return row[0];
            case Phone.DISPLAY_NAME:
                return row[1];
            case Phone.NUMBER:
                return row[2];
            case Phone.NORMALIZED_NUMBER:
                // Uses the default locale's country; formatNumberToE164 returns null for a number
                // it cannot parse, so this column can be null.
                return PhoneNumberUtils.formatNumberToE164((String) row[2], Locale.getDefault().getCountry());
            case Phone.HAS_PHONE_NUMBER:
                return 1;
            default:
                throw new IllegalArgumentException(column);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
