package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.R;
import com.zalrebex.runo.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.runo.mediabrowser.adapter.MediaPagerAdapter;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Photos, a video and a file from the peer: thumbnails in the chat, downloads from the storage, the
 * media browser paging between them and sharing each page; and a photo upload the user cancels,
 * then retries from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowserTest extends ChatTabScenario {

    private static byte[] jpeg(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The peer stores its photo (or video), then sends the message with its thumbnail. */
    private void mediaFromDan(String msgId, String type, int width) throws Exception {
        byte[] photo = jpeg(width);
        put("runofiletransfer", PEER + "/" + msgId, photo);
        dan.sendData("msg", dan.message(ME, msgId, type, "")
                .put("msgInfo", Base64.encodeToString(jpeg(20), Base64.NO_WRAP)).put("fileSize", photo.length));
    }

    private boolean downloaded(String msgId) {
        ZangiMessage m = store.getMessageById(msgId);
        return m != null && m.getMsgStatus() >= 2 && m.getFilePath() != null && new File(m.getFilePath()).length() > 0;
    }

    /** The file of the picture shown as the avatar in the message's row, or null while it shows none. */
    private String avatar(String msgId) {
        Drawable avatar = ((ImageView) row(msgId).findViewById(R.id.contact_avatar)).getDrawable();
        return avatar instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) avatar).getBitmap()).getCreatedFromPath() : null;
    }

    /** Taps share on the browser's page; the intent the share sheet offers. */
    private Intent share(ApplicationGalleryBrowser browser) {
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.share_dutton));
        driver.follow();
        Intent chooser = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void peerPhotosAndFilesDownloadPhotosPageInTheBrowserAndACancelledUploadIsRetriedFromItsRow() throws Exception {
        // dan is in no address book: the chat shows his profile's name and the picture he stored
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        put("runoprofile", PEER + "/avatar", png.toByteArray());
        ConversationActivity chat = openChat();
        TextView title = chat.getSupportActionBar().getCustomView().findViewById(R.id.chat_title);
        assertTrue(driver.waitFor(() -> "Dan Brown".equals(title.getText().toString()), 10000));
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertTrue(driver.waitFor(() -> String.valueOf(avatar("msgIdFromDan0")).endsWith(PEER + "/avatar.png"), 10000));
        driver.waitFor(() -> false, 1000);
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(avatar("msgIdFromDan0")).toPath()));
        mediaFromDan("msgIdPhoto1", "IMAGE", 60);
        mediaFromDan("msgIdPhoto2", "IMAGE", 80);
        mediaFromDan("msgIdVideo1", "VIDEO", 70);
        assertTrue(driver.waitFor(() -> downloaded("msgIdPhoto1") && downloaded("msgIdPhoto2") && downloaded("msgIdVideo1"), 20000));
        // A file from dan lands under its own name.
        put("runofiletransfer", PEER + "/msgIdFile1", "from dan".getBytes(StandardCharsets.UTF_8));
        dan.sendFile(ME, "msgIdFile1");
        assertTrue(driver.waitFor(() -> downloaded("msgIdFile1"), 20000));
        File got = new File(store.getMessageById("msgIdFile1").getFilePath());
        assertEquals("report.txt", got.getName());
        assertEquals("from dan", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));

        View thumbnail = row("msgIdPhoto1").findViewById(R.id.file_incoming_image);
        assertNotNull(((ImageView) thumbnail).getDrawable());

        thumbnail.performClick();
        ApplicationGalleryBrowser browser = driver.await(ApplicationGalleryBrowser.class);
        ViewPager pager = browser.findViewById(R.id.pager);
        MediaPagerAdapter pages = (MediaPagerAdapter) pager.getAdapter();
        assertEquals(3, pages.getCount());
        assertEquals("msgIdPhoto1", pages.getMessage(pager.getCurrentItem()).getMsgId());
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        driver.follow();
        assertEquals("msgIdPhoto2", pages.getMessage(pager.getCurrentItem()).getMsgId());
        // each page is shared as what it is
        assertEquals("image/*", share(browser).getType());
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        driver.follow();
        Intent video = share(browser);
        assertEquals("video/*", video.getType());
        assertEquals(Uri.fromFile(new File(store.getMessageById("msgIdVideo1").getFilePath())), video.getParcelableExtra(Intent.EXTRA_STREAM));
        browser.finish();
        driver.follow();

        // Cancel: the upload is stopped from its row before the transfer service runs it.
        File mine = File.createTempFile("mine", ".jpg");
        try (FileOutputStream out = new FileOutputStream(mine)) {
            out.write(jpeg(50));
        }
        ZangiMessage photo = MessagingService.createImageMessage(PEER, mine.getPath(), "", false);
        CoreEngine.getInstance().getMessagingService().sendFileMessage(photo);
        String thumbId = photo.getRel();
        for (int i = 0; i < 250 && store.getMessageById(thumbId).getFileTransferId() <= 0; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        row(thumbId).findViewById(R.id.media_cancel_button).performClick();
        assertTrue(driver.waitFor(() -> store.getMessageById(thumbId).getMsgStatus() == -5, 10000));
        assertEquals(View.VISIBLE, row(thumbId).findViewById(R.id.media_reload_button).getVisibility());
        // It stays failed while the transfer service runs; its retry from the row reaches the peer.
        assertFalse(driver.waitFor(() -> store.getMessageById(thumbId).getMsgStatus() != -5, 2000));
        row(thumbId).findViewById(R.id.media_reload_button).performClick();
        assertEquals("THUMB_IMAGE", atDan().path("msgType").asText());
        JsonNode retried = atDan();
        assertEquals(photo.getMsgId(), retried.path("msgId").asText());
        assertEquals(new String(Files.readAllBytes(mine.toPath()), StandardCharsets.ISO_8859_1), fetch(retried.path("fileRemotePath").asText()));
    }
}
