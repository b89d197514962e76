/*
 * Robolectric tests of the contact side of the app: the contact list, the send-option menu,
 * sharing the user's key file, importing a contact's key from a chosen file, a viewed file,
 * Bluetooth or NFC, and the five-contact free limit. Each test starts from
 * TestSupport.freshInstall() and drives real activities built with Robolectric. Results are
 * checked through AccessDB, PrefHelper, toasts and started intents. The private helpers at the end
 * build contacts, open the key menu, step through the file chooser and play the Bluetooth peer.
 */
package com.norlalor.securetext;

import static com.norlalor.securetext.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.Intent;
import android.net.Uri;
import android.nfc.*;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import com.norlalor.securetext.adapter.BluetoothDeviceAdapter;
import com.norlalor.securetext.db.AccessDB;
import com.norlalor.securetext.filechooser.FileDialog;
import com.norlalor.securetext.model.*;
import com.norlalor.securetext.utility.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Key record as exchanged between installs: name, mobile, public key and registration id
     * joined by "~~". The file, Bluetooth and NFC tests all import it.
     */
    private static final String BOB = "Bob~~+15550001~~KEY-Bob~~reg-Bob";

    @Before
    public void setUp() throws Exception {
        freshInstall();
    }

    @Test
    public void contactList() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ListView list = main.findViewById(R.id.contactListView);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noRecordFoundTextView).getVisibility());
        add("Ann", "+919876543210", 0);
        add("Bob", "+15550001", 3);
        // Bobby reuses Bob's mobile, so the broadcast-driven refresh yields two rows. The second
        // add replaced name, key and id but kept Bob's unread count of 3, and that merged record
        // comes first.
        add("Bobby", "+15550001", 0);
        main.sendBroadcast(new Intent("com.example.securetext.message.receive"));
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        ContactInfo top = (ContactInfo) list.getAdapter().getItem(0);
        assertEquals("Bobby", top.getName());
        assertEquals(3, top.getUnreadNotification());
        // Lookup by local digits: "9876543210" matches the stored "+919876543210" and the stored
        // form is returned, while an unknown number gives null.
        assertEquals("+919876543210", AccessDB.getInstance().isMobileNumberExist("9876543210"));
        assertNull(AccessDB.getInstance().isMobileNumberExist("5551234"));
        // Tapping a row opens the chat with the contact's mobile, name, key and registration id as
        // extras.
        shadowOf(list).performItemClick(0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("+15550001", chat.getStringExtra("extra_mobile"));
        assertEquals("Bobby", chat.getStringExtra("extra_name"));
        assertEquals("KEY-Bobby", chat.getStringExtra("extra_public_key"));
        assertEquals("reg-Bobby", chat.getStringExtra("extra_reg_id"));
    }

    @Test
    public void sendOptionAndShare() throws Exception {
        profileWithKeys("Al", "+9100");
        MainActivity main = start(MainActivity.class, null);
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertNotNull(main.findViewById(R.id.sendOption));
        // The send-option item opens a popup. Picking its first entry stores 0, and it is read
        // against a default of 1 so the check proves a write happened.
        main.onOptionsItemSelected(menu.findItem(R.id.sendOption));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        var normal = popup.getMenu().getItem(0);
        assertEquals("Normal Message", normal.getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(normal);
        assertEquals(0, PrefHelper.getInt("KEY_MESSAGE_SEND_OPTION", 1));
        // Key menu item 1 shares the key. The started intent wraps an ACTION_SEND whose stream is
        // <name>_public.key in external storage, and that file begins with the user's name and
        // mobile.
        keyOption(main, 1);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File key = new File(Environment.getExternalStorageDirectory(), "Al_public.key");
        assertEquals(Uri.fromFile(key), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(Files.readString(key.toPath()).startsWith("Al~~+9100~~"));
    }

    @Test
    public void importKeyFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "keys");
        write(new File(dir, "bob.key"), BOB);
        MainActivity main = start(MainActivity.class, null);
        keyOption(main, 2);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Item 2 asks FileDialog for a file only, with directory selection turned off.
        assertFalse(pick.getBooleanExtra("CAN_SELECT_DIR", true));
        FileDialog dialog = start(FileDialog.class, pick);
        // The chooser opens at the external storage root; "keys/" steps into the folder and "../"
        // steps back out.
        assertEquals(dir.getParent(), text(dialog, R.id.pathTextView));
        tap(dialog, "keys/");
        assertEquals(dir.getPath(), text(dialog, R.id.pathTextView));
        tap(dialog, "../");
        assertEquals(dir.getParent(), text(dialog, R.id.pathTextView));
        tap(dialog, "keys/");
        tap(dialog, "bob.key");
        // Choosing the file finishes the chooser with RESULT_OK, and handing its result to the
        // main screen imports one contact.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        assertEquals(1, ((ListView) main.findViewById(R.id.contactListView)).getCount());
        for (String bad : new String[] {"notes.txt", "bad.key"}) {
            // Cleared so the toast checked below comes from this iteration.
            ShadowToast.reset();
            // Both names fail the same way. "notes.txt" holds a well-formed record for Eve but
            // lacks the .key ending, while "bad.key" has the ending but holds "no key". Neither
            // adds a contact.
            File f = write(new File(dir, bad), bad.endsWith("y") ? "no key" : BOB.replace("Bob", "Eve"));
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", f.getPath()));
            assertEquals("File Not Valid", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, contacts().size());
    }

    @Test
    public void importKeyActivity() throws Exception {
        // The record's last field is emptied, leaving "...~~KEY-Bob~~", and it still imports
        // below.
        File bob = write(new File(Environment.getExternalStorageDirectory(), "bob.key"), BOB.replace("reg-Bob", ""));
        // Before MY_NAME is set, the import is refused.
        assertEquals("Please setup user profile first", text(openKey(bob), R.id.importTextView));
        PrefHelper.setString("MY_NAME", "Al");
        assertEquals("Sorry, file not exist", text(openKey(new File(bob + ".gone")), R.id.importTextView));
        ImportKeyActivity importer = openKey(bob);
        // A readable file first asks for the password in mode 3. Only on RESULT_OK is the key
        // stored and the success text shown.
        Intent password = shadowOf(importer).getNextStartedActivityForResult().intent;
        assertEquals(PasswordActivity.class.getName(), password.getComponent().getClassName());
        assertEquals(3, password.getIntExtra("EXTRA_MODE", 0));
        shadowOf(importer).receiveResult(password, Activity.RESULT_OK, new Intent());
        assertEquals("Public key import successfully", text(importer, R.id.importTextView));
        assertEquals("Bob", contacts().get(0).getName());
        // Contacts C2 to C5 bring the total to five, so a further import shows the contact limit
        // message.
        for (int i = 2; i <= 5; i++) {
            add("C" + i, "+1000" + i, 0);
        }
        assertEquals(importer.getString(R.string.str_add_user_limit), text(openKey(bob), R.id.importTextView));
    }

    @Test
    public void bluetoothExchange() throws Exception {
        // Without Bluetooth support the screen only shows the message. The second start, with
        // support, first asks to enable the adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("Bluetooth is not supported in your device.", text(start(ExchangeKey.class, null), R.id.statusTextView));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        profileWithKeys("Al", "+9100");
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        ExchangeKey ex = start(ExchangeKey.class, null);
        Intent enable = shadowOf(ex).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(bt).setEnabled(true);
        shadowOf(ex).receiveResult(enable, Activity.RESULT_OK, null);
        BluetoothDevice bob = bt.getRemoteDevice("00:11:22:33:44:55");
        // The same device reported twice still gives only one row.
        for (int i = 0; i < 2; i++) {
            ex.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bob));
        }
        ShadowLooper.idleMainLooper();
        ListView devices = ex.findViewById(R.id.deviceListView);
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        // Tapping the row connects to Bob. The app writes its own record first, built from the
        // profile and the stored public key, and Bob answers with BOB.
        String mine = swap(bob.createRfcommSocketToServiceRecord(UUID.randomUUID()), BOB);
        assertEquals("Al~~+9100~~" + KeyStorageUtility.getInstance().getPublicKey() + "~~my-reg-id", mine);
        // The reply is handled off the main thread, so the test waits for the contact to appear.
        idleUntil(() -> contacts().size() == 1);
        assertEquals("KEY-Bob", contacts().get(0).getPublicKey());
        assertEquals("Get Public Key From Bob Successfully", text(ex, R.id.statusTextView));
        // a peer on the server socket sends a malformed record
        BluetoothServerSocket server = ReflectionHelpers.getField(ex, "serverSocket");
        swap(shadowOf(server).deviceConnected(bt.getRemoteDevice("00:11:22:33:44:66")), "Cy~~+15550002");
        idleUntil(() -> text(ex, R.id.statusTextView).endsWith("key is not valid"));
        assertEquals(1, contacts().size());
        BluetoothDeviceAdapter adapter = new BluetoothDeviceAdapter(ex);
        // Addresses that differ only in letter case count as one device.
        adapter.add(new BluetoothRecord("x", "AA:BB:CC:DD:EE:FF"));
        adapter.add(new BluetoothRecord("y", "aa:bb:cc:dd:ee:ff"));
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void nfcExchange() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        profileWithKeys("Al", "+9100");
        MainActivity main = start(MainActivity.class, null);
        // Key menu item 3 opens NFCActivity with the intent the main screen started.
        keyOption(main, 3);
        var nfc = Robolectric.buildActivity(NFCActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // sdk 35 has no Beam: enableForegroundNdefPush records nothing
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(main));
        // The activity registers itself as the foreground push target and as the push-complete
        // callback.
        assertSame(nfc.get(), adapter.getEnabledActivity());
        assertSame(nfc.get(), adapter.getOnNdefPushCompleteCallback());
        // A MIME record of type application/com.example.securetext carrying BOB, delivered as a
        // discovered NDEF intent, imports Bob.
        NdefMessage m = new NdefMessage(NdefRecord.createMime("application/com.example.securetext", BOB.getBytes()));
        nfc.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {m}));
        assertEquals("Get Public Key From Bob Successfully", text(nfc.get(), R.id.msgTextView));
        assertEquals("KEY-Bob", contacts().get(0).getPublicKey());
    }

    @Test
    public void freeLimit() throws Exception {
        // Each of the first five adds is allowed, and after the fifth isAbleToAddContact turns
        // false.
        for (int i = 1; i <= 5; i++) {
            assertTrue(AccessDB.getInstance().isAbleToAddContact());
            add("C" + i, "+1000" + i, 0);
        }
        MainActivity main = start(MainActivity.class, null);
        // Key menu items 0 and 2 start nothing and show the limit dialog instead. Confirming that
        // dialog leaves IS_PRODUCT_PURCHASED false.
        for (int item : new int[] {0, 2}) {
            keyOption(main, item);
            assertNull(shadowOf(main).getNextStartedActivity());
            AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.str_add_user_limit), shadowOf(limit).getMessage().toString());
            limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertFalse(PrefHelper.getBoolean("IS_PRODUCT_PURCHASED", false));
        assertFalse(AccessDB.getInstance().isAbleToAddContact());
        // Marking the product purchased lifts the limit, so item 0 starts an activity again.
        PrefHelper.setBoolean("IS_PRODUCT_PURCHASED", true);
        keyOption(main, 0);
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    private static List<ContactInfo> contacts() {
        return AccessDB.getInstance().getContactInformation();
    }

    /**
     * Key and registration id derive from the name. For example, "Bobby" gives "KEY-Bobby" and
     * "reg-Bobby", which the chat extras are checked against.
     */
    private static void add(String name, String mobile, int unread) {
        ContactInfo c = new ContactInfo();
        c.setName(name);
        c.setMobile(mobile);
        c.setPublicKey("KEY-" + name);
        c.setRegistrationId("reg-" + name);
        c.setUnreadNotification(unread);
        AccessDB.getInstance().addContactInformation(c);
    }

    /**
     * Opens the key menu and clicks the given entry in its dialog. In these tests 1 shares, 2
     * imports a file and 3 opens NFC.
     */
    private static void keyOption(MainActivity main, int item) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.action_key));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void tap(FileDialog dialog, String name) {
        ListView list = dialog.findViewById(R.id.fileListView);
        // Finds the entry by its label in the chooser's adapter; a label that is not listed gives
        // position -1.
        shadowOf(list).performItemClick(((ArrayAdapter) list.getAdapter()).getPosition(name));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ImportKeyActivity openKey(File file) {
        return start(ImportKeyActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File write(File file, String content) throws Exception {
        // Creates any missing parent folders, then writes the text and returns the same file.
        file.getParentFile().mkdirs();
        return Files.writeString(file.toPath(), content).toFile();
    }

    // the peer: reads the app's record, then sends its own
    private static String swap(BluetoothSocket socket, String peer) throws Exception {
        // The sink holds what the app wrote. readUTF and writeUTF share DataOutputStream's
        // two-byte length prefix, so one call reads or writes one whole record.
        var sink = shadowOf(socket).getOutputStreamSink();
        idleUntil(() -> sink.available() > 0);
        String mine = new DataInputStream(sink).readUTF();
        new DataOutputStream(shadowOf(socket).getInputStreamFeeder()).writeUTF(peer);
        return mine;
    }
}
