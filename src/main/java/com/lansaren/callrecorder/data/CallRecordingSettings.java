/*
 * Holds a single recording flag, which defaults to false until set.
 */
package com.lansaren.callrecorder.data;

public class CallRecordingSettings {
    public boolean recordingFlag;
}
