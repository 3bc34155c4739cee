/*
 * Extends LinkImageLoader by supplying keyOf, which names each request, and decode, which turns a
 * request into a Bitmap. The public load methods only pass the data and a fallback resource to
 * loadImage. decode chooses its path by the data's type: a ZangiContact, a Uri, or anything else,
 * which is taken as a number. decode can return null on every path.
 */
package com.zalrebex.runo.screens.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.zalrebex.runo.screens.images.LinkImageLoader;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.io.IOException;
import java.io.InputStream;

/**
 * Avatars of people: the address-book photo of a contact (or its initials on the contact's
 * colour), a picture at a content or file Uri, or for a number or jid the contact's photo, else
 * the app profile avatar stored under FilePaths.PROFILE_DIR.
 */
public class ContactAvatarLoader extends LinkImageLoader {

    /**
     * The fallback load uses when its caller passes 0.
     */
    private final int defaultRes;

    public ContactAvatarLoader(Context context, int defaultRes) {
        super(context, true);
        this.defaultRes = defaultRes;
    }

    public void loadContactAvatar(ZangiContact contact, ImageView view, int defaultRes) {
        loadImage(contact, view, defaultRes);
    }

    public void loadAvatarFromUri(Uri uri, ImageView view, int defaultRes) {
        loadImage(uri, view, defaultRes);
    }

    public void loadAvatarByNumber(String number, ImageView view, int defaultRes) {
        loadImage(number, view, defaultRes);
    }

    public void load(String number, ImageView view, int defaultRes) {
        loadImage(number, view, defaultRes == 0 ? this.defaultRes : defaultRes);
    }

    @Override
    protected String keyOf(Object data) {
        // Contacts are keyed by their address-book id with a "contact/" prefix and everything else
        // by its string form. So contact 42 gives "contact/42", while the number "42" gives "42".
        return data instanceof ZangiContact ? "contact/" + ((ZangiContact) data).getExtId() : String.valueOf(data);
    }

    @Override
    protected Bitmap decode(Object data) {
        if (data instanceof ZangiContact) {
            ZangiContact contact = (ZangiContact) data;
            Bitmap photo = contactPhoto(contact);
            // A contact with no address-book id gets no initials avatar and decodes to null.
            if (photo != null || contact.getExtId() == null) {
                return photo;
            }
            // No photo was found, so initials are drawn on the contact's colour. getExtId is
            // non-null here and unboxes to the long that createAvatar takes.
            return new ContactColorResolver(context, false)
                    .createAvatar(contact.getFirstName(), contact.getLastName(), contact.getExtId());
        }
        if (data instanceof Uri) {
            return fromUri((Uri) data);
        }
        // The data's string form goes through ContactNameFormatter.getUsername, and the result is
        // used both for the contact lookup and in the profile file path.
        String number = ContactNameFormatter.getUsername(String.valueOf(data));
        ZangiContact contact = CoreEngine.getInstance().getContactService().getContactByNumber(number);
        Bitmap photo = contact != null ? contactPhoto(contact) : null;
        // decodeFile returns null when the profile avatar file is missing or cannot be decoded.
        return photo != null ? photo : BitmapFactory.decodeFile(FilePaths.PROFILE_DIR + number + "/avatar.png");
    }

    private Bitmap contactPhoto(ZangiContact contact) {
        if (contact.getExtId() == null) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getExtId());
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
        return decodeAndClose(in);
    }

    private Bitmap fromUri(Uri uri) {
        // A Uri without a scheme is read as a plain file path.
        if (uri.getScheme() == null) {
            return BitmapFactory.decodeFile(uri.getPath());
        }
        try {
            return decodeAndClose(context.getContentResolver().openInputStream(uri));
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap decodeAndClose(InputStream in) {
        // openContactPhotoInputStream returns null when the contact has no photo.
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            // The stream is closed even if decoding throws, and a failing close is ignored.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
