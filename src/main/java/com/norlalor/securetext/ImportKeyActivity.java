/*
 * Imports a contact's public key from a file whose URI arrives as the launching intent's data.
 * onCreate checks, in this order, that a profile name is saved, that the database allows another
 * contact, that a URI is present and that its path is an existing file. Any failed check writes
 * its own message to importTextView. When every check passes, it asks PasswordActivity in mode 3
 * for the password, and onActivityResult imports the file only after that screen returns
 * RESULT_OK.
 */
package com.norlalor.securetext;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlalor.securetext.db.AccessDB;
import com.norlalor.securetext.utility.Debug;
import com.norlalor.securetext.utility.KeyStorageUtility;
import com.norlalor.securetext.utility.PrefHelper;

import java.io.File;

public class ImportKeyActivity extends Activity {
	
	private TextView importTextView;
	private Button exitButton;
	private Uri fileUrl;
	/**
	 * Assigned in onCreate just before the password screen starts; onActivityResult reads it, and
	 * that read is only reached after the request was launched, which requires this field to be
	 * set.
	 */
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_key);
		
		importTextView = (TextView) findViewById(R.id.importTextView);
		exitButton = (Button) findViewById(R.id.exitButton);
		// A missing MY_NAME preference means no user profile has been set up yet.
		if(PrefHelper.getString("MY_NAME", null) != null) {
			if(AccessDB.getInstance().isAbleToAddContact()) {
				fileUrl = getIntent().getData();
				if(fileUrl != null) {
					String filePath = fileUrl.getPath();
					Debug.trace("TAG", "PATH : " + filePath);
					file = new File(filePath);
					if(file.isFile()) {
						// Ask for the password before importing the key
						Intent intent = new Intent(this, PasswordActivity.class);
						intent.putExtra("EXTRA_MODE", 3);
						// Request code 0 is the only one onActivityResult acts on.
						startActivityForResult(intent, 0);
					}
					else {
						importTextView.setText("Sorry, file not exist");
					}
				}
				else {
					importTextView.setText("Sorry, something wrong.");
				}
			}
			else {
				importTextView.setText(getResources().getString(R.string.str_add_user_limit));
			}
		}
		else {
			importTextView.setText("Please setup user profile first");
		}
		
		exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled password screen or any other result imports nothing and leaves the text
		// unchanged.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			boolean result = KeyStorageUtility.getInstance().importPublicKey(file.getAbsolutePath());
			if(result) {
				importTextView.setText("Public key import successfully");
			}
		}
		
	}
}
