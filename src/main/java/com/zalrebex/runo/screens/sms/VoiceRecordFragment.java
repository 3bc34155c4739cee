/*
 * Flips the recording flag and swaps the microphone icon at once on each tap, then runs the
 * recorder calls on the main executor. Results come back through notifyUpdated, which posts to the
 * main handler before calling the callbacks. Starting reports only an update. Stopping also
 * reports the path and whole seconds when the recorded file exists.
 */
package com.zalrebex.runo.screens.sms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.services.VoiceRecorder;
import com.zalrebex.zangi.ZangiApplication;

import java.io.File;

/**
 * Bottom panel for recording a voice message: the first tap on the microphone starts recording,
 * the second stops it and hands the file with its length in seconds to the chat.
 */
public class VoiceRecordFragment extends Fragment {

    private VoiceRecordCallbacks callbacks;
    /**
     * Only touched on the UI thread; a queued task works with the copy taken in toggleRecording,
     * so later taps do not change what it does.
     */
    private boolean recording;
    private ImageView micButton;

    public interface VoiceRecordCallbacks {
        /**
         * Recording started or stopped.
         */
        void onVoiceRecordUpdated();

        void onVoiceRecorded(String path, long durationSeconds);
    }

    public void setCallbacks(VoiceRecordCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getContext());
        micButton = new ImageView(getContext());
        micButton.setImageResource(R.drawable.mic_icon);
        layout.addView(micButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        return layout;
    }

    private void toggleRecording() {
        recording = !recording;
        micButton.setImageResource(recording ? R.drawable.mic_icon_active : R.drawable.mic_icon);
        // Captured for the background task, which must act on this tap's state and not on the
        // field's value when it runs.
        final boolean start = recording;
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                VoiceRecorder recorder = ScreenFragment.getVoiceRecorder();
                if (start) {
                    recorder.startRecording();
                    // The path is null here, so the chat only hears that recording started.
                    notifyUpdated(null, 0);
                } else {
                    recorder.stopRecording();
                    String path = recorder.getRecordPath();
                    if (path != null && new File(path).exists()) {
                        // Integer division drops the remainder: a getDuration result of 2999 gives
                        // 2.
                        notifyUpdated(path, recorder.getDuration(path) / 1000);
                    } else {
                        // When stopping leaves no file, the chat gets only the update, with no
                        // recording.
                        notifyUpdated(null, 0);
                    }
                }
            }
        });
    }

    private void notifyUpdated(final String path, final long seconds) {
        ZangiApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted task runs on the main thread, so callbacks removed in
                // the meantime receive nothing.
                if (callbacks == null) {
                    return;
                }
                callbacks.onVoiceRecordUpdated();
                if (path != null) {
                    callbacks.onVoiceRecorded(path, seconds);
                }
            }
        });
    }
}
