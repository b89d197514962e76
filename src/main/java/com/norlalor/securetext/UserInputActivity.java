/*
 * Collects the user's drawing on a CanvasView and uses it to make the key pair. An instruction
 * dialog opens first; when the canvas calls onCompleted, the inputs are stored and a second dialog
 * appears. Confirming that second dialog seeds RSA key generation with the inputs and opens either
 * the how-to screen (on first use) or the main screen.
 */
package com.norlalor.securetext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Toast;

import com.norlalor.securetext.utility.CanvasView;
import com.norlalor.securetext.utility.Debug;
import com.norlalor.securetext.utility.PrefHelper;
import com.norlalor.securetext.utility.RSAUtil;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;

public class UserInputActivity extends Activity implements CanvasView.ICompleted {
	private List<String> userInputs;
	private CanvasView canvasView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_input);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#4285f4")));
		setTitle("Secure Key Input");
		// Drawing surface that collects the user's input for key generation
		canvasView = (CanvasView) findViewById(R.id.myCanvasView);
		// The canvas calls back to onCompleted once drawing is done; until then userInputs is
		// null.
		canvasView.setICompleted(this);
		showAlertDialog(getResources().getString(R.string.str_draw_message),
				false);
	}

	@Override
	public void onCompleted(List<String> inputs) {
		userInputs = inputs;
		showAlertDialog(getResources().getString(R.string.str_draw_done), true);
	}

	private void showAlertDialog(final String message,
			final boolean isFinishProcess) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				UserInputActivity.this);
		// Both dialogs can only be closed with the button, so the seed step cannot be skipped with
		// Back.
		builder.setCancelable(false);
		builder.setMessage(message).setPositiveButton(R.string.okay,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (isFinishProcess == true) {
							try {
								// The string form of the whole input list is the seed text for
								// generateKey.
								RSAUtil.getInstance().generateKey(
										userInputs.toString());
								PrefHelper.setBoolean(
										"KEY_KEY_GENERATED", true);
								// A missing preference counts as first use, so the how-to screen
								// appears once and the flag is then cleared.
								if (PrefHelper.getBoolean(
										"KEY_FIRST_TIME_APP_OPEN",
										true) == true) {
									PrefHelper.setBoolean(
											"KEY_FIRST_TIME_APP_OPEN",
											false);
									Intent intent = new Intent(
											UserInputActivity.this,
											HowToUseActivity.class);
									startActivity(intent);
								} else {
									Intent intent = new Intent(
											UserInputActivity.this,
											MainActivity.class);
									startActivity(intent);
								}
								// The activity closes only on success. If key creation throws, a
								// toast is shown and the user stays on this screen.
								finish();
							} catch (NoSuchAlgorithmException e) {
								Debug.trace("KEY",
										"Not Able To Generate Key : "
												+ e.getLocalizedMessage());
								Toast.makeText(
										getApplicationContext(),
										"Sorry, not able to create private and public key",
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							} catch (NoSuchProviderException e) {
								Debug.trace("KEY",
										"1 Not Able To Generate Key : "
												+ e.getLocalizedMessage());
								Toast.makeText(
										getApplicationContext(),
										"Sorry, not able to create private and public key",
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}

					}
				});
		builder.show();
	}
}
