/*
 * Discovery fills the device list through deviceFoundReceiver while startExchange waits on a
 * server socket in a background thread. Whichever socket connects, the one made from a tapped
 * device or the one accepted, goes through exchange, which passes the peer's record to storeRecord
 * on the UI thread. Bluetooth must be on before startExchange runs, so onCreate may ask the user
 * first and onActivityResult continues from there. onDestroy unregisters the receiver, stops
 * discovery and closes the server socket.
 */
package com.norlalor.securetext;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlalor.securetext.adapter.BluetoothDeviceAdapter;
import com.norlalor.securetext.db.AccessDB;
import com.norlalor.securetext.model.BluetoothRecord;
import com.norlalor.securetext.model.ContactInfo;
import com.norlalor.securetext.utility.Debug;
import com.norlalor.securetext.utility.KeyStorageUtility;
import com.norlalor.securetext.utility.PrefHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;

/**
 * Key exchange over Bluetooth: waits for a peer on an RFCOMM server socket and connects to the
 * device the user taps; both sides send their own "name~~mobile~~publicKey~~registrationId"
 * record and store the one they read.
 */
public class ExchangeKey extends Activity {

	/**
	 * Both devices listen and connect with the same name and UUID, so either one can find the
	 * other's server socket.
	 */
	private static final String SERVICE_NAME = "SecureTextKeyExchange";
	private static final UUID SERVICE_UUID = UUID.fromString("5f3c8d2e-6a41-4b7e-9c1d-2e8a7b9f0c31");
	private static final int REQUEST_ENABLE_BT = 1;

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDeviceAdapter deviceAdapter;
	private BluetoothServerSocket serverSocket;
	private ListView deviceListView;
	private TextView statusTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_key);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4285f4")));
		setTitle("Exchange Key");
		deviceListView = (ListView) findViewById(R.id.deviceListView);
		statusTextView = (TextView) findViewById(R.id.statusTextView);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Returning here means the receiver is never registered, and onDestroy's null check on
		// bluetoothAdapter matches this.
		if (bluetoothAdapter == null) {
			statusTextView.setText("Bluetooth is not supported in your device.");
			return;
		}
		deviceAdapter = new BluetoothDeviceAdapter(this);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				BluetoothRecord record = (BluetoothRecord) deviceAdapter.getItem(position);
				// Discovery is stopped before connecting because an ongoing discovery slows down
				// or disturbs a new connection.
				bluetoothAdapter.cancelDiscovery();
				statusTextView.setText("Connecting to " + record.getAddress());
				final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(record.getAddress());
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
							socket.connect();
							exchange(socket);
						} catch (IOException e) {
							showStatus("Sorry, not able to connect");
						}
					}
				}).start();
			}
		});
		registerReceiver(deviceFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		if (bluetoothAdapter.isEnabled()) {
			startExchange();
		} else {
			// The user's answer comes back through onActivityResult with REQUEST_ENABLE_BT.
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == RESULT_OK) {
				startExchange();
			} else {
				statusTextView.setText("Please turn on Bluetooth to exchange keys.");
			}
		}
	}

	private void startExchange() {
		statusTextView.setText("Searching for devices...");
		// Each device found arrives as an ACTION_FOUND broadcast at deviceFoundReceiver.
		bluetoothAdapter.startDiscovery();
		try {
			// If listening fails, discovery keeps running, and this device can still connect out
			// to a tapped peer.
			serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
		} catch (IOException e) {
			Debug.trace("BT", "Listen failed : " + e.getMessage());
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// accept is called once, so this device takes part in at most one incoming
					// exchange per startExchange.
					exchange(serverSocket.accept());
				} catch (IOException e) {
					// Closing serverSocket in onDestroy makes accept throw, which ends this thread
					// here.
					Debug.trace("BT", "Accept stopped : " + e.getMessage());
				}
			}
		}).start();
	}

	// Runs off the main thread: sends our record, reads the peer's, then stores it
	private void exchange(BluetoothSocket socket) throws IOException {
		// The record has four fields joined by "~~", for example "A~~+12345~~K~~R" for the name,
		// mobile, public key and registration id.
		String myRecord = PrefHelper.getString("MY_NAME", "") + "~~" + PrefHelper.getString("MY_MOBILE", "")
				+ "~~" + KeyStorageUtility.getInstance().getPublicKey() + "~~" + PrefHelper.getString("REGISTRATIONID", "");
		DataOutputStream output = new DataOutputStream(socket.getOutputStream());
		// writeUTF sends a 2-byte length followed by modified UTF-8, so the peer's readUTF reads
		// exactly one record. An encoding longer than 65535 bytes throws UTFDataFormatException.
		output.writeUTF(myRecord);
		output.flush();
		// Each side writes its own record before reading the peer's, and both sides run the same
		// code.
		final String peerRecord = new DataInputStream(socket.getInputStream()).readUTF();
		socket.close();
		// storeRecord updates statusTextView, so it has to run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				storeRecord(peerRecord);
			}
		});
	}

	private void storeRecord(String data) {
		// The -1 limit keeps trailing empty fields. "A~~+1~~K~~" gives 4 fields with an empty
		// registration id, whereas the default split would drop the empty field, give 3, and
		// reject the record.
		String records[] = data.split("~~", -1);
		if (records.length != 4) {
			statusTextView.setText("Sorry, the received key is not valid");
			return;
		}
		ContactInfo contactInfo = new ContactInfo();
		contactInfo.setName(records[0]);
		contactInfo.setMobile(records[1]);
		contactInfo.setPublicKey(records[2]);
		contactInfo.setRegistrationId(records[3]);
		// -1 makes ChatActivity use the default send option for this contact.
		contactInfo.setSendMessageOption(-1);
		contactInfo.setTime(Calendar.getInstance().getTimeInMillis());
		contactInfo.setUnreadNotification(0);
		AccessDB.getInstance().addContactInformation(contactInfo);
		statusTextView.setText("Get Public Key From " + records[0] + " Successfully");
	}

	private void showStatus(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusTextView.setText(message);
			}
		});
	}

	private BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			deviceAdapter.add(new BluetoothRecord(device.getName(), device.getAddress()));
		}
	};

	@Override
	protected void onDestroy() {
		if (bluetoothAdapter != null) {
			// The receiver was registered only when an adapter existed, so unregistering is
			// guarded the same way.
			unregisterReceiver(deviceFoundReceiver);
			bluetoothAdapter.cancelDiscovery();
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				Debug.trace("BT", "Close failed : " + e.getMessage());
			}
		}
		super.onDestroy();
	}
}
