/*
 * A plain holder for one chat line: the contact's mobile, the stored message text, a time in
 * milliseconds and the direction. ChatActivity fills it both when storing and when showing lines.
 */
package com.norlalor.securetext.model;

public class Chat {

    private String mobile;
    private String message;
    private long time;
    // 0: received, 1: sent
    private int inOut;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getInOut() {
        return inOut;
    }

    public void setInOut(int inOut) {
        this.inOut = inOut;
    }
}
