/*
 * Connectivity helpers. isInternetAvailable reports whether the Wi-Fi or the mobile network is
 * connected. checkInternetAvailable returns the same result and, when neither is connected, also
 * shows an alert with a single OK button.
 */
package com.norlalor.securetext.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norlalor.securetext.R;

public class Utility {

	public static boolean checkInternetAvailable(Activity activity) {
		boolean flag = true;
		if (!isInternetAvailable(activity)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.str_alert_internet)
					.setPositiveButton(R.string.okay,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
			builder.show();
			flag = false;
		}
		return flag;
	}
	
	public static boolean isInternetAvailable(Context context) {
		boolean flag = false;
		// Any exception, such as a missing ConnectivityManager, is printed and leaves the result
		// false.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Wi-Fi is checked first, and either network being connected is enough.
			if (wifiInfo != null && wifiInfo.isConnected()) {
				flag = true;
			} else if (mobileInfo != null && mobileInfo.isConnected()) {
				flag = true;
			}

		} catch (Exception e) {
			System.out.println("CheckConnectivity Exception: " + e.getMessage());
		}
		return flag;
	}

}
