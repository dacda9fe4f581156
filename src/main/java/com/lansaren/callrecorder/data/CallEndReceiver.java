/*
 * Callback interface telling an implementer, without arguments, that a call ended.
 */
package com.lansaren.callrecorder.data;

public interface CallEndReceiver {
    void onCallEnd();
}
