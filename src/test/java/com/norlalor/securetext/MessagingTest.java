/*
 * Robolectric tests of encrypted messaging with one stored contact whose key pair the test holds,
 * so it can decrypt what the app sends. Sending goes by push to a local stub server or by SMS to
 * the shadow SmsManager, chosen by the contact's option or else the default. Receiving is
 * simulated with real SMS PDUs or with a push intent passed to GcmIntentService. Checks read
 * stored chats, unread counts, broadcasts and notifications after each step.
 */
package com.norlalor.securetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.norlalor.securetext.db.AccessDB;
import com.norlalor.securetext.gcm.GcmIntentService;
import com.norlalor.securetext.model.Chat;
import com.norlalor.securetext.model.ContactInfo;
import com.norlalor.securetext.stub.StubServer;
import com.norlalor.securetext.utility.KeyStorageUtility;
import com.norlalor.securetext.utility.PrefHelper;
import com.norlalor.securetext.utility.RSAUtil;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * MOBILE and REG identify the contact, and ME is the user's own number set through
     * profileWithKeys.
     */
    private static final String MOBILE = "+919876543210", REG = "peer-reg-id", ME = "+911234567890";
    /**
     * One day in milliseconds, used to move the start of the quota window.
     */
    private static final long DAY = 86400000L;
    private Application app;
    /**
     * The contact's key pair; only its private half lets the test read what the app encrypted for
     * that contact.
     */
    private KeyPair peer;
    private ContactInfo contact = new ContactInfo();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        app = RuntimeEnvironment.getApplication();
        TestSupport.profileWithKeys("Me", ME);
        peer = TestSupport.contactKeys();
        contact.setName("Peer");
        contact.setMobile(MOBILE);
        contact.setPublicKey(TestSupport.encode(peer));
        contact.setRegistrationId(REG);
        // -1 leaves the choice to the app-wide default.
        contact.setSendMessageOption(-1);
        AccessDB.getInstance().addContactInformation(contact);
        server = new StubServer();
        BaseConstant.GCM_SEND_URL = server.url("/gcm/send");
        // Cleared so each test sees only its own sent SMS.
        sms().clearLastSentTextMessageParams();
        sms().clearLastSentMultipartTextMessageParams();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void chatShowsConversationAndSendsByPushOrSmsPerOption() throws Exception {
        Chat earlier = new Chat();
        earlier.setMobile(MOBILE);
        earlier.setMessage(forMe("earlier"));
        // An incoming chat stored with true raises the contact's unread count to 1. Opening the
        // chat resets it and shows the decrypted text.
        AccessDB.getInstance().addChat(earlier, true);
        assertEquals(1, unread());
        ChatActivity chat = open();
        assertEquals(0, unread());
        assertEquals("Peer", chat.getTitle().toString());
        assertEquals("earlier", row(chat, 0));

        // contact option -1, default option 1: push
        send(chat, "by push");
        TestSupport.idleUntil(() -> chats().size() == 2);
        List<String> pushed = server.messagesFor(REG);
        // One push went to REG, formed as the sender's number, "~~", then the ciphertext, and no
        // SMS was sent.
        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0).startsWith(ME + "~~"));
        assertEquals("by push", TestSupport.decrypt(peer.getPrivate(), pushed.get(0).substring(ME.length() + 2)));
        assertNull(sms().getLastSentTextMessageParams());

        // the contact's own option, set in the chat menu, wins over the default
        Menu menu = new RoboMenu(chat);
        chat.onCreateOptionsMenu(menu);
        // The normal-message item stores 0 for this contact, and 0 sends by SMS.
        chat.onOptionsItemSelected(menu.findItem(R.id.normalMessage));
        assertEquals(0, AccessDB.getInstance().getSendMessageOption(MOBILE));
        send(chat, "by sms");
        TextSmsParams text = sms().getLastSentTextMessageParams();
        assertEquals(MOBILE, text.getDestinationAddress());
        // The SMS text is "~~" followed by the ciphertext, with no number before it, and no
        // further push is made.
        assertTrue(text.getText().startsWith("~~"));
        assertEquals("by sms", TestSupport.decrypt(peer.getPrivate(), text.getText().substring(2)));
        assertEquals(1, server.messagesFor(REG).size());

        List<Chat> stored = chats();
        assertEquals(3, stored.size());
        // Sent messages are stored with inOut 1 and encrypted to the user's own key, so RSAUtil
        // can decrypt them later. Both sends raised the count.
        assertEquals(1, stored.get(1).getInOut());
        assertEquals("by push", RSAUtil.getInstance().decrypt(stored.get(1).getMessage()));
        assertEquals("by sms", RSAUtil.getInstance().decrypt(stored.get(2).getMessage()));
        assertEquals("by sms", row(chat, 2));
        assertEquals(2, PrefHelper.getInt("KEY_MESSAGE_SEND_COUNT", 0));
    }

    @Test
    public void sendSkipsEmptyTextAndKeepsTheQuotaWindow() throws Exception {
        // a 1024-bit contact key: the SMS goes out in parts
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(1024);
        // Generated through the BC provider; adding the contact again with the same mobile
        // replaces its key.
        contact.setPublicKey(TestSupport.encode(peer = generator.generateKeyPair()));
        AccessDB.getInstance().addContactInformation(contact);
        PrefHelper.setInt("KEY_MESSAGE_SEND_OPTION", 0);
        ChatActivity chat = open();
        // Whitespace-only text is neither sent nor stored.
        send(chat, "  ");
        assertTrue(chats().isEmpty());

        PrefHelper.setInt("KEY_MESSAGE_SEND_COUNT", 100);
        // 100 sends in a window that began a day ago hits the limit: an alert shows, no SMS goes
        // out and nothing is stored.
        PrefHelper.setLong("KEY_DATE", System.currentTimeMillis() - DAY);
        send(chat, "over quota");
        assertEquals(app.getString(R.string.str_send_message_limit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(sms().getLastSentMultipartTextMessageParams());
        assertTrue(chats().isEmpty());

        // A window start 31 days back opens a new window, so the message goes out and the count
        // restarts at 1.
        PrefHelper.setLong("KEY_DATE", System.currentTimeMillis() - 31 * DAY);
        send(chat, "new window");
        List<String> parts = sms().getLastSentMultipartTextMessageParams().getParts();
        assertTrue(parts.size() > 1);
        // The parts, joined and stripped of "~~", give the ciphertext back.
        assertEquals("new window", TestSupport.decrypt(peer.getPrivate(), String.join("", parts).substring(2)));
        assertEquals(1, chats().size());
        assertEquals(1, PrefHelper.getInt("KEY_MESSAGE_SEND_COUNT", 0));
    }

    @Test
    public void smsFromKnownNumberIsStoredBroadcastAndNotifiedWhenNothingInFront() throws Exception {
        // A number not among the contacts and text without the "~~" prefix are both ignored. The
        // local "9876543210" matches the stored "+919876543210".
        deliverSms("5550001111", "~~" + forMe("stranger"));
        deliverSms("9876543210", "plain text");
        assertTrue(chats().isEmpty());
        arrives(text -> deliverSms("9876543210", "~~" + forMe(text)));
        // A bare "~~" is still stored, as the third chat, so the next message lands at index 3.
        deliverSms("9876543210", "~~");
        // 95 characters in all, so this arrives as two PDUs (60 + 35) that must be joined. Text
        // that will not decrypt is stored unchanged and decrypts to "".
        String bad = "A".repeat(90) + "~~B";
        deliverSms("9876543210", "~~" + bad);
        assertEquals(bad, chats().get(3).getMessage());
        assertEquals("", RSAUtil.getInstance().decrypt(bad));
    }

    @Test
    public void pushIsHandedToTheServiceStoredBroadcastAndNotified() throws Exception {
        // A push carries the sender's number, "~~", then the ciphertext.
        arrives(text -> deliverPush(MOBILE + "~~" + forMe(text)));
    }

    private interface Delivery {
        void of(String text) throws Exception;
    }

    // Received with no screen in front, then with the chat open
    private void arrives(Delivery delivery) throws Exception {
        // On the first delivery the message is stored as incoming (inOut 0) and still encrypted,
        // and unread goes to 1. It also sends one package-scoped broadcast naming the number and
        // raises one notification.
        delivery.of("while closed");
        assertEquals(0, chats().get(0).getInOut());
        assertEquals("while closed", RSAUtil.getInstance().decrypt(chats().get(0).getMessage()));
        assertEquals(1, unread());
        assertEquals(1, received());
        assertEquals(1, notifications().getActiveNotifications().length);

        notifications().cancelAll();
        // With the chat open, the next message shows as row 1, unread stays 0 and no notification
        // is raised.
        ChatActivity chat = open();
        delivery.of("while open");
        assertEquals("while open", row(chat, 1));
        assertEquals(0, unread());
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    private ChatActivity open() {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("extra_mobile", MOBILE)
                .putExtra("extra_name", "Peer").putExtra("extra_public_key", TestSupport.encode(peer))
                .putExtra("extra_reg_id", REG);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    private String row(ChatActivity chat, int position) {
        ListView list = chat.findViewById(R.id.chatListView);
        // Asks the adapter for the row view directly, so no layout pass is needed.
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.messageTextView)).getText().toString();
    }

    // What the contact's install sends the user: text encrypted with the user's public key
    private String forMe(String text) {
        return Base64.encodeToString(RSAUtil.getInstance().encrypt(text,
                KeyStorageUtility.getInstance().getPublicKey()), Base64.DEFAULT);
    }

    private List<Chat> chats() {
        return AccessDB.getInstance().getChat(MOBILE);
    }

    private int unread() {
        return AccessDB.getInstance().getContactInformation().get(0).getUnreadNotification();
    }

    private long received() {
        // Counts only receive broadcasts that name MOBILE and are limited to this package.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.example.securetext.message.receive".equals(i.getAction())
                        && MOBILE.equals(i.getStringExtra("mobile")) && app.getPackageName().equals(i.getPackage())).count();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    // SMS-DELIVER PDUs of up to 60 characters each: no SMSC, 10-digit address, PID 0, DCS 0, timestamp
    private void deliverSms(String from, String body) throws Exception {
        List<byte[]> pdus = new ArrayList<byte[]>();
        // One PDU per 60-character slice, all sent together in one "pdus" array, as a multipart
        // SMS arrives.
        for (int start = 0; start < body.length(); start += 60) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            // The address length counts digits; 0x81 is the number type for the digits that
            // follow.
            pdu.write(new byte[] { 0, 4, (byte) from.length(), (byte) 0x81 });
            for (int i = 0; i < from.length(); i += 2) {
                // Digits are packed in swapped pairs, so "98" becomes the byte 0x89.
                pdu.write(Integer.parseInt("" + from.charAt(i + 1) + from.charAt(i), 16));
            }
            pdu.write(new byte[] { 0, 0, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0 });
            pdu.write(GsmAlphabet.stringToGsm7BitPacked(body.substring(start, Math.min(body.length(), start + 60))));
            pdus.add(pdu.toByteArray());
        }
        // Sent as an ordered broadcast with no permission, then the main looper runs so the
        // receiver finishes before the checks.
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus.toArray(new byte[0][])), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliverPush(String message) throws Exception {
        // Cleared so the next started service comes from this broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver only starts the service. The test runs its handleIntent directly, then
        // idles the looper for the UI work it posts.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
