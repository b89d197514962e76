/*
 * Holds the table and column names shared by DatabaseHelper and AccessDB, one nested class per
 * table, each with a private constructor so it is never instantiated.
 */
package com.norlalor.securetext.db;

public class Field {

    public static class ContactInfo {

        private ContactInfo() {
        }

        public static String TABLE_NAME = "contact_info_table";
        public static String ID = "user_id";
        public static String NAME = "user_name";
        public static String MOBILE = "user_mobile_number";
        public static String PUBLIC_KEY = "user_public_key";
        public static String REGISTRATION_ID = "user_registration_id";
        public static String TIME = "time";
        public static String UNREAD_NOTIFICATION = "unread_notification";
        public static String SEND_MESSAGE_OPTION = "send_message_option";
    }

    public static class Chat {

        private Chat() {
        }

        public static String TABLE_NAME = "chat_table";
        /**
         * This is the same column name as the contact table's MOBILE; its value is what ties a
         * chat row to its contact.
         */
        public static String MOBILE = "user_mobile_number";
        public static String MESSAGE = "user_message";
        public static String TIME = "user_message_time";
        public static String IN_OUT = "message_in_out";
    }
}
