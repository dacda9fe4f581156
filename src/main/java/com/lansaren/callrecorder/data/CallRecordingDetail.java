/*
 * Mutable holder for one call recording's public fields.
 */
package com.lansaren.callrecorder.data;

public class CallRecordingDetail {

    public String path;
    public String time;
    public String dateTime;
    public String name;
    public String phoneNumber;
    public boolean isFav;
    public String dateTime2;
    public boolean isIncoming;
    public int index;
    /**
     * Static, so one value is shared across all instances, unlike index.
     */
    public static int increment;
    public String photoURI;
}
