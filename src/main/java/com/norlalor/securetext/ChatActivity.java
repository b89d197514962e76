/*
 * Shows one conversation with a single contact, whose mobile, name, public key and push
 * registration id come from the launching intent. To send, the text is encrypted with the
 * contact's public key and Base64-encoded. It then goes out by SMS or as a GCM push, following the
 * contact's own option or the default one, and addOwnCopy stores a copy. Incoming messages for
 * this contact arrive through MyCustomReceiver, which is registered only between onResume and
 * onPause. The state field works with PasswordActivity to ask for the password again after the app
 * was left, and a BillingProcessor handles the purchase that lifts the message limit.
 */
package com.norlalor.securetext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.norlalor.securetext.adapter.ChatAdapter;
import com.norlalor.securetext.db.AccessDB;
import com.norlalor.securetext.model.Chat;
import com.norlalor.securetext.utility.Debug;
import com.norlalor.securetext.utility.HttpClientAndGsonHelper;
import com.norlalor.securetext.utility.KeyStorageUtility;
import com.norlalor.securetext.utility.PrefHelper;
import com.norlalor.securetext.utility.RSAUtil;
import com.norlalor.securetext.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity {

	private ListView chatListView;
	private EditText messageEditText;
	private Button sendButton;
	private ChatAdapter chatAdapter;
	private String mobile, name, publicKey, regId;
	private BillingProcessor bp;
	private MyCustomReceiver myReceiver;
	private IntentFilter intentFilter;
	// 0: normal, 1: left the app, 3: verifying password
	private int state = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4285f4")));
		mobile = getIntent().getStringExtra("extra_mobile");
		name = getIntent().getStringExtra("extra_name");
		publicKey = getIntent().getStringExtra("extra_public_key");
		regId = getIntent().getStringExtra("extra_reg_id");
		setTitle(name);

		chatListView = (ListView) findViewById(R.id.chatListView);
		messageEditText = (EditText) findViewById(R.id.messageEditText);
		sendButton = (Button) findViewById(R.id.sendButton);
		// The contact's unread count is cleared before its chat list is loaded, because opening
		// the screen counts as reading.
		AccessDB.getInstance().resetUnreadNotification(mobile);
		chatAdapter = new ChatAdapter(this, AccessDB.getInstance().getChat(mobile), name);
		chatListView.setAdapter(chatAdapter);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		myReceiver = new MyCustomReceiver();
		intentFilter = new IntentFilter("com.example.securetext.message.receive");
		// The billing processor is built only while no purchase is recorded. Otherwise bp stays
		// null, and the limit dialog's button then does nothing.
		if(!PrefHelper.getBoolean("IS_PRODUCT_PURCHASED", false)) {
			initInAppPurchase();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseConstant.isAnyActivityInFront = true;
		registerReceiver(myReceiver, intentFilter);
		// Coming back from outside the app: ask for the password again
		if(state == 1) {
			// State 3 stops the onPause that runs as PasswordActivity comes up from turning the
			// state back into 1. A successful unlock then sets 0 in onActivityResult, so the next
			// onResume does not ask again.
			state = 3;
			Intent intent = new Intent(this, PasswordActivity.class);
			intent.putExtra("EXTRA_MODE", 3);
			startActivityForResult(intent, 0);
		} else {
			state = 0;
		}
	}

	@Override
	protected void onPause() {
		BaseConstant.isAnyActivityInFront = false;
		// This pairs with the registerReceiver in onResume, so broadcasts only reach a visible
		// screen.
		unregisterReceiver(myReceiver);
		super.onPause();
		// Only a pause from the normal state counts as leaving. For example, going home changes 0
		// to 1, while the pause caused by the password screen leaves 3 unchanged.
		if(state == 0) {
			state = 1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android calls this before onResume on return. RESULT_OK gives 0, and any other result
		// gives 1, so onResume asks for the password again.
		state = resultCode == RESULT_OK ? 0 : 1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_chat, menu);
		// Option -1, the value given to newly exchanged contacts, leaves neither item checked.
		int option = AccessDB.getInstance().getSendMessageOption(mobile);
		if(option == 0) {
			menu.findItem(R.id.normalMessage).setChecked(true);
		} else if(option == 1) {
			menu.findItem(R.id.internetMessage).setChecked(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.normalMessage || item.getItemId() == R.id.internetMessage) {
			item.setChecked(true);
			// The per-contact option is stored as 0 for SMS and 1 for internet, which sendMessage
			// reads back.
			AccessDB.getInstance().updateContactInformation(mobile, item.getItemId() == R.id.normalMessage ? 0 : 1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void sendMessage() {
		final String text = messageEditText.getText().toString();
		// Input that is empty or only whitespace is ignored without any message.
		if(text.trim().length() == 0) {
			return;
		}
		if(!AccessDB.getInstance().isAbleToSendMessage()) {
			showLimitDialog();
			return;
		}
		int option = AccessDB.getInstance().getSendMessageOption(mobile);
		// -1 means the contact has no choice of its own, so the global preference decides, and
		// that preference falls back to 1 (internet).
		if(option == -1) {
			option = PrefHelper.getInt("KEY_MESSAGE_SEND_OPTION", 1);
		}
		byte[] cipherText = RSAUtil.getInstance().encrypt(text, publicKey);
		// A null result from encrypt ends the send, and the typed text stays in the box.
		if(cipherText == null) {
			Toast.makeText(getApplicationContext(), "Sorry, message is too long for the key", Toast.LENGTH_SHORT).show();
			return;
		}
		String encrypted = Base64.encodeToString(cipherText, Base64.DEFAULT);
		if(option == 0) {
			SmsManager smsManager = SmsManager.getDefault();
			// The "~~" prefix goes before the Base64 text. divideMessage splits the result into as
			// many SMS parts as it needs, and more than one part requires the multipart call.
			ArrayList<String> parts = smsManager.divideMessage("~~" + encrypted);
			if(parts.size() > 1) {
				smsManager.sendMultipartTextMessage(mobile, null, parts, null, null);
			} else {
				smsManager.sendTextMessage(mobile, null, parts.get(0), null, null);
			}
			// The copy is stored right after handing the message to SmsManager, since no sent or
			// delivery intents are passed.
			addOwnCopy(text);
		} else if(Utility.checkInternetAvailable(this)) {
			sendPush(encrypted, text);
		}
	}

	private void sendPush(String encrypted, final String text) {
		Map<String, Object> data = new HashMap<String, Object>();
		// The payload is the sender's own mobile, then "~~", then the ciphertext, for example
		// "+12345~~" followed by the Base64 text.
		data.put("message", PrefHelper.getString("MY_MOBILE", "") + "~~" + encrypted);
		Map<String, Object> body = new HashMap<String, Object>();
		// The push is addressed to exactly one registration id, the contact's.
		body.put("registration_ids", new String[] { regId });
		body.put("data", data);
		StringEntity entity = new StringEntity(HttpClientAndGsonHelper.getInstance().getGson().toJson(body), "UTF-8");
		// GCM expects the server key in an Authorization header of the form "key=" followed by the
		// key.
		Header[] headers = { new BasicHeader("Authorization", "key=" + BaseConstant.GCM_API_KEY) };
		HttpClientAndGsonHelper.getInstance().getClient().post(this, BaseConstant.GCM_SEND_URL, headers,
				entity, "application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						try {
							// The reply's "success" field counts delivered messages. A value of 1
							// stores the copy, while 0, or a missing field that throws
							// JSONException, ends at the "not sent" toast.
							if(new JSONObject(new String(response)).getInt("success") > 0) {
								addOwnCopy(text);
								return;
							}
						} catch (JSONException e) {
							Debug.trace("PUSH", "Bad answer : " + e.getMessage());
						}
						Toast.makeText(getApplicationContext(), "Sorry, message not sent", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
						Toast.makeText(getApplicationContext(), "Sorry, message not sent", Toast.LENGTH_SHORT).show();
					}
				});
	}

	// Keeps a copy encrypted with our own public key, so that ChatAdapter can show it
	private void addOwnCopy(String text) {
		Chat chat = new Chat();
		chat.setMobile(mobile);
		chat.setMessage(Base64.encodeToString(RSAUtil.getInstance().encrypt(text,
				KeyStorageUtility.getInstance().getPublicKey()), Base64.DEFAULT));
		chat.setTime(Calendar.getInstance().getTimeInMillis());
		chat.setInOut(1);
		// 1 marks the line as sent, matching Chat's inOut convention.
		AccessDB.getInstance().addChat(chat, false);
		chatAdapter.add(chat);
		// The box is cleared only after a copy is stored, so a failed push leaves the text there
		// to retry.
		messageEditText.setText("");
	}

	private void showLimitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.str_send_message_limit)
		.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The purchase is started only when initInAppPurchase ran in onCreate.
				if(bp != null)
					bp.purchase(ChatActivity.this, "norlalor.securetext.unlimited");
			}
		});
		builder.show();
	}

	private void initInAppPurchase() {
		bp = new BillingProcessor(this, BaseConstant.LICENSE_KEY, new BillingProcessor.IBillingHandler() {

			@Override
			public void onProductPurchased(String productId, TransactionDetails details) {
				PrefHelper.setBoolean("IS_PRODUCT_PURCHASED", true);
			}

			@Override
			public void onPurchaseHistoryRestored() {

			}

			@Override
			public void onBillingInitialized() {
				// Once billing is ready, owned purchases are reloaded, and the stored flag is set
				// from whether the product is owned.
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
		// bp exists only if initInAppPurchase ran, so the null check covers the already-purchased
		// case.
		if(bp != null)
			bp.release();
		super.onDestroy();
	}

	public class MyCustomReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other contacts are ignored here.
			if(mobile.equals(intent.getStringExtra("mobile"))) {
				Chat chat = new Chat();
				chat.setMobile(mobile);
				chat.setMessage(intent.getStringExtra("message"));
				chat.setTime(intent.getLongExtra("time", 0));
				chat.setInOut(intent.getIntExtra("inout", 0));
				chatAdapter.add(chat);
				// The unread count is reset because the new line is already shown on screen.
				AccessDB.getInstance().resetUnreadNotification(mobile);
			}
		}
	}
}
