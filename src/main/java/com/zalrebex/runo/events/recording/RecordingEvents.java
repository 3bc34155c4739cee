package com.zalrebex.runo.events.recording;

/**
 * Recording state sent by the voice recorder in the "com.zalrebex.runo.VOICE_RECORDING" broadcast,
 * under the extra "com.zalrebex.runo.VOICE_RECORDING_STATE".
 */
public class RecordingEvents {

    public enum RecordingState {
        RECORDING,
        STOP_RECORDING
    }
}
