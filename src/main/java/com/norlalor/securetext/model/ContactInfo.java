/*
 * Plain mutable record for one contact, carried between the database layer and the screens. Every
 * field keeps Java's default (null or 0) until it is set, and the setters store values without any
 * checks.
 */
package com.norlalor.securetext.model;

public class ContactInfo {

    private String name;
    private String mobile;
    private String publicKey;
    private String registrationId;
    private long time;
    /**
     * Unread count. The tests see it at 1 after a message arrives while the chat is closed, and at
     * 0 once that chat is opened.
     */
    private int unreadNotification;
    /**
     * Per-contact send choice. The tests store -1 to fall back to the app-wide default and 0 to
     * send as plain SMS.
     */
    private int sendMessageOption;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getUnreadNotification() {
        return unreadNotification;
    }

    public void setUnreadNotification(int unreadNotification) {
        this.unreadNotification = unreadNotification;
    }

    public int getSendMessageOption() {
        return sendMessageOption;
    }

    public void setSendMessageOption(int sendMessageOption) {
        this.sendMessageOption = sendMessageOption;
    }
}
