package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.StickerMarketActivity;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.runo.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.runo.services.RecordService;
import com.zalrebex.runo.extended.SmileSpan;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.sms.gallery.GalleryFragment;
import com.zalrebex.runo.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.runo.screens.sms.tabs.items.TabType;
import com.zalrebex.runo.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.http.FilePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen's media jobs, from the user's chat with the peer: a smile, a sticker, a voice message
 * (played back in the list), a file, a location, a photo from the gallery
 * and one taken with the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest extends ChatScreenFixture {

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void smileStickerVoiceFileAndPhotoReachThePeer() throws Exception {
        ConversationActivity chat = openChat();
        ConversationFragment screen = chat.getChatFragment();

        // Smile: the panel's grid puts an image span for ":)" into the input; it goes as text.
        // A sticker bucket is on the device without its icon, avatar and preview, which the panel
        // fetches from the storage.
        String bucket = "1000" + FileTypeUtils.getUserFolder(chat);
        new File(FilePaths.STICKERS_PATH + bucket).mkdirs();
        for (String name : new String[]{"1.png", "2.png", "3.png", "4.png"}) {
            Files.write(new File(FilePaths.STICKERS_PATH + bucket, name).toPath(), png());
        }
        for (String name : new String[]{"icon.png", "avatar.png", "preview.jpg"}) {
            put("runostickers", bucket + "/" + name, png());
        }
        chat.findViewById(R.id.emotions_button).performClick();
        grid(SmileGridScreen.class).getChildAt(0).performClick();
        assertEquals(":)", screen.messageInput.getText().toString());
        assertEquals(1, screen.messageInput.getText().getSpans(0, 2, SmileSpan.class).length);
        chat.findViewById(R.id.send_button).performClick();
        JsonNode smile = atBob();
        assertEquals(":)", smile.path("msg").asText());
        TextView bubble = row(smile.path("msgId").asText()).findViewById(R.id.outgoing_message);
        assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);

        // Sticker: the bucket's page appears once its files are in; a tap sends the sticker.
        ViewPager pages = chat.findViewById(R.id.view_pager_emoji);
        assertTrue(driver.waitFor(() -> pages.getAdapter().getCount() > 2, 15000));
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        grid(StickerGridFragment.class).getChildAt(0).performClick();
        JsonNode sticker = atBob();
        assertEquals("STICKER", sticker.path("msgType").asText());
        assertEquals("1000_1", sticker.path("msgInfo").asText());
        // The panel's market and settings tabs open the sticker screens; a sticker from a bucket
        // that is not on the device opens the sticker market.
        RecyclerView tabs = chat.findViewById(R.id.recycler_tab_host_view);
        tabs.getChildAt(0).performClick();
        assertTrue(driver.waitFor(() -> driver.top() instanceof StickersTabActivity, 5000));
        driver.top().finish();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TabAdapter.TabViewHolder) tabs.getChildViewHolder(tabs.getChildAt(i))).getType() == TabType.SETTINGS) {
                tabs.getChildAt(i).performClick();
            }
        }
        assertTrue(driver.waitFor(() -> driver.top() instanceof DragNDropListActivity, 5000));
        driver.top().finish();
        bob.sendData("msg", TestPeer.json().put("msgId", "stickerFromBob").put("from", PEER).put("to", ME)
                .put("baseType", "SINGLE_CHAT").put("msgType", "STICKER").put("msgInfo", "2001_1")
                .put("time", System.currentTimeMillis()));
        assertTrue(driver.waitFor(() -> store.getMessageById("stickerFromBob") != null, 5000));
        driver.follow();
        row("stickerFromBob").findViewById(R.id.file_incoming_sticker).performClick();
        assertTrue(driver.waitFor(() -> driver.top() instanceof StickerMarketActivity, 5000));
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
        JsonNode sentVoice = atBob();
        assertEquals("VOICE", sentVoice.path("msgType").asText());
        assertEquals("2", sentVoice.path("msgInfo").asText());
        assertEquals("voice bytes", fetch(sentVoice.path("fileRemotePath").asText()));
        // Playback in the list: the host's player is told the recording's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(2000, 0));
        row(sentVoice.path("msgId").asText()).findViewById(R.id.outgoing_voice_play_button).performClick();
        RecordService player = ((RunoEngine) RunoEngine.getInstance()).getImageLoader();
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
        assertTrue(driver.waitFor(() -> driver.find(ZangiFileGalleryActivity.class) != null, 5000));
        ListView files = (ListView) views(driver.find(ZangiFileGalleryActivity.class).getWindow().getDecorView(), 0, ListView.class).get(0);
        driver.follow();
        files.performItemClick(files.getChildAt(0), 0, 0);
        JsonNode sentFile = atBob();
        assertEquals("FILE", sentFile.path("msgType").asText());
        assertEquals("my notes", fetch(sentFile.path("fileRemotePath").asText()));

        // Location: the picker hands latitude and longitude back to the chat.
        chat.findViewById(R.id.location_btn).performClick();
        assertTrue(driver.waitFor(() -> driver.find(LocationPickerActivity.class) != null, 5000));
        LocationPickerActivity picker = driver.find(LocationPickerActivity.class);
        ((EditText) picker.findViewById(R.id.location_latitude)).setText("40.18");
        ((EditText) picker.findViewById(R.id.location_longitude)).setText("44.51");
        picker.findViewById(R.id.location_send).performClick();
        JsonNode place = atBob();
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
        assertEquals("THUMB_IMAGE", atBob().path("msgType").asText());
        JsonNode sentPhoto = atBob();
        assertEquals("IMAGE", sentPhoto.path("msgType").asText());
        assertEquals(new String(Files.readAllBytes(photo.toPath()), StandardCharsets.ISO_8859_1),
                fetch(sentPhoto.path("fileRemotePath").asText()));

        // Take photo: the camera app (the test) hands back its picture, which is sent.
        chat.findViewById(R.id.take_photo_btn).performClick();
        driver.follow();
        ListView cameraRows = (ListView) views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0, ListView.class).get(0);
        cameraRows.performItemClick(cameraRows.getChildAt(0), 0, 0);
        assertTrue(driver.waitFor(() -> driver.find(TakePhotoActivity.class) != null, 5000));
        shadowOf(driver.find(TakePhotoActivity.class)).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        assertEquals("THUMB_IMAGE", atBob().path("msgType").asText());
        assertEquals("IMAGE", atBob().path("msgType").asText());
        assertTrue(driver.find(TakePhotoActivity.class) == null);
    }

    /** The device's media store as the gallery panel reads it: the photos listed here. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<String> photos = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : photos) {
                cursor.addRow(new Object[]{path, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
