/*
 * Home screen that lists saved contacts, from which the user opens a chat, shares or imports
 * public keys, and picks how messages are sent. The contact list is rebuilt from AccessDB on every
 * onResume, after a successful key import, and whenever the receiver, registered only between
 * onResume and onPause, gets the message-received action. The state field tracks whether the app
 * was left: onPause turns 0 into 1, and the next onResume then asks for the password through
 * PasswordActivity in mode 3. Launching the app's own screens first sets 2 or 3, so returning from
 * them skips the prompt. A BillingProcessor is created only while the unlimited product is not yet
 * recorded as purchased, and it offers that purchase when the contact limit is reached.
 */
package com.norlalor.securetext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.norlalor.securetext.adapter.ContactAdapter;
import com.norlalor.securetext.db.AccessDB;
import com.norlalor.securetext.filechooser.FileDialog;
import com.norlalor.securetext.model.ContactInfo;
import com.norlalor.securetext.utility.Debug;
import com.norlalor.securetext.utility.KeyStorageUtility;
import com.norlalor.securetext.utility.PrefHelper;

import java.io.File;
import java.util.List;

public class MainActivity extends Activity {
	
	private ListView contactListView;
	private TextView noRecordTextView;
	/**
	 * Request code for the file chooser; it must differ from code 0, which the password screen
	 * uses and onActivityResult treats separately.
	 */
	private static final int REQUEST_CODE_OF_IMPORT_FILE = 0x1;
	/**
	 * Stays null when IS_PRODUCT_PURCHASED was already true at creation, which is why
	 * showLimitDialog and onDestroy check for null.
	 */
	private BillingProcessor bp;
	private MyCustomReceiver myReceiver;
	private IntentFilter intentFilter;
	// 0: normal, 1: left the app, 2: opened own screen, 3: verifying password / importing file
	private int state = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4285f4")));
		state = 0;
		contactListView = (ListView) findViewById(R.id.contactListView);
		noRecordTextView = (TextView) findViewById(R.id.noRecordFoundTextView);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Setting 2 before leaving keeps onPause from setting 1, so returning from the
				// chat does not ask for the password.
				state = 2;
				ContactInfo contactInfo = (ContactInfo) adapter.getItemAtPosition(position);
				Intent intent = new Intent(MainActivity.this, ChatActivity.class);
				intent.putExtra("extra_mobile", contactInfo.getMobile());
				intent.putExtra("extra_name", contactInfo.getName());
				intent.putExtra("extra_public_key", contactInfo.getPublicKey());
				intent.putExtra("extra_reg_id", contactInfo.getRegistrationId());
				startActivity(intent);
			}
		});
		myReceiver = new MyCustomReceiver();
		// onReceive checks this same action again before refreshing the list.
		intentFilter = new IntentFilter("com.example.securetext.message.receive");
		if(!PrefHelper.getBoolean("IS_PRODUCT_PURCHASED", false)) {
			initInAppPurchase();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A shared flag, set true while this screen is in front and cleared again in onPause.
		BaseConstant.isAnyActivityInFront = true;
		// Registered here and unregistered in onPause, so each resume and pause pair stays
		// balanced.
		registerReceiver(myReceiver, intentFilter);
		Debug.trace("LOCK", "On Resume");
		// A null or empty result shows the no-record text instead of the list.
		List<ContactInfo> list = AccessDB.getInstance().getContactInformation();
		if (list != null && !list.isEmpty()) {
			noRecordTextView.setVisibility(View.GONE);
			contactListView.setVisibility(View.VISIBLE);
			contactListView.setAdapter(new ContactAdapter(getApplicationContext(), list));
		}
		else {
			noRecordTextView.setVisibility(View.VISIBLE);
			contactListView.setVisibility(View.GONE);
		}
		
		// Coming back from outside the app: ask for the password again
		if(state == 1) {
			state = 3;
			Intent intent = new Intent(this, PasswordActivity.class);
			intent.putExtra("EXTRA_MODE", 3);
			startActivityForResult(intent, 0);
		} else {
			// Any other state, including 2 or 3 after returning from one of the app's own screens,
			// resets to normal.
			state = 0;
		}
	}
	
	@Override
	protected void onPause() {
		BaseConstant.isAnyActivityInFront = false;
		unregisterReceiver(myReceiver);
		super.onPause();
		// Only the normal state becomes 1; states 2 and 3 stay as set by the code that launched
		// another screen.
		if(state == 0) {
			state = 1;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The NFC menu variant is used only when the device reports an NFC adapter.
		NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if(mNfcAdapter == null) {
			getMenuInflater().inflate(R.menu.activity_main_actions_without_nfc, menu);
		} else {
			getMenuInflater().inflate(R.menu.activity_main_actions_with_nfc, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = false;
		if (id == R.id.action_key) {
			showKeyShareOptionDialog();
			result = true;
		}
		else if (id == R.id.sendOption) {
			View v = findViewById(R.id.sendOption);
			showSendMessageOptionMenu(v);
		}
		// The send option leaves result false, so after showing the popup it also falls through to
		// the framework default, whose value is returned.
		return result == true ? result : super.onOptionsItemSelected(item);
	}
	
	private void showSendMessageOptionMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		String m1, m2;
		// The stored value, 0 or 1, matches the group id of the items added below; the default 1
		// highlights Internet Message.
		int option = PrefHelper.getInt("KEY_MESSAGE_SEND_OPTION", 1);
		// The current choice is drawn in the highlight colour through Html.fromHtml, and the other
		// item is added as plain text.
		if(option == 0) {
			m1 = "<font " + "color='#4285f4'>" + "Normal Message" + "</font>";
			m2 = "Internet Message";
			popup.getMenu().add(0, 0, 0, Html.fromHtml(m1));
			popup.getMenu().add(1, 1, 1, m2);
		} else {
			m1 = "Normal Message";
			m2 = "<font " + "color='#4285f4'>" + "Internet Message" + "</font>";
			popup.getMenu().add(0, 0, 0, m1);
			popup.getMenu().add(1, 1, 1, Html.fromHtml(m2));
		}
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Group ids are 0 for normal and 1 for internet, so the group id doubles as the
				// stored option value.
				PrefHelper.setInt("KEY_MESSAGE_SEND_OPTION", item.getGroupId());
				return true;
			}
		});
		
		popup.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For code 0, the password screen, any non-OK result sets 1 so the next onResume asks
		// again; every other case, including the file chooser's code 1, resets to 0.
		state = (requestCode == 0 && resultCode != Activity.RESULT_OK) ? 1 : 0;
		if (requestCode == REQUEST_CODE_OF_IMPORT_FILE && resultCode == Activity.RESULT_OK) {
			// The chooser hands back the picked path in the RESULT_PATH extra.
			boolean result = KeyStorageUtility.getInstance().importPublicKey(data.getStringExtra("RESULT_PATH"));
			if(result) {
				Toast.makeText(getApplicationContext(), "Public key import successfully", Toast.LENGTH_SHORT).show();
				List<ContactInfo> list = AccessDB.getInstance().getContactInformation();
				if (list != null && !list.isEmpty()) {
					noRecordTextView.setVisibility(View.GONE);
					contactListView.setVisibility(View.VISIBLE);
					contactListView.setAdapter(new ContactAdapter(getApplicationContext(), list));
				}
				else {
					noRecordTextView.setVisibility(View.VISIBLE);
					contactListView.setVisibility(View.GONE);
				}
			}
		}
		
	}
	
	private void showKeyShareOptionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share_key)
		.setItems(R.array.share_key_options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					// Options 0, 2 and 3 each add a contact, so they first check the limit and
					// show the purchase dialog when it is reached; option 1 only shares the user's
					// own key.
					if(AccessDB.getInstance().isAbleToAddContact()) {
						state = 2;
						Intent intent = new Intent(MainActivity.this, ExchangeKey.class);
						startActivity(intent);
					}
					else {
						showLimitDialog();
					}
					break;
				case 1:
					try {
						state = 2;
						// The shared file is looked up at the external storage root, named from
						// the MY_NAME preference followed by _public.key.
						File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + PrefHelper.getString("MY_NAME", "") + "_public.key");
						Uri uri = Uri.fromFile(file);
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, "Hello, \n Please import my public key from " + getResources().getString(R.string.app_name) + " application.");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Public key of " + PrefHelper.getString("MY_NAME", ""));
						// The wildcard type lets any app that accepts an attachment appear in the
						// chooser.
						sendIntent.setType("*/*");
						sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
						startActivity(Intent.createChooser(sendIntent, "Send Attachment !:"));
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), "Sorry, activity not found", Toast.LENGTH_SHORT).show();
					}
					break;
					
				case 2:
					if(AccessDB.getInstance().isAbleToAddContact()) {
						// State 3 is set here instead of 2; either value keeps onPause from
						// setting 1 while the chooser is open.
						state = 3;
						Intent intent = new Intent(MainActivity.this, FileDialog.class);
						intent.putExtra("CAN_SELECT_DIR", false);
						intent.putExtra("CAN_SELECT_FILES", true);
						startActivityForResult(intent, REQUEST_CODE_OF_IMPORT_FILE);
					}
					else {
						showLimitDialog();
					}
					break;
					
				case 3:
					if(AccessDB.getInstance().isAbleToAddContact()) {
						state = 2;
						NfcManager tmpNfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
						NfcAdapter tmpAdapter = tmpNfcManager.getDefaultAdapter();
						// Devices without an adapter get a toast instead of the NFC screen.
						if (tmpAdapter != null) {
							Intent intent = new Intent(MainActivity.this, NFCActivity.class);
							startActivity(intent);
						} else {
							Toast.makeText(getApplicationContext(), "NFC is not supported in your device.", Toast.LENGTH_SHORT).show();
						}
					} else {
						showLimitDialog();
					}
					break;

				default:
					break;
				}
			}
		});
		builder.show();
	}
	
	private void showLimitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.str_add_user_limit)
		.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// bp is null when the purchase was already recorded at creation, and then Okay
				// only dismisses the dialog.
				if(bp != null)
					bp.purchase(MainActivity.this, "norlalor.securetext.unlimited");
			}
		});
		builder.show();
	}
	
	private void initInAppPurchase() {
		bp = new BillingProcessor(this, BaseConstant.LICENSE_KEY, new BillingProcessor.IBillingHandler() {
			
			@Override
			public void onProductPurchased(String productId, TransactionDetails details) {
				// Recording the purchase means a later creation of this activity skips billing
				// setup entirely.
				PrefHelper.setBoolean("IS_PRODUCT_PURCHASED", true);
			}
			
			@Override
			public void onPurchaseHistoryRestored() {
				
			}
			
			@Override
			public void onBillingInitialized() {
				// The stored flag changes only when loading owned purchases succeeds.
				if(bp.loadOwnedPurchasesFromGoogle()) {
					PrefHelper.setBoolean("IS_PRODUCT_PURCHASED", bp.isPurchased("norlalor.securetext.unlimited"));
				}
			}
			
			@Override
			public void onBillingError(int errorCode, Throwable error) {
				
			}
		});
	}
	
	@Override
	public void onDestroy() {
		if(bp != null)
			bp.release();
		super.onDestroy();
	}
	
	/**
	 * An inner class, so onReceive can update this activity's list views directly.
	 */
	public class MyCustomReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared case-insensitively against the one used in the intent filter.
			if(intent.getAction().equalsIgnoreCase("com.example.securetext.message.receive")) {
				List<ContactInfo> list = AccessDB.getInstance().getContactInformation();
				if (list != null && !list.isEmpty()) {
					noRecordTextView.setVisibility(View.GONE);
					contactListView.setVisibility(View.VISIBLE);
					contactListView.setAdapter(new ContactAdapter(getApplicationContext(), list));
				}
				else {
					noRecordTextView.setVisibility(View.VISIBLE);
					contactListView.setVisibility(View.GONE);
				}
			}
		}
	}
}
