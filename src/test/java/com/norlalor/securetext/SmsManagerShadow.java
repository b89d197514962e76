package com.norlalor.securetext;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/** The host's part: a subscription id, which divideMessage asks for, on top of Robolectric's recording shadow. */
@Implements(SmsManager.class)
public class SmsManagerShadow extends ShadowSmsManager {

    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }
}
