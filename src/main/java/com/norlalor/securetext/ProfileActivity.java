/*
 * Collects the user's name and mobile number, with a country picked from the country database, and
 * stores them before moving on to KeySizeActivity. The spinner labels and the dialling codes are
 * built in the same loop, so that an index in one matches the other. The country code saved
 * earlier in "key_country_code" chooses the first selection.
 */
package com.norlalor.securetext;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.norlalor.securetext.db.CountryAdapter;
import com.norlalor.securetext.utility.PrefHelper;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends Activity {

	private EditText nameEditText, mobileEditText;
	private Spinner countrySpinner;
	private Button nextButton;
	/**
	 * This list runs in parallel with the spinner labels, so a spinner position gives the dialling
	 * code at the same index.
	 */
	private List<String> countryCodes = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4285f4")));
		setTitle("Profile");

		nameEditText = (EditText) findViewById(R.id.nameEditText);
		mobileEditText = (EditText) findViewById(R.id.mobileEditText);
		countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		nextButton = (Button) findViewById(R.id.nextButton);

		List<String> countries = new ArrayList<String>();
		CountryAdapter countryAdapter = new CountryAdapter(this).open();
		Cursor cursor = countryAdapter.getCountryList();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			// Column 0 is the country name and column 1 the dialling code, so a row ("India",
			// "91") gives the label "India (+91)" and the code "91".
			countries.add(cursor.getString(0) + " (+" + cursor.getString(1) + ")");
			countryCodes.add(cursor.getString(1));
		}
		cursor.close();
		// Preselect the country that SplashActivity detected
		Cursor detected = countryAdapter.getCountry(PrefHelper.getString("key_country_code", ""));
		int selected = 0;
		if (detected.getCount() > 0) {
			// The label is rebuilt in the same format as in the list, so that indexOf can find its
			// position. selected stays 0 when the cursor is empty.
			selected = countries.indexOf(detected.getString(0) + " (+" + detected.getString(1) + ")");
		}
		detected.close();
		countryAdapter.close();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(adapter);
		countrySpinner.setSelection(selected);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = nameEditText.getText().toString().trim();
				String mobile = mobileEditText.getText().toString().trim();
				if (name.length() == 0 || mobile.length() == 0) {
					Toast.makeText(getApplicationContext(), "Please enter name and mobile number", Toast.LENGTH_SHORT).show();
				} else {
					PrefHelper.setString("MY_NAME", name);
					// The stored number is "+", then the code, then the typed digits, so code "91"
					// with "12345" gives "+9112345". Other devices receive this value as the
					// sender in pushes and key exchanges.
					PrefHelper.setString("MY_MOBILE", "+" + countryCodes.get(countrySpinner.getSelectedItemPosition()) + mobile);
					startActivity(new Intent(ProfileActivity.this, KeySizeActivity.class));
					finish();
				}
			}
		});
	}
}
