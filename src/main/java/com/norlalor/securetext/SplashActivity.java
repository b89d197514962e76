/*
 * Decides where the app starts. If a push registration ID is already stored, it goes straight to
 * the password screen. Otherwise it first sets up the country database, then fetches the country
 * code, and then registers with Google Cloud Messaging, and only after that moves on. The steps
 * are chained through callbacks: the HTTP result, whether it succeeds or fails, leads to the
 * registration, and the background registration's result leads to openActivity or a retry. Without
 * a connection, a dialog closes the app.
 */
package com.norlalor.securetext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.norlalor.securetext.db.CountryDatabaseHelper;
import com.norlalor.securetext.utility.Debug;
import com.norlalor.securetext.utility.HttpClientAndGsonHelper;
import com.norlalor.securetext.utility.PrefHelper;
import com.norlalor.securetext.utility.Utility;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	private GoogleCloudMessaging cloudMessaging;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		getActionBar().hide();
		// A stored registration ID means setup has already been done, so the database copy and the
		// network calls are skipped.
		if (PrefHelper.getString("REGISTRATIONID", null) != null) {
			openActivity();
		} else {
			copyDatabase();
			getCountryCode();
		}
	}

	private void GCMRegistration() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				if (cloudMessaging == null) {
					cloudMessaging = GoogleCloudMessaging
							.getInstance(getApplicationContext());
				}
				try {
					// This call blocks, which is why it runs inside doInBackground. On success the
					// ID is saved, so later launches go down the short path in onCreate.
					msg = cloudMessaging.register("YOUR_GCM_SENDER_ID");
					PrefHelper.setString("REGISTRATIONID", msg);
					Debug.trace("TAG", "MY REGISTRATIONID received");
				} catch (IOException e) {
					e.printStackTrace();
					// On failure the exception message, rather than an ID, is passed to
					// onPostExecute.
					msg = e.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String result) {
				// A service-not-available error starts a fresh registration at once, with no delay
				// or limit on retries. Any other result, error or ID, moves on to the password
				// screen.
				if (result.equalsIgnoreCase("SERVICE_NOT_AVAILABLE")) {
					GCMRegistration();
				} else {
					openActivity();
				}
			}

		}.execute(null, null, null);
	}

	private void openActivity() {
		// Mode 2 is used when a password has already been saved and mode 1 when there is none;
		// each value is only passed to PasswordActivity.
		if (PrefHelper.getString("KEY_PASSWORD", null) != null) {
			Intent showPassword = new Intent(SplashActivity.this,
					PasswordActivity.class);
			showPassword.putExtra("EXTRA_MODE", 2);
			startActivity(showPassword);
		} else {
			Intent showPassword = new Intent(SplashActivity.this,
					PasswordActivity.class);
			showPassword.putExtra("EXTRA_MODE", 1);
			startActivity(showPassword);
		}
		// Closing the splash screen keeps Back from returning to it.
		finish();
	}

	private void copyDatabase() {
		CountryDatabaseHelper myDbHelper = new CountryDatabaseHelper(this);
		try {
			myDbHelper.createDataBase();
		} catch (IOException ioe) {
			// Turning the IOException into an Error lets it escape uncaught, so the app stops
			// instead of running without the database.
			throw new Error("Unable to create database");
		}
	}

	private void getCountryCode() {

		HttpClientAndGsonHelper.getInstance().getClient()
				.get(BaseConstant.COUNTRY_URL, new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						// called before request is started
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// called when response HTTP status is "200 OK"
						try {
							JSONObject jsonObject = new JSONObject(new String(
									response));
							// The country code is stored only when the response has that key. A
							// parse failure is only logged, and the flow goes on to registration
							// either way.
							if (jsonObject.has("country_code")) {
								PrefHelper.setString(
										"key_country_code",
										jsonObject.getString("country_code"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						boolean isInternetAvailable = Utility
								.isInternetAvailable(SplashActivity.this);
						if (isInternetAvailable == true)
							GCMRegistration();
						else
							internetDialog();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						// called when the request fails
						boolean isInternetAvailable = Utility
								.isInternetAvailable(SplashActivity.this);
						// Failing to get the country code does not block setup; only a missing
						// connection does.
						if (isInternetAvailable == true)
							GCMRegistration();
						else
							internetDialog();
					}
				});
	}

	private void internetDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
		builder.setMessage(R.string.str_alert_internet).setPositiveButton(
				R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The dialog's only button closes the activity, which ends the first-run
						// setup.
						finish();
					}
				});
		builder.show();
	}

}
