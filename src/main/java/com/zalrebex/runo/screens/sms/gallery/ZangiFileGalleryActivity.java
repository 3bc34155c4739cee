/*
 * Lists the regular files, not folders, directly inside one or two public storage folders chosen
 * by the "DESTINATION_ENUM_KEY" extra and shows their names in a ListView. Names and files share
 * positions. A tap sends that file to the conversation current at that moment and closes the
 * screen. The sending task builds a JSON msgInfo from the file's name parts and size and runs on
 * the main executor. The static instance lets finishInstance close the open screen from elsewhere.
 */
package com.zalrebex.runo.screens.sms.gallery;

import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.sms.AppModeNotifierActivity;
import com.zalrebex.runo.screens.sms.gallery.enums.GalleryDestination;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The file and audio picker of the chat screen: the files of the device's Download and Documents
 * folders (SELECT_DOCUMENT) or of its Music folder (SELECT_MEDIA_FILE), by name. The tapped file
 * goes to the current chat as a file message.
 */
public class ZangiFileGalleryActivity extends AppModeNotifierActivity {

    private static final String TAG = ZangiFileGalleryActivity.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity.
     */
    private static ZangiFileGalleryActivity instance;

    /**
     * Does nothing when no picker is open.
     */
    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        GalleryDestination destination = (GalleryDestination) getIntent().getSerializableExtra("DESTINATION_ENUM_KEY");
        final List<File> files = new ArrayList<>();
        // Any other value, including a missing extra, lists Downloads and then Documents.
        if (destination == GalleryDestination.SELECT_MEDIA_FILE) {
            addFiles(files, Environment.DIRECTORY_MUSIC);
        } else {
            addFiles(files, Environment.DIRECTORY_DOWNLOADS);
            addFiles(files, Environment.DIRECTORY_DOCUMENTS);
        }
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText(R.string.no_files_found);
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // send only queues the work, so the screen closes without waiting for the upload.
                send(files.get(position));
                finish();
            }
        });
        setContentView(list);
    }

    private static void addFiles(List<File> files, String folder) {
        // listFiles returns null for a missing or unreadable folder, which then adds nothing.
        File[] found = Environment.getExternalStoragePublicDirectory(folder).listFiles();
        if (found != null) {
            for (File file : found) {
                // Subfolders are skipped, not searched.
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
    }

    /**
     * msgInfo carries the file's name, extension and size, which the receiver uses to name it.
     */
    private static void send(final File file) {
        final MessagingService messaging = CoreEngine.getInstance().getMessagingService();
        final Conversation conversation = messaging.getCurrentConversation();
        // With no open chat the tap sends nothing.
        if (conversation == null) {
            return;
        }
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                String name = file.getName();
                // "report.final.pdf" splits into "report.final" and "pdf". ".profile" has its dot
                // at 0, so it keeps the whole name with an empty extension, and so does a name
                // with no dot.
                int dot = name.lastIndexOf('.');
                // file.length() is read when the task runs; it is 0 if the file has disappeared by
                // then.
                ZangiFileInfo info = new ZangiFileInfo(dot > 0 ? name.substring(0, dot) : name, dot > 0 ? name.substring(dot + 1) : "", file.length());
                try {
                    String msgInfo = new ObjectMapper().writeValueAsString(info);
                    ZangiMessage message = MessagingService.createFileMessage(file.getPath(), "", conversation.getJid(), conversation.isGroup(), msgInfo);
                    messaging.sendFile(message);
                } catch (IOException e) {
                    // Serialisation or sending errors are only logged; the screen has already
                    // closed, so the user gets no message.
                    Logger.error(TAG, "file not sent: " + e);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
