package com.zalrebex.zangi.core.d;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Files and bitmaps of the app: decoding with a size cap, thumbnails, the app folders, file kinds
 * by extension and opening a file in another app.
 */
public final class FileTypeUtils {

    private static final String TAG = FileTypeUtils.class.getSimpleName();

    /** Longest side of a message thumbnail, in pixels. */
    public static final int THUMB_SIZE = 320;

    private static final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

    private FileTypeUtils() {
    }

    /** Creates the app folders when they are missing. */
    public static void prepareStorage() {
        String[] dirs = {FilePaths.BASE_DIR, FilePaths.FILES_DIR, FilePaths.THUMB_DIR, FilePaths.MAP_DIR,
                FilePaths.LINK_PREVIEW_DIR, FilePaths.PROFILE_DIR, FilePaths.GROUP_PROFILE_DIR, FilePaths.STICKERS_PATH};
        for (String dir : dirs) {
            new File(dir).mkdirs();
        }
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Decodes the file so that its longer side is at most maxSize (a power-of-two sample size);
     * maxSize 0 decodes at full size.
     */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /** The image at path; when cached, the decoded bitmap is kept and reused for that path. */
    public static Bitmap getImageBitmap(String path, boolean cached) {
        synchronized (imageCache) {
            Bitmap bitmap = cached ? imageCache.get(path) : null;
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(path);
                if (cached && bitmap != null) {
                    imageCache.put(path, bitmap);
                }
            }
            return bitmap;
        }
    }

    /** Loads a bitmap by an absolute path, or by the bare name of a picture in the app's assets. */
    public static Bitmap loadBitmap(String path, boolean cached) {
        if (!path.startsWith("/")) {
            // A bare name is a picture that comes with the app, such as the default background.
            try (InputStream in = ZangiApplication.getContext().getAssets().open(path)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
        return getImageBitmap(path, cached);
    }

    /** Writes the bitmap as JPEG, creating the folder. */
    public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
        }
    }

    /** Scales the bitmap so that its longer side is maxSize pixels, keeping its proportions. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxSize, Context context) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) maxSize / Math.max(width, height);
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
    }

    /** The bitmap with rounded corners of the given radius in pixels. */
    public static Bitmap makeRounded(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** Copies an image into the app's files folder under the given name. */
    public static Boolean copyImageFile(Context context, String fromPath, String name) {
        File to = new File(FilePaths.FILES_DIR + name);
        to.getParentFile().mkdirs();
        try {
            InputStream in = new FileInputStream(fromPath);
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return Boolean.TRUE;
        } catch (IOException e) {
            Logger.error(TAG, "copyImageFile " + e.getMessage());
            return Boolean.FALSE;
        }
    }

    /** Makes sure the folder of an audio file under the app folder exists. */
    public static void saveAudioFile(String name, boolean createFolder) {
        if (createFolder) {
            new File(FilePaths.FILES_DIR + name).getParentFile().mkdirs();
        }
    }

    /**
     * The message's thumbnail (getThumbPath()) as Base64 JPEG text, the form thumbnails travel in
     * msgInfo; null when there is no thumbnail.
     */
    public static String createThumbnailInfo(ZangiMessage message) {
        Bitmap thumb = BitmapFactory.decodeFile(message.getThumbPath());
        if (thumb == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 60, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The folder suffix of sticker files for this screen density, e.g. "/xhdpi". */
    public static String getUserFolder(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "/mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "/hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "/xhdpi";
        }
        return "/xxhdpi";
    }

    /** Size as "12.3 KB"; with si, powers of 1000, else of 1024. */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        char prefix = "KMGTPE".charAt(exp - 1);
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /** The kind of a file by its extension (without the dot). */
    public static FileExtensionType getFileExtensionType(String extension) {
        String ext = extension == null ? "" : extension.toLowerCase(Locale.US);
        switch (ext) {
            case "mp3": case "m4a": case "aac": case "wav": case "ogg": case "amr": case "flac":
                return FileExtensionType.AUDIO;
            case "mp4": case "3gp": case "mkv": case "avi": case "mov": case "webm":
                return FileExtensionType.VIDEO;
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return FileExtensionType.IMAGE;
            case "pdf": case "doc": case "docx": case "xls": case "xlsx": case "ppt": case "pptx": case "txt": case "rtf":
                return FileExtensionType.DOCUMENT;
            case "zip": case "rar": case "7z": case "tar": case "gz":
                return FileExtensionType.ARCHIVE;
            default:
                return FileExtensionType.OTHER;
        }
    }


    /** Opens the file in an app that views its type. */
    public static void openFile(String path, Activity activity) {
        File file = new File(path);
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "no app opens " + path);
        }
    }
}
