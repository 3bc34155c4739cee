/*
 * Records microphone audio into files under the app's private voice folder. startRecording first
 * stops any running recording, so only one MediaRecorder exists at a time, and stopRecording
 * releases it; both are synchronized on the instance. Start broadcasts only once the recorder
 * runs, and stop broadcasts whenever a recorder existed. getRecordPath then names the last file,
 * and getDuration reads a file's length from its metadata.
 */
package com.zalrebex.runo.services;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import com.zalrebex.runo.events.recording.RecordingEvents;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Records voice messages from the microphone into AAC files. Start and stop are announced with the
 * "com.zalrebex.runo.VOICE_RECORDING" broadcast.
 */
public class VoiceRecorder {

    private static final String TAG = VoiceRecorder.class.getSimpleName();

    private MediaRecorder recorder;
    private String recordPath;

    public synchronized void startRecording() {
        // Finishes a running recording first, which also broadcasts STOP_RECORDING before the new
        // one starts.
        stopRecording();
        Context context = ZangiApplication.getContext();
        File folder = new File(context.getFilesDir(), "voice");
        folder.mkdirs();
        // The millisecond timestamp in the name keeps successive recordings apart.
        recordPath = new File(folder, "voice_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder and file, then
            // prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordPath);
            recorder.prepare();
            recorder.start();
            broadcast(RecordingEvents.RecordingState.RECORDING);
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "startRecording failed: " + e.getMessage());
            // On failure the recorder is released and nulled, so no RECORDING broadcast is sent
            // and a later stopRecording returns at once.
            recorder.release();
            recorder = null;
        }
    }

    public synchronized void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing was recorded; the file is then unusable.
            new File(recordPath).delete();
        }
        recorder.release();
        recorder = null;
        // Sent even when stop threw and the file was deleted.
        broadcast(RecordingEvents.RecordingState.STOP_RECORDING);
    }

    /**
     * The file of the latest recording, null before the first one.
     */
    public String getRecordPath() {
        return recordPath;
    }

    public void deleteRecord(String path) {
        new File(path).delete();
    }

    /**
     * Length of an audio file in milliseconds, 0 when it can't be read.
     */
    public long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Metadata gives the length as a decimal string; a missing value, an unreadable file
            // or a bad number (NumberFormatException is a RuntimeException) all yield 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Release errors are swallowed so they never replace the returned duration.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void broadcast(RecordingEvents.RecordingState state) {
        Intent intent = new Intent("com.zalrebex.runo.VOICE_RECORDING");
        intent.putExtra("com.zalrebex.runo.VOICE_RECORDING_STATE", state);
        ZangiApplication.getContext().sendBroadcast(intent);
    }
}
