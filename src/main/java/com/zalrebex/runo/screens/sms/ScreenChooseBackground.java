/*
 * On first creation, opens the system picker for any image type. On a successful result, copies
 * the picked picture into a backgrounds folder under FilePaths.BASE_DIR, named after the chat jid
 * or "default". The path is then stored either as the default background, followed by a reload, or
 * on the conversation, which is then saved. The activity finishes on every result, including a
 * cancel or a failed copy; a failed copy also logs the error and shows a toast.
 */
package com.zalrebex.runo.screens.sms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.zalrebex.runo.R;
import com.zalrebex.runo.ZangiMainApplication;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.model.sms.Conversation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Chat background picker: the user picks a picture, which is copied into the app folder. With
 * the extra AppConfig.userIndividualBackground empty it becomes the background of every chat
 * (setting DEFAULT_BACKGROUND_PATH); with a chat jid, the background of that chat only.
 */
public class ScreenChooseBackground extends AppCompatActivity {

    private static final String TAG = ScreenChooseBackground.class.getSimpleName();
    private static final int REQUEST_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped after a restore, so a recreated activity does not open a second picker while the
        // first result is still pending.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            String jid = getIntent().getStringExtra(AppConfig.userIndividualBackground);
            // The name is fixed per target, so picking again for jid "x" rewrites
            // backgrounds/x.jpg; the .jpg suffix is used whatever the picture's format.
            File file = new File(FilePaths.BASE_DIR + "backgrounds/" + (jid == null || jid.isEmpty() ? "default" : jid) + ".jpg");
            try {
                copy(getContentResolver().openInputStream(data.getData()), file);
                if (jid == null || jid.isEmpty()) {
                    CoreEngine.getInstance().getConfigurationService().putString("DEFAULT_BACKGROUND_PATH", file.getAbsolutePath());
                    ZangiMainApplication.loadDefaultBackgroundRunnable();
                } else {
                    Conversation conversation = CoreEngine.getInstance().getConversationManager().getConversationByJid(jid);
                    conversation.setBackgroundPath(file.getAbsolutePath());
                    CoreEngine.getInstance().getConversationManager().updateConversation(conversation, false);
                }
            } catch (IOException e) {
                Logger.error(TAG, "background not saved: " + e.getMessage());
                Toast.makeText(this, R.string.background_not_saved, Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    /**
     * Creates the parent folders if needed, then copies in 8 KB blocks until read returns no more
     * bytes. Both streams are closed even when the copy fails.
     */
    private static void copy(InputStream in, File to) throws IOException {
        to.getParentFile().mkdirs();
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
    }
}
