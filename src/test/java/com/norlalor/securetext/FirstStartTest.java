/*
 * Robolectric tests of first launch, following the setup chain in order: splash, password
 * creation, profile, key size, drawing, how-to-use, then contacts. Each test starts from
 * TestSupport.freshInstall() and presets in PrefHelper whatever earlier steps would have stored,
 * so each screen can be tested alone. The helpers at the end type passwords and draw enough points
 * to finish the canvas. They also check that a screen either refused the input or moved on and
 * finished.
 */
package com.norlalor.securetext;

import static com.norlalor.securetext.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norlalor.securetext.db.CountryDatabaseHelper;
import com.norlalor.securetext.stub.StubServer;
import com.norlalor.securetext.utility.CanvasView;
import com.norlalor.securetext.utility.KeyStorageUtility;
import com.norlalor.securetext.utility.PrefHelper;
import com.norlalor.securetext.utility.RSAUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartLooksUpCountryRegistersAndAsksForPassword() throws Exception {
        StubServer server = new StubServer();
        // The country lookup is pointed at the local stub server. The GCM singleton field is
        // opened by reflection so that a failing instance can be put in later.
        BaseConstant.COUNTRY_URL = server.url("/ip2c");
        Field gcm = GoogleCloudMessaging.class.getDeclaredField("instance");
        gcm.setAccessible(true);
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The splash works in the background and finishes when done, so the test waits for
            // that.
            idleUntil(() -> splash.isFinishing());
            // Afterwards the country database exists, and the country code "IN" and a registration
            // id are stored. With no password set, the lock opens in mode 1.
            assertTrue(app.getDatabasePath("country.db").isFile());
            assertEquals("IN", PrefHelper.getString("key_country_code", null));
            assertNotNull(PrefHelper.getString("REGISTRATIONID", null));
            assertEquals(1, assertStarted(splash, PasswordActivity.class).getIntExtra("EXTRA_MODE", 0));

            PrefHelper.setString("KEY_PASSWORD", "secret");
            // With a password stored, the lock opens in mode 2 already during setup, with no
            // waiting.
            Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertEquals(2, assertStarted(again, PasswordActivity.class).getIntExtra("EXTRA_MODE", 0));

            // Registration is cleared and the GCM instance replaced by one whose register throws.
            // The splash still goes on to the lock, and no id is stored.
            PrefHelper.setString("REGISTRATIONID", null);
            gcm.set(null, new GoogleCloudMessaging() {
                public String register(String... ids) throws IOException {
                    throw new IOException("AUTHENTICATION_FAILED");
                }
            });
            Activity failed = Robolectric.buildActivity(SplashActivity.class).setup().get();
            idleUntil(() -> failed.isFinishing());
            assertStarted(failed, PasswordActivity.class);
            assertNull(PrefHelper.getString("REGISTRATIONID", null));
            // With both Wi-Fi and mobile disconnected, the splash starts nothing and shows the
            // internet alert.
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
                shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, false, NetworkInfo.State.DISCONNECTED));
            }
            Activity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertNull(shadowOf(offline).getNextStartedActivity());
            assertNull(PrefHelper.getString("REGISTRATIONID", null));
            assertEquals(app.getString(R.string.str_alert_internet),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // Restored to null so later tests do not get the failing instance.
            gcm.set(null, null);
            server.stop();
        }
    }

    @Test
    public void createPasswordRefusesEmptyAndMismatchThenOpensProfile() {
        // Mode 1 refuses an empty password, then a pair differing only in case, storing nothing.
        // Matching entries store the password and open the profile.
        PasswordActivity a = password(1, "", "");
        assertRefused(a, "Please enter password");
        type(a, "secret", "secreT");
        assertRefused(a, "Password does not match");
        assertNull(PrefHelper.getString("KEY_PASSWORD", null));
        type(a, "secret", "secret");
        assertEquals("secret", PrefHelper.getString("KEY_PASSWORD", null));
        assertStarted(a, ProfileActivity.class);
    }

    @Test
    public void unlockGoesToFirstUnfinishedStep() {
        PrefHelper.setString("KEY_PASSWORD", "secret");
        // Unlock goes to the first step not yet done. No MY_NAME gives the profile, a name without
        // KEY_KEY_GENERATED gives key size, and both give contacts.
        assertRefused(password(2, "wrong", null), "Wrong password");
        assertStarted(password(2, "secret", null), ProfileActivity.class);
        PrefHelper.setString("MY_NAME", "Asha");
        assertStarted(password(2, "secret", null), KeySizeActivity.class);
        PrefHelper.setBoolean("KEY_KEY_GENERATED", true);
        assertStarted(password(2, "secret", null), MainActivity.class);
    }

    @Test
    public void relockReturnsOkOnlyForRightPasswordAndBackLeavesTheApp() {
        PrefHelper.setString("KEY_PASSWORD", "secret");
        // the lock screen closes without unlocking: the contacts ask again
        var main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().pause();
        Intent lock = shadowOf(main.get()).getNextStartedActivity();
        shadowOf(main.get()).receiveResult(lock, Activity.RESULT_CANCELED, null);
        assertNotNull(shadowOf(main.resume().get()).getNextStartedActivity());
        // In mode 3 a wrong password keeps the screen open without RESULT_OK.
        PasswordActivity a = password(3, "wrong", null);
        assertRefused(a, "Wrong password");
        assertNotEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Back does not finish the lock; it starts the home screen, still with no OK result.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The right password returns RESULT_OK and finishes.
        type(a, "secret", null);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void profileListsCountriesPreselectsDetectedAndStoresInternationalNumber() throws Exception {
        // Copies the country database directly, without going through the splash.
        new CountryDatabaseHelper(app).createDataBase();
        PrefHelper.setString("key_country_code", "IN");
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Spinner countries = a.findViewById(R.id.countrySpinner);
        // 242 countries are listed, and the stored code "IN" preselects "India (+91)".
        assertEquals(242, countries.getCount());
        assertEquals("India (+91)", countries.getSelectedItem());
        EditText name = a.findViewById(R.id.nameEditText);
        EditText mobile = a.findViewById(R.id.mobileEditText);
        // Next needs both fields. The mobile is stored with the selected dialling code, so
        // "9876543210" becomes "+919876543210".
        a.findViewById(R.id.nextButton).performClick();
        assertRefused(a, "Please enter name and mobile number");
        name.setText("Asha");
        a.findViewById(R.id.nextButton).performClick();
        assertRefused(a, "Please enter name and mobile number");
        mobile.setText("9876543210");
        a.findViewById(R.id.nextButton).performClick();
        assertEquals("Asha", PrefHelper.getString("MY_NAME", null));
        assertEquals("+919876543210", PrefHelper.getString("MY_MOBILE", null));
        assertStarted(a, KeySizeActivity.class);
    }

    @Test
    public void keySizeStoresChoiceAndDoneOpensDrawing() {
        KeySizeActivity a = Robolectric.buildActivity(KeySizeActivity.class).setup().get();
        // The first size row stores 512 and gets the tick, while the fourth row stays without one.
        a.findViewById(R.id.f1).performClick();
        assertEquals(512, PrefHelper.getInt("KEY_SIZE", 0));
        ImageView tick = a.findViewById(R.id.imageView1);
        assertEquals(R.drawable.ic_action_accept_white, shadowOf(tick.getDrawable()).getCreatedFromResId());
        assertNull(((ImageView) a.findViewById(R.id.imageView4)).getDrawable());
        // Done is handled and opens the drawing screen.
        assertTrue(a.onOptionsItemSelected(menu(a).findItem(R.id.done)));
        assertStarted(a, UserInputActivity.class);
    }

    @Test
    public void drawingMakesKeyPairAndSharedKeyFile() throws Exception {
        // Profile, registration id and a 512-bit size are preset so that drawing can build the key
        // file.
        PrefHelper.setString("MY_NAME", "Asha");
        PrefHelper.setString("MY_MOBILE", "+919876543210");
        PrefHelper.setString("REGISTRATIONID", "reg-1");
        PrefHelper.setInt("KEY_SIZE", 512);
        // The first drawing generates the key pair, sets KEY_KEY_GENERATED and writes
        // <name>_public.key as name~~mobile~~key~~registration id, then shows how-to-use.
        assertStarted(draw(), HowToUseActivity.class);
        String key = KeyStorageUtility.getInstance().getPublicKey();
        assertNotNull(key);
        assertTrue(PrefHelper.getBoolean("KEY_KEY_GENERATED", false));
        File shared = new File(Environment.getExternalStorageDirectory(), "Asha_public.key");
        assertEquals("Asha~~+919876543210~~" + key + "~~reg-1", new String(Files.readAllBytes(shared.toPath())));
        // Round trip: encrypt with the stored public key, then decrypt the Base64 text with
        // RSAUtil, which must hold the matching private key.
        byte[] cipher = RSAUtil.getInstance().encrypt("hello", key);
        assertEquals("hello", RSAUtil.getInstance().decrypt(Base64.encodeToString(cipher, Base64.DEFAULT)));
        // A second drawing, with keys already generated, goes straight to contacts.
        assertStarted(draw(), MainActivity.class);
    }

    @Test
    public void howToUseShowsSixSlidesAndSkipOpensContacts() {
        // Recreated before checking, so the pager must rebuild its six pages after a configuration
        // change.
        HowToUseActivity a = Robolectric.buildActivity(HowToUseActivity.class).setup().recreate().get();
        ViewPager pager = a.findViewById(R.id.howToUsePager);
        assertEquals(6, pager.getAdapter().getCount());
        ImageView first = (ImageView) pager.getChildAt(0);
        assertEquals(R.drawable.how_to_use_1, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertTrue(a.onOptionsItemSelected(menu(a).findItem(R.id.skip)));
        assertStarted(a, MainActivity.class);
    }

    private UserInputActivity draw() {
        UserInputActivity a = Robolectric.buildActivity(UserInputActivity.class).setup().get();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        // Dismisses the drawing hint; that same dialog object is later used to spot when a new
        // dialog appears.
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CanvasView canvas = a.findViewById(R.id.myCanvasView);
        long t = SystemClock.uptimeMillis();
        // Feeds events until a different dialog shows, capped at 1000. Every 50th event is
        // ACTION_DOWN and the rest are ACTION_MOVE, at x = i % 300 and y = i / 3. CanvasView
        // records both kinds and needs 200, so completion comes at i = 199.
        for (int i = 0; i < 1000 && ShadowAlertDialog.getLatestAlertDialog() == hint; i++) {
            int action = i % 50 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, i % 300, i / 3f, 0));
        }
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(hint, done);
        // Confirms the finish dialog and runs the main looper so the work it posts completes.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * EXTRA_MODE selects the lock's behaviour, which these tests use as 1 create, 2 unlock and 3
     * relock.
     */
    private PasswordActivity password(int mode, String text, String confirm) {
        Intent intent = new Intent(app, PasswordActivity.class).putExtra("EXTRA_MODE", mode);
        PasswordActivity a = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        type(a, text, confirm);
        return a;
    }

    private static void type(PasswordActivity a, String text, String confirm) {
        ((EditText) a.findViewById(R.id.passwordEditText)).setText(text);
        // A null confirm leaves the second field untouched, for the modes that do not use it.
        if (confirm != null) {
            ((EditText) a.findViewById(R.id.confirmPasswordEditText)).setText(confirm);
        }
        a.findViewById(R.id.doneButton).performClick();
    }

    /**
     * Refused means the given toast is the latest one, nothing was started and the screen stays
     * open.
     */
    private static void assertRefused(Activity a, String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    /**
     * Returns the started intent so callers can check its extras.
     */
    private static Intent assertStarted(Activity a, Class<?> next) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        assertTrue(a.isFinishing());
        return intent;
    }

    private Menu menu(Activity a) {
        // Lets the activity fill a fake menu so items can be selected by id.
        Menu menu = new RoboMenu(app);
        a.onCreateOptionsMenu(menu);
        return menu;
    }
}
