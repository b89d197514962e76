/*
 * Single access point for the app's local data: contacts, their chat history and the free-tier
 * usage limits. One lazily created instance holds a DatabaseHelper on the application context.
 * Each method opens a readable or writable database, runs one query, copies rows into model
 * objects by column position and closes the cursor. Contacts are looked up by mobile number, which
 * also links them to chat rows. Limits live in PrefHelper: a purchase flag bypasses them, and
 * otherwise a send counter is reset every thirty days by checkForResetCounter, which runs before
 * each check or increment.
 */
package com.norlalor.securetext.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlalor.securetext.BaseApplication;
import com.norlalor.securetext.model.Chat;
import com.norlalor.securetext.model.ContactInfo;
import com.norlalor.securetext.utility.Debug;
import com.norlalor.securetext.utility.PrefHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AccessDB {

    private DatabaseHelper db = null;
    private static AccessDB accessDB = null;

    private AccessDB() {
        db = new DatabaseHelper(BaseApplication.getAppContext());
    }

    /**
     * The first call builds the instance; later calls return the same one.
     */
    public static AccessDB getInstance() {
        if (accessDB == null) {
            accessDB = new AccessDB();
        }
        return accessDB;
    }

    /**
     * Upsert by mobile number. An existing row has only its name, mobile, public key and
     * registration id replaced, so its time, unread count and send option are kept; a new mobile
     * gets a full insert.
     */
    public void addContactInformation(ContactInfo contactInfo) {
        SQLiteDatabase readableDB = db.getReadableDatabase();
        Cursor cursor = readableDB.query(Field.ContactInfo.TABLE_NAME, new String[]{
                        Field.ContactInfo.ID},
                Field.ContactInfo.MOBILE + " =?", new String[]{String.valueOf(contactInfo.getMobile())},
                null, null, null);
        // If several rows share the mobile, only the first one returned is updated.
        if (cursor != null && cursor.getCount() >= 1) {
            cursor.moveToFirst();
            int id = cursor.getInt(0);
            cursor.close();
            updateContactInformation(id, contactInfo);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            Debug.trace("ADDC", "ADD : " + contactInfo.getName() + " : " + contactInfo.getMobile() +
                    " : " + contactInfo.getPublicKey() + " : " + contactInfo.getRegistrationId());
            ContentValues values = new ContentValues();
            values.put(Field.ContactInfo.NAME, contactInfo.getName());
            values.put(Field.ContactInfo.MOBILE, contactInfo.getMobile());
            values.put(Field.ContactInfo.PUBLIC_KEY, contactInfo.getPublicKey());
            values.put(Field.ContactInfo.REGISTRATION_ID, contactInfo.getRegistrationId());
            // Time is stored as text and read back with Long.parseLong, so it must stay a decimal
            // string.
            values.put(Field.ContactInfo.TIME, String.valueOf(contactInfo.getTime()));
            values.put(Field.ContactInfo.UNREAD_NOTIFICATION, contactInfo.getUnreadNotification());
            values.put(Field.ContactInfo.SEND_MESSAGE_OPTION, contactInfo.getSendMessageOption());
            SQLiteDatabase writableDB = db.getWritableDatabase();
            writableDB.insert(Field.ContactInfo.TABLE_NAME, null, values);
        }
    }

    private void updateContactInformation(int id, ContactInfo contactInfo) {
        ContentValues values = new ContentValues();
        values.put(Field.ContactInfo.NAME, contactInfo.getName());
        values.put(Field.ContactInfo.MOBILE, contactInfo.getMobile());
        values.put(Field.ContactInfo.PUBLIC_KEY, contactInfo.getPublicKey());
        values.put(Field.ContactInfo.REGISTRATION_ID, contactInfo.getRegistrationId());
        Debug.trace("ADDC", "UPDATE : " + contactInfo.getName() + " : " + contactInfo.getMobile() +
                " : " + contactInfo.getPublicKey() + " : " + contactInfo.getRegistrationId());
        SQLiteDatabase writableDB = db.getWritableDatabase();
        writableDB.update(Field.ContactInfo.TABLE_NAME, values, Field.ContactInfo.ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Changes the send option of every row whose mobile matches exactly; a number that is not
     * stored changes nothing.
     */
    public void updateContactInformation(String mobileNumber, int sendMessageOption) {
        ContentValues values = new ContentValues();
        values.put(Field.ContactInfo.SEND_MESSAGE_OPTION, sendMessageOption);
        SQLiteDatabase writableDB = db.getWritableDatabase();
        writableDB.update(Field.ContactInfo.TABLE_NAME, values, Field.ContactInfo.MOBILE + "=?", new String[]{mobileNumber});
    }

    public List<ContactInfo> getContactInformation() {
        SQLiteDatabase readableDB = db.getReadableDatabase();
        Cursor cursor = readableDB.query(Field.ContactInfo.TABLE_NAME, null,
                null, null, null, null, Field.ContactInfo.UNREAD_NOTIFICATION + " DESC");
        List<ContactInfo> contactInfos = new ArrayList<ContactInfo>();
        if (cursor != null && cursor.getCount() >= 1) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                ContactInfo contactInfo = new ContactInfo();
                // Column indexes follow the CREATE TABLE order in DatabaseHelper, with index 0
                // (the id) skipped; reordering the columns there would misread every field here.
                contactInfo.setName(cursor.getString(1));
                contactInfo.setMobile(cursor.getString(2));
                contactInfo.setPublicKey(cursor.getString(3));
                contactInfo.setRegistrationId(cursor.getString(4));
                contactInfo.setTime(Long.parseLong(cursor.getString(5)));
                contactInfo.setUnreadNotification(cursor.getInt(6));
                contactInfo.setSendMessageOption(cursor.getInt(7));
                contactInfos.add(contactInfo);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return contactInfos;
    }

    /**
     * Without a purchase, adding is allowed while at most four contacts exist: with 4 rows this
     * returns true, so a fifth can be added, and with 5 it returns false.
     */
    public boolean isAbleToAddContact() {
        if(PrefHelper.getBoolean("IS_PRODUCT_PURCHASED", false))
        {
            return true;
        }
        SQLiteDatabase readableDB = db.getReadableDatabase();
        Cursor cursor = readableDB.query(Field.ContactInfo.TABLE_NAME, new String[]{
                        Field.ContactInfo.ID},
                null, null,
                null, null, null);
        int numberOfUser = 0;
        if (cursor != null) {
            numberOfUser = cursor.getCount();
            cursor.close();
        }
        return numberOfUser <= 4;
    }

    /**
     * Returns -1 when no contact has this exact mobile number.
     */
    public int getSendMessageOption(String mobile) {
        SQLiteDatabase readableDB = db.getReadableDatabase();
        Cursor cursor = readableDB.query(Field.ContactInfo.TABLE_NAME, new String[]{
                        Field.ContactInfo.SEND_MESSAGE_OPTION},
                Field.ContactInfo.MOBILE + " =?", new String[]{mobile},
                null, null, null);
        int sendMessageOption = -1;
        if (cursor != null) {
            if (cursor.getCount() >= 1) {
                cursor.moveToFirst();
                sendMessageOption = cursor.getInt(0);
            }
            cursor.close();
        }
        return sendMessageOption;
    }

    /**
     * Matches by substring in either direction, so stored 9876543210 and input +919876543210 match
     * because the input contains the stored value. The first matching stored number is returned,
     * or null when none match or the table is empty.
     */
    public String isMobileNumberExist(String mobile) {
        SQLiteDatabase readableDB = db.getReadableDatabase();
        Cursor cursor = readableDB.query(Field.ContactInfo.TABLE_NAME, new String[]{
                        Field.ContactInfo.MOBILE},
                null, null,
                null, null, null);
        String finalMobileNumber = null;
        if (cursor != null && cursor.getCount() >= 1) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                if (cursor.getString(0).contains(mobile) || mobile.contains(cursor.getString(0))) {
                    finalMobileNumber = cursor.getString(0);
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return finalMobileNumber;
    }

    /**
     * Stores one chat row, then either raises the matching contact's unread count and time, or,
     * when no notification update is asked for and nothing is purchased, counts one free send.
     */
    public void addChat(Chat chat, boolean isNeedToUpdateNotification) {
        ContentValues values = new ContentValues();
        values.put(Field.Chat.MOBILE, chat.getMobile());
        values.put(Field.Chat.MESSAGE, chat.getMessage());
        values.put(Field.Chat.TIME, String.valueOf(chat.getTime()));
        values.put(Field.Chat.IN_OUT, chat.getInOut());
        SQLiteDatabase writableDB = db.getWritableDatabase();
        writableDB.insert(Field.Chat.TABLE_NAME, null, values);
        Debug.trace("CHAT", "Add Chat : " + chat.getMobile());
        if (isNeedToUpdateNotification) {
            // The contact is found only by an exact mobile match, so a chat under a differently
            // formatted number raises no unread count.
            ContactInfo contactInfo = getContact(chat.getMobile());
            if (contactInfo != null) {
                Debug.trace("CHAT", "Inside");
                // The mobile is set from the chat so the update below matches on the same key used
                // for the lookup.
                contactInfo.setMobile(chat.getMobile());
                contactInfo.setUnreadNotification(contactInfo.getUnreadNotification() + 1);
                contactInfo.setTime(Calendar.getInstance().getTimeInMillis());
                updateContactInfo(contactInfo);
                Debug.trace("CHAT", "Inside : " + contactInfo.getUnreadNotification());
            }
        } else {
            if (!PrefHelper.getBoolean("IS_PRODUCT_PURCHASED", false)) {
                updateMessageSendCounter();
            }
        }
    }

    /**
     * Writes only time and unread count, leaving the rest of the contact row untouched; the
     * returned row count is only logged.
     */
    private void updateContactInfo(ContactInfo contactInfo) {
        ContentValues cv = new ContentValues();
        cv.put(Field.ContactInfo.TIME, String.valueOf(contactInfo.getTime()));
        cv.put(Field.ContactInfo.UNREAD_NOTIFICATION, contactInfo.getUnreadNotification());
        int x = db.getWritableDatabase().update(Field.ContactInfo.TABLE_NAME, cv, Field.ContactInfo.MOBILE + " = ?", new String[]{contactInfo.getMobile()});
        Debug.trace("CHAT", "Update : " + x);
    }

    /**
     * Marks a conversation read by zeroing its unread count and stamping the current time on the
     * contact row.
     */
    public void resetUnreadNotification(String mobileNumber) {
        ContentValues cv = new ContentValues();
        cv.put(Field.ContactInfo.TIME, String.valueOf(Calendar.getInstance().getTimeInMillis()));
        cv.put(Field.ContactInfo.UNREAD_NOTIFICATION, 0);
        int x = db.getWritableDatabase().update(Field.ContactInfo.TABLE_NAME, cv, Field.ContactInfo.MOBILE + " = ?", new String[]{mobileNumber});
        Debug.trace("CHAT", "Update : " + x);
    }

    /**
     * Returns null when no row has this mobile; reads columns by position, as
     * getContactInformation does.
     */
    private ContactInfo getContact(String mobileNumber) {
        SQLiteDatabase readableDB = db.getReadableDatabase();
        Cursor cursor = readableDB.query(Field.ContactInfo.TABLE_NAME, null,
                Field.ContactInfo.MOBILE + " =?", new String[]{mobileNumber}, null, null, null);
        ContactInfo contactInfo = null;
        if (cursor != null) {
            if (cursor.getCount() >= 1) {
                cursor.moveToFirst();
                contactInfo = new ContactInfo();
                contactInfo.setName(cursor.getString(1));
                contactInfo.setMobile(cursor.getString(2));
                contactInfo.setPublicKey(cursor.getString(3));
                contactInfo.setRegistrationId(cursor.getString(4));
                contactInfo.setTime(Long.parseLong(cursor.getString(5)));
                contactInfo.setUnreadNotification(cursor.getInt(6));
                contactInfo.setSendMessageOption(cursor.getInt(7));
            }
            cursor.close();
        }
        return contactInfo;
    }

    /**
     * With no ORDER BY, rows come back in SQLite's unspecified order; chat columns are read by
     * positions 0 to 3 as created.
     */
    public List<Chat> getChat(String mobile) {
        List<Chat> chats = new ArrayList<Chat>();
        SQLiteDatabase readableDB = db.getReadableDatabase();
        Cursor cursor = readableDB.query(Field.Chat.TABLE_NAME, null,
                Field.Chat.MOBILE + " =?", new String[]{mobile}, null, null, null);
        if (cursor != null && cursor.getCount() >= 1) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Chat chat = new Chat();
                chat.setMobile(cursor.getString(0));
                chat.setMessage(cursor.getString(1));
                chat.setTime(Long.parseLong(cursor.getString(2)));
                chat.setInOut(cursor.getInt(3));
                chats.add(chat);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return chats;
    }

    /**
     * Returns an empty string, not null, when the mobile is not stored.
     */
    public String getNameFromMobileNumber(String mobileNumber) {
        String name = "";
        SQLiteDatabase readableDB = db.getReadableDatabase();
        Cursor cursor = readableDB.query(Field.ContactInfo.TABLE_NAME,
                new String[]{Field.ContactInfo.NAME},
                Field.ContactInfo.MOBILE + " =?", new String[]{mobileNumber},
                null, null, null);
        if (cursor != null) {
            if (cursor.getCount() >= 1) {
                cursor.moveToFirst();
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * A purchase skips the limit. Otherwise an expired window is reset first, and sending stays
     * allowed up to 100 counted messages: a count of 99 passes and 100 is refused.
     */
    public boolean isAbleToSendMessage() {
        if (PrefHelper.getBoolean("IS_PRODUCT_PURCHASED", false)) {
            return true;
        }
        checkForResetCounter();
        if (PrefHelper.getInt("KEY_MESSAGE_SEND_COUNT", 0) > 99) {
            return false;
        }
        return true;
    }

    /**
     * Running the reset check first means the first send of a new window starts again from 1
     * instead of adding to the old count.
     */
    private void updateMessageSendCounter() {
        checkForResetCounter();
        PrefHelper.setInt("KEY_MESSAGE_SEND_COUNT", PrefHelper.getInt("KEY_MESSAGE_SEND_COUNT", 0) + 1);
    }

    // Resets the free message counter once 30 days have passed since the stored date
    private void checkForResetCounter() {
        Calendar calendar = Calendar.getInstance();
        long lastDate = PrefHelper.getLong("KEY_DATE", 0);
        // A missing date (0) starts the first window now, with the counter at zero.
        if (lastDate == 0) {
            PrefHelper.setLong("KEY_DATE", calendar.getTimeInMillis());
            PrefHelper.setInt("KEY_MESSAGE_SEND_COUNT", 0);
        } else {
            // Dividing by 1000 turns elapsed milliseconds into seconds, the unit of the threshold
            // below.
            long timeDiff = (calendar.getTimeInMillis() - lastDate) / 1000;
            Debug.trace("TAG", "Time Diff : " + timeDiff);
            if (timeDiff >= 2592000L) {
                // The new window starts at the moment of reset, not at the end of the previous
                // window, so windows shift with usage.
                PrefHelper.setLong("KEY_DATE", calendar.getTimeInMillis());
                PrefHelper.setInt("KEY_MESSAGE_SEND_COUNT", 0);
            }
        }
    }
}
