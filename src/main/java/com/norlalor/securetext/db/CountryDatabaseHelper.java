/*
 * Makes sure the country database exists as a file before it is opened. On the first call it
 * copies the asset in 1024-byte blocks, and later calls return at once.
 */
package com.norlalor.securetext.db;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the prepared "country.db" from the assets to the app's database folder, where
 * CountryAdapter opens it. An existing copy is kept.
 */
public class CountryDatabaseHelper {
	private static final String DATABASE_NAME = "country.db";

	private final Context context;

	public CountryDatabaseHelper(Context context) {
		this.context = context;
	}

	public void createDataBase() throws IOException {
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		if (dbFile.exists()) {
			return;
		}
		// The databases folder may not exist yet on first run, and FileOutputStream does not
		// create it.
		dbFile.getParentFile().mkdirs();
		InputStream input = context.getAssets().open(DATABASE_NAME);
		OutputStream output = new FileOutputStream(dbFile);
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at the end of the asset, so the loop stops there.
		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}
		output.close();
		input.close();
	}
}
