/*
 * Checks or creates the app password that is stored in preferences. A missing EXTRA_MODE means
 * mode 2. After an unlock in mode 2, it routes to the first setup step not yet done, while in mode
 * 3 it just returns RESULT_OK to the screen that asked.
 */
package com.norlalor.securetext;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norlalor.securetext.utility.PrefHelper;

/**
 * EXTRA_MODE 1 creates the password, 2 unlocks the app at start, 3 unlocks it again for the
 * screen that asked, with RESULT_OK.
 */
public class PasswordActivity extends Activity {

	private EditText passwordEditText, confirmPasswordEditText;
	private Button doneButton;
	private int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4285f4")));
		mode = getIntent().getIntExtra("EXTRA_MODE", 2);

		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirmPasswordEditText);
		doneButton = (Button) findViewById(R.id.doneButton);
		// Only the create mode shows the confirm field, and the other modes compare against the
		// stored value alone.
		if (mode == 1) {
			setTitle("Create Password");
		} else {
			setTitle("Enter Password");
			confirmPasswordEditText.setVisibility(View.GONE);
		}

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkPassword();
			}
		});
	}

	private void checkPassword() {
		String password = passwordEditText.getText().toString();
		if (mode == 1) {
			if (password.length() == 0) {
				Toast.makeText(getApplicationContext(), "Please enter password", Toast.LENGTH_SHORT).show();
			} else if (!password.equals(confirmPasswordEditText.getText().toString())) {
				Toast.makeText(getApplicationContext(), "Password does not match", Toast.LENGTH_SHORT).show();
			} else {
				// The password is saved, and setup continues at ProfileActivity.
				PrefHelper.setString("KEY_PASSWORD", password);
				startActivity(new Intent(this, ProfileActivity.class));
				finish();
			}
		} else if (password.equals(PrefHelper.getString("KEY_PASSWORD", null))) {
			if (mode == 3) {
				// RESULT_OK lets ChatActivity's onActivityResult set its state back to 0.
				setResult(RESULT_OK);
			} else if (PrefHelper.getString("MY_NAME", null) == null) {
				startActivity(new Intent(this, ProfileActivity.class));
			} else if (!PrefHelper.getBoolean("KEY_KEY_GENERATED", false)) {
				startActivity(new Intent(this, KeySizeActivity.class));
			} else {
				startActivity(new Intent(this, MainActivity.class));
			}
			// Every successful path finishes, so pressing Back never returns to this screen.
			finish();
		} else {
			Toast.makeText(getApplicationContext(), "Wrong password", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		if (mode == 3) {
			// Leave the app instead of handing the locked screen back
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);
		} else {
			super.onBackPressed();
		}
	}
}
