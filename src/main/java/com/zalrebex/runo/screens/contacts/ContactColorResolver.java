package com.zalrebex.runo.screens.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zalrebex.runo.utils.DimenUtils;

/**
 * A fixed colour per contact (by its address-book id) and an avatar of the contact's initials on
 * that colour. With dark, the darker variant of each colour is used.
 */
public class ContactColorResolver {

    private static final int[] COLORS = {0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF7986CB, 0xFF4FC3F7,
            0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE};
    private static final int[] DARK_COLORS = {0xFFC62828, 0xFFAD1457, 0xFF6A1B9A, 0xFF283593, 0xFF0277BD,
            0xFF00695C, 0xFF2E7D32, 0xFFEF6C00, 0xFF4E342E, 0xFF37474F};

    private final boolean dark;

    public ContactColorResolver(Context context, boolean dark) {
        this.dark = dark;
    }

    public int getContactColor(Long extId) {
        int index = extId == null ? 0 : (int) (Math.abs(extId) % COLORS.length);
        return dark ? DARK_COLORS[index] : COLORS[index];
    }

    /** A round 48dp avatar with the initials of the names on the contact's colour. */
    public Bitmap createAvatar(String firstName, String lastName, long extId) {
        int size = DimenUtils.dpToPx(48);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getContactColor(extId));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        String initials = initial(firstName) + initial(lastName);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(initials, 0, initials.length(), bounds);
        canvas.drawText(initials, size / 2f, size / 2f + bounds.height() / 2f, paint);
        return bitmap;
    }

    private static String initial(String name) {
        return name == null || name.trim().isEmpty() ? "" : name.trim().substring(0, 1).toUpperCase();
    }
}
