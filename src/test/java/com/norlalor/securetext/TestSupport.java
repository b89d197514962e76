package com.norlalor.securetext;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.norlalor.securetext.db.AccessDB;
import com.norlalor.securetext.utility.PrefHelper;
import com.norlalor.securetext.utility.RSAUtil;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

/** Shared by the tests: a fresh install per test, waiting on the main looper, and keys. */
public class TestSupport {

    /** Drops the app's singletons, which outlive Robolectric's per-test application. */
    public static void freshInstall() throws Exception {
        for (Class<?> type : new Class<?>[] { AccessDB.class, RSAUtil.class }) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        BaseConstant.isAnyActivityInFront = false;
    }

    /** Runs the main looper until the condition holds, for background threads and HTTP answers. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.call()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** The user's profile and a 512-bit key pair made through the app's own RSAUtil. */
    public static void profileWithKeys(String name, String mobile) throws Exception {
        PrefHelper.setString("MY_NAME", name);
        PrefHelper.setString("MY_MOBILE", mobile);
        PrefHelper.setString("REGISTRATIONID", "my-reg-id");
        PrefHelper.setInt("KEY_SIZE", 512);
        RSAUtil.getInstance().generateKey("[1:2:3, 4:5:6]");
        PrefHelper.setBoolean("KEY_KEY_GENERATED", true);
    }

    /** Another install's key pair, as a contact would have it. */
    public static KeyPair contactKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(512);
        return generator.generateKeyPair();
    }

    public static String encode(KeyPair keys) {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
    }

    /** What the contact's install reads from a Base64 cipher text sent to it. */
    public static String decrypt(PrivateKey key, String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)));
    }
}
