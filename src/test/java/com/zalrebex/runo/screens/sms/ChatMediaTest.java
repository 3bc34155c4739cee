package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.AddressBook;
import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.StickerMarketActivity;
import com.zalrebex.runo.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.runo.services.RecordService;
import com.zalrebex.runo.extended.SmileSpan;
import com.zalrebex.runo.adapter.StickerPagerAdapter;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.sms.tabs.base.TabItem;
import com.zalrebex.runo.screens.sms.tabs.items.StickerTabItem;
import com.zalrebex.runo.screens.sms.tabs.items.TabType;
import com.zalrebex.runo.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.runo.screens.sms.gallery.GalleryFragment;
import com.zalrebex.runo.screens.sms.gallery.ZangiFileGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen's media jobs, from the user's chat with the peer: stickers received, a smile,
 * stickers sent from the server's buckets (one from the store), a voice message (played back in the
 * list), a file, a location, a photo from the gallery and one taken with the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest extends ChatTabScenario {

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void smileStickerVoiceFileAndPhotoReachThePeer() throws Exception {
        ConversationActivity chat = openChat();
        ConversationFragment screen = chat.getChatFragment();

        // Stickers of the store's bucket 2000, which the app lacks: the row shows one once its image
        // is fetched. One the bucket does not hold stays a placeholder; a tap on it opens the
        // bucket's store page, whose preview shows once fetched. Meanwhile a missing file decodes to
        // no bitmap, as on a device (the host makes one up otherwise, which the photo steps rely on).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        dan.sendData("msg", dan.message(ME, "msgIdFromDan2", "STICKER", "").put("msgInfo", "2000_2"));
        assertTrue(driver.waitFor(() -> shownSticker("msgIdFromDan2") != null
                && shownSticker("msgIdFromDan2").getDrawable() instanceof BitmapDrawable, 15000));
        dan.sendData("msg", dan.message(ME, "msgIdFromDan3", "STICKER", "").put("msgInfo", "2000_9"));
        assertTrue(driver.waitFor(() -> shownSticker("msgIdFromDan3") != null, 15000));
        shownSticker("msgIdFromDan3").performClick();
        StickerMarketActivity market = driver.await(StickerMarketActivity.class);
        ImageView preview = (ImageView) views(market.findViewById(android.R.id.content), 0, ImageView.class).get(0);
        assertTrue(driver.waitFor(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap() != null, 15000));
        market.finish();
        ShadowBitmapFactory.setAllowInvalidImageData(true);

        // Smile: the panel's grid puts an image span for ":)" into the input; it goes as text.
        chat.findViewById(R.id.emotions_button).performClick();
        grid(SmileGridScreen.class).getChildAt(0).performClick();
        assertEquals(":)", screen.messageInput.getText().toString());
        assertEquals(1, screen.messageInput.getText().getSpans(0, 2, SmileSpan.class).length);
        chat.findViewById(R.id.send_button).performClick();
        JsonNode smile = atDan();
        assertEquals(":)", smile.path("msg").asText());
        TextView bubble = row(smile.path("msgId").asText()).findViewById(R.id.outgoing_message);
        assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);

        // Sticker: the server's bucket 1000, fetched at sign-in, has its page once the panel has
        // fetched its icon, avatar and preview; a tap sends a sticker.
        ViewPager pages = chat.findViewById(R.id.view_pager_emoji);
        bucketPage(pages, 1000).getChildAt(0).performClick();
        JsonNode sticker = atDan();
        assertEquals("STICKER", sticker.path("msgType").asText());
        assertEquals("1000_1", sticker.path("msgInfo").asText());
        // The store (the panel's first tab) lists the user's buckets; 2000, picked there, is
        // downloaded whole and its stickers are sent.
        RecyclerView tabs = chat.findViewById(R.id.recycler_tab_host_view);
        tabs.scrollToPosition(0);
        driver.follow();
        tabs.findViewHolderForAdapterPosition(0).itemView.performClick();
        ListView buckets = (ListView) views(driver.await(StickersTabActivity.class).getWindow().getDecorView(), 0, ListView.class).get(0);
        assertTrue(driver.waitFor(() -> buckets.getChildCount() == 2, 10000));
        assertEquals(2000, buckets.getItemAtPosition(1));
        buckets.performItemClick(buckets.getChildAt(1), 1, 1);
        driver.find(StickersTabActivity.class).finish();
        // Once it is in, the panel shows its recent page.
        assertTrue(driver.waitFor(() -> pages.getCurrentItem() == 1, 10000));
        bucketPage(pages, 2000).getChildAt(0).performClick();
        assertEquals("2000_1", atDan().path("msgInfo").asText());
        // The panel's settings tab opens the sticker settings.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TabAdapter.TabViewHolder) tabs.getChildViewHolder(tabs.getChildAt(i))).getType() == TabType.SETTINGS) {
                tabs.getChildAt(i).performClick();
            }
        }
        assertTrue(driver.waitFor(() -> driver.top() instanceof DragNDropListActivity, 5000));
        driver.top().finish();

        // Voice: press and hold records; the host's recorder writes nothing, so the test puts the
        // recording (2 s) where the recorder was told to write it, then releases.
        View voice = chat.findViewById(R.id.send_voice);
        touch(voice, MotionEvent.ACTION_DOWN);
        assertTrue(driver.waitFor(() -> ConversationFragment.getVoiceRecorder().getRecordPath() != null, 5000));
        String recording = ConversationFragment.getVoiceRecorder().getRecordPath();
        Files.write(new File(recording).toPath(), "voice bytes".getBytes(StandardCharsets.UTF_8));
        ShadowMediaMetadataRetriever.addMetadata(recording, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        touch(voice, MotionEvent.ACTION_UP);
        JsonNode sentVoice = atDan();
        assertEquals("VOICE", sentVoice.path("msgType").asText());
        assertEquals("2", sentVoice.path("msgInfo").asText());
        assertEquals("voice bytes", fetch(sentVoice.path("fileRemotePath").asText()));
        // Playback in the list: the host's player is told the recording's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(2000, 0));
        row(sentVoice.path("msgId").asText()).findViewById(R.id.outgoing_voice_play_button).performClick();
        RecordService player = ((RunoEngine) RunoEngine.getInstance()).getRecordService();
        assertTrue(player.isPlaying());
        assertEquals(sentVoice.path("msgId").asText(), player.getCurrentMessageId());
        // A press shorter than a second records nothing to send: the file is dropped.
        touch(voice, MotionEvent.ACTION_DOWN);
        assertTrue(driver.waitFor(() -> !recording.equals(ConversationFragment.getVoiceRecorder().getRecordPath()), 5000));
        String tooShort = ConversationFragment.getVoiceRecorder().getRecordPath();
        Files.write(new File(tooShort).toPath(), "click".getBytes(StandardCharsets.UTF_8));
        ShadowMediaMetadataRetriever.addMetadata(tooShort, MediaMetadataRetriever.METADATA_KEY_DURATION, "400");
        touch(voice, MotionEvent.ACTION_UP);
        assertTrue(driver.waitFor(() -> !new File(tooShort).exists(), 5000));

        // File: the file row of the transfer sheet opens the picker on the Download folder.
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        Files.write(new File(download, "notes.txt").toPath(), "my notes".getBytes(StandardCharsets.UTF_8));
        chat.findViewById(R.id.transfer_functional).performClick();
        driver.follow();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) views(sheet.getWindow().getDecorView(), 0, ListView.class).get(0);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ListView files = (ListView) views(driver.await(ZangiFileGalleryActivity.class).getWindow().getDecorView(), 0, ListView.class).get(0);
        driver.follow();
        files.performItemClick(files.getChildAt(0), 0, 0);
        JsonNode sentFile = atDan();
        assertEquals("FILE", sentFile.path("msgType").asText());
        assertEquals("my notes", fetch(sentFile.path("fileRemotePath").asText()));

        // Location: the picker hands latitude and longitude back to the chat.
        chat.findViewById(R.id.location_btn).performClick();
        LocationPickerActivity picker = driver.await(LocationPickerActivity.class);
        ((EditText) picker.findViewById(R.id.location_latitude)).setText("40.18");
        ((EditText) picker.findViewById(R.id.location_longitude)).setText("44.51");
        picker.findViewById(R.id.location_send).performClick();
        JsonNode place = atDan();
        assertEquals("LOCATION", place.path("msgType").asText());
        assertEquals("40.18*44.51", place.path("msgInfo").asText());
        // Its row draws and looks its address up in the background without a crash.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            assertNotNull(row(place.path("msgId").asText()).findViewById(R.id.outgoing_map_description));
            driver.waitFor(() -> !crashes.isEmpty(), 1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
        assertEquals("[]", crashes.toString());
        row(place.path("msgId").asText()).findViewById(R.id.map_outgoing_image).performClick();
        assertTrue(driver.waitFor(() -> driver.top() instanceof ScreenMap, 5000));
        driver.top().finish();

        // Photo: picked in the gallery panel over the device's media store; a thumbnail message
        // goes first, the photo after its upload.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.jpg");
        photo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaStoreProvider.photos.add(photo.getPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        chat.findViewById(R.id.gallery_btn).performClick();
        grid(GalleryFragment.class).getChildAt(0).performClick();
        chat.findViewById(R.id.send_button).performClick();
        assertEquals("THUMB_IMAGE", atDan().path("msgType").asText());
        JsonNode sentPhoto = atDan();
        assertEquals("IMAGE", sentPhoto.path("msgType").asText());
        assertEquals(new String(Files.readAllBytes(photo.toPath()), StandardCharsets.ISO_8859_1),
                fetch(sentPhoto.path("fileRemotePath").asText()));

        // Take photo: the camera app (the test) hands back its picture, which is sent.
        chat.findViewById(R.id.take_photo_btn).performClick();
        driver.follow();
        ListView cameraRows = (ListView) views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0, ListView.class).get(0);
        cameraRows.performItemClick(cameraRows.getChildAt(0), 0, 0);
        shadowOf(driver.await(TakePhotoActivity.class)).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        assertEquals("THUMB_IMAGE", atDan().path("msgType").asText());
        assertEquals("IMAGE", atDan().path("msgType").asText());
        assertTrue(driver.find(TakePhotoActivity.class) == null);

        // Without recent stickers the chat's panel has the smile page alone before the buckets.
        AppConfig.recentStickersEnabled = false;
        try {
            chat.finish();
            assertTrue(driver.waitFor(() -> driver.find(ConversationActivity.class) == null, 5000));
            ConversationActivity again = openChat(PEER);
            again.findViewById(R.id.emotions_button).performClick();
            grid(SmileGridScreen.class);
            bucketPage(again.findViewById(R.id.view_pager_emoji), 1000).getChildAt(0).performClick();
            assertEquals("1000_1", atDan().path("msgInfo").asText());
        } finally {
            AppConfig.recentStickersEnabled = true;
        }
    }

    /** The sticker image of the chat list's own row of a message, or null while it has no row. */
    private ImageView shownSticker(String msgId) {
        ListView list = (ListView) views(driver.find(ConversationActivity.class).getWindow().getDecorView(), 0, ListView.class).get(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof ZangiMessage && ((ZangiMessage) item).getMsgId().equals(msgId)) {
                return list.getChildAt(i).findViewById(R.id.file_incoming_sticker);
            }
        }
        return null;
    }

    /** The panel's page of a bucket, shown, once its grid holds the bucket's four stickers. */
    private RecyclerView bucketPage(ViewPager pages, long bucketId) throws InterruptedException {
        StickerPagerAdapter adapter = (StickerPagerAdapter) pages.getAdapter();
        RecyclerView[] grid = new RecyclerView[1];
        assertTrue(driver.waitFor(() -> {
            for (int i = 0; i < adapter.getCount(); i++) {
                TabItem item = adapter.getItems().get(i);
                if (item.getType() == TabType.BUCKET && ((StickerTabItem) item).getBucket().getBucketId() == bucketId) {
                    pages.setCurrentItem(i);
                    grid[0] = (RecyclerView) ((Fragment) adapter.instantiateItem(pages, i)).getView();
                    return grid[0] != null && grid[0].getAdapter().getItemCount() == 4 && grid[0].getChildCount() == 4;
                }
            }
            return false;
        }, 15000));
        return grid[0];
    }

    /** The device's media store as the gallery panel reads it: the photos listed here. */
    public static class MediaStoreProvider extends AddressBook {
        static final List<String> photos = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : photos) {
                cursor.addRow(new Object[]{path, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE});
            }
            return cursor;
        }
    }
}
