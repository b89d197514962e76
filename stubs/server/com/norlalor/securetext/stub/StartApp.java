/*
 * Starts the app here, under Robolectric (the device's stand-in): SplashActivity as the launcher
 * starts it, with both outside services on the stand-in server; it follows the app to the screen
 * that it opens and shows that screen. Run with the README's start command.
 */
package com.norlalor.securetext.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norlalor.securetext.BaseConstant;
import com.norlalor.securetext.SplashActivity;
import com.norlalor.securetext.utility.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        BaseConstant.COUNTRY_URL = server.url("/ip2c.php?format=JSON");
        BaseConstant.GCM_SEND_URL = server.url("/gcm/send");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = null;
        for (int i = 0; i < 1000 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("Country detected: " + PrefHelper.getString("key_country_code", null)
                + ", GCM registration id: " + PrefHelper.getString("REGISTRATIONID", null));
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("Now on " + screen.getClass().getSimpleName() + " (EXTRA_MODE "
                + next.getIntExtra("EXTRA_MODE", 0) + "): " + screen.getTitle());
        server.stop();
    }
}
