/*
 * Runs an NFC key swap: while this screen is in the foreground it beams the user's own contact
 * card and takes in cards from other devices. Each card is a single MIME record holding name,
 * mobile number, public key and registration ID, joined by "~~". Cards that arrive either in the
 * launching intent (read in onResume) or through foreground dispatch (onNewIntent) are parsed by
 * getPublicKey and saved as a contact. The state field, together with a delayed check in onResume,
 * asks for the password again when the screen comes back from being left, but not after an NFC
 * delivery.
 */
package com.norlalor.securetext;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.norlalor.securetext.db.AccessDB;
import com.norlalor.securetext.model.ContactInfo;
import com.norlalor.securetext.utility.Debug;
import com.norlalor.securetext.utility.KeyStorageUtility;
import com.norlalor.securetext.utility.PrefHelper;

import java.util.Calendar;

public class NFCActivity extends Activity implements
		NfcAdapter.OnNdefPushCompleteCallback {
	private TextView msgTextView;
	private static final String TAG = "stickynotes";
	/**
	 * Null on devices without NFC, in which case onCreateOptionsMenu adds no menu.
	 */
	NfcAdapter mNfcAdapter;
	// 0 = idle, 1 = paused, 3 = password screen shown
	private int state = 0;

	// PendingIntent for NFC intents
	PendingIntent mNfcPendingIntent;

	// Key exchange NFC intents
	IntentFilter[] mNdefExchangeFilters;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		setContentView(R.layout.activity_nfc);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#4285f4")));
		state = 0;
		setTitle("NFC Key Share");
		msgTextView = (TextView) findViewById(R.id.msgTextView);
		// Handle all of our received NFC intents in this activity.
		mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// Intent filters for receiving NDEF messages
		IntentFilter ndefDetected = new IntentFilter(
				NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			// Foreground dispatch only accepts NDEF messages with this MIME type, which is the
			// same type getKeyAsNdef writes, so only this app's cards are delivered here.
			ndefDetected.addDataType("application/com.example.securetext");
		} catch (IntentFilter.MalformedMimeTypeException e) {
		}
		mNdefExchangeFilters = new IntentFilter[] { ndefDetected };
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		// If we were started by a received NDEF intent, process it
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			// The same parsing as onNewIntent, for the case where an NFC delivery started this
			// activity.
			NdefMessage[] messages = getNdefMessages(getIntent());

			if (messages != null && messages.length > 0
					&& messages[0].getRecords().length > 0) {
				byte[] payload = messages[0].getRecords()[0].getPayload();
				getPublicKey(new String(payload));
			}
			// Clear the intent so we don't process it twice
			setIntent(new Intent());
		}
		// Enter key exchange mode
		enableNdefExchangeMode();
		// enableNdefExchangeMode must run on every resume, because the push message is rebuilt
		// from the current preferences each time.
		mNfcAdapter.setOnNdefPushCompleteCallback(this, this);
		// The 500 ms delay gives onNewIntent time to reset state to 0 after an NFC delivery. Trace
		// one: the user leaves the screen (onPause sets 0 to 1) and comes back, state is still 1,
		// so the password screen opens. Trace two: a beam arrives, which pauses the screen (0 to
		// 1), then onNewIntent sets 0, so there is no prompt.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (state == 1) {
					state = 3;
					Intent showPassword = new Intent(NFCActivity.this,
							PasswordActivity.class);
					// Mode 3 is the value this activity uses to ask PasswordActivity for a
					// re-check; its result comes back through onActivityResult.
					showPassword.putExtra("EXTRA_MODE", 3);
					startActivityForResult(showPassword, 0);
				} else
					state = 0;
			}
		}, 500);
	}

	@Override
	protected synchronized void onPause() {
		super.onPause();
		Debug.trace("NFC", "On Pause");
		// Only idle becomes paused. While the password screen is showing, state stays 3, so the
		// pause that screen causes does not queue a second prompt.
		if (state == 0)
			state = 1;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Debug.trace("NFC", "On New Intent");
		// Marks this pause and resume as NFC-driven, so the delayed check in onResume does not
		// show the password screen.
		state = 0;
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			NdefMessage[] msgs = getNdefMessages(intent);
			if (msgs != null && msgs.length > 0
					&& msgs[0].getRecords().length > 0) {
				String str = new String(msgs[0].getRecords()[0].getPayload());
				getPublicKey(str);
			}
		}
	}

	private NdefMessage getKeyAsNdef() {
		final String myName = PrefHelper.getString("MY_NAME", "");
		final String myNumber = PrefHelper.getString("MY_MOBILE", "");
		final String myPublicKey = KeyStorageUtility.getInstance().getPublicKey();
		final String myRegId = PrefHelper.getString("REGISTRATIONID", "");
		// For example, name "Ann", mobile "555" and regId "" give "Ann~~555~~<key>~~". The empty
		// last field is kept by the split in getPublicKey.
		byte[] textBytes = (myName + "~~" + myNumber + "~~" + myPublicKey + "~~" + myRegId)
				.getBytes();
		NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				"application/com.example.securetext".getBytes(), new byte[0],
				textBytes);
		return new NdefMessage(new NdefRecord[] { textRecord });
	}

	NdefMessage[] getNdefMessages(Intent intent) {
		// Parse the intent
		NdefMessage[] msgs = null;
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			// Foreground dispatch delivers the parsed NDEF messages as Parcelables in this extra;
			// each one is cast back to NdefMessage.
			Parcelable[] rawMsgs = intent
					.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs != null) {
				msgs = new NdefMessage[rawMsgs.length];
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage) rawMsgs[i];
				}
			} else {
				// Unknown tag type
				byte[] empty = new byte[] {};
				// This fake record has an empty payload, which holds no "~~", so getPublicKey
				// ignores it.
				NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN,
						empty, empty, empty);
				NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
				msgs = new NdefMessage[] { msg };
			}
		} else {
			Debug.trace(TAG, "Unknown intent.");
			// Any other action closes the screen and returns null; both callers check for null
			// before reading.
			finish();
		}
		return msgs;
	}

	private void enableNdefExchangeMode() {
		// Push our own key and dispatch ACTION_NDEF_DISCOVERED intents here
		mNfcAdapter.enableForegroundNdefPush(this, getKeyAsNdef());
		mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent,
				mNdefExchangeFilters, null);
	}

	private void getPublicKey(final String data) {
		if ((data != null) && data.contains("~~")) {
			// A limit of -1 keeps trailing empty strings, so a card with an empty registration ID
			// still splits into 4 fields.
			String records[] = data.split("~~", -1);
			// A card with fewer than four fields is dropped without notice; fields after the
			// fourth are never read.
			if (records.length < 4) {
				return;
			}
			final String name = records[0];
			final String mobileNo = records[1];
			final String publicKey = records[2];
			final String registrationID = records[3];
			ContactInfo contactInfo = new ContactInfo();
			contactInfo.setName(name);
			contactInfo.setMobile(mobileNo);
			contactInfo.setPublicKey(publicKey);
			contactInfo.setRegistrationId(registrationID);
			contactInfo.setSendMessageOption(-1);
			contactInfo.setTime(Calendar.getInstance().getTimeInMillis());
			contactInfo.setUnreadNotification(0);
			// Each valid card read is stored as a new contact, with the timestamp of when it was
			// read.
			AccessDB.getInstance().addContactInformation(contactInfo);
			msgTextView.setText("Get Public Key From " + name
					+ " Successfully");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mNfcAdapter == null) {
			return super.onCreateOptionsMenu(menu);
		}
		getMenuInflater().inflate(R.menu.activity_nfc, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_settings:
			Intent intent = new Intent(
					android.provider.Settings.ACTION_NFCSHARING_SETTINGS);
			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful password check returns to idle. Any other result sets 1, so the delayed
		// check in the next onResume opens the password screen again.
		state = resultCode == RESULT_OK ? 0 : 1;
	}

	@Override
	public void onNdefPushComplete(NfcEvent event) {
		// Only logged; after a successful beam the push stays enabled and the screen stays open.
		Debug.trace("NFC", "On onNdefPushComplete");
	}

}
