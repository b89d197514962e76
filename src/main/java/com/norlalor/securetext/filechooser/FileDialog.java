/*
 * Rebuilds the list on each folder change: showDirectory fills files and names at matching
 * indexes, and the click listeners use the tapped position to pick the File. A file choice or a
 * directory choice ends in finishWithPath, which returns the absolute path with RESULT_OK.
 * Browsing starts at the external storage root.
 */
package com.norlalor.securetext.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlalor.securetext.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user walk the folders from external storage and returns the chosen path as
 * RESULT_PATH. A tap opens a folder or picks a file; a long tap picks a folder when
 * CAN_SELECT_DIR is set.
 */
public class FileDialog extends Activity {

	/**
	 * The label is shown for the parent entry at the top of every folder that has a parent.
	 */
	private static final String PARENT = "../";

	private TextView pathTextView;
	private ListView fileListView;
	/**
	 * The index of each entry matches its row in the list adapter, including the parent entry at 0
	 * when present.
	 */
	private List<File> files = new ArrayList<File>();
	private boolean canSelectDir, canSelectFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_dialog);
		pathTextView = (TextView) findViewById(R.id.pathTextView);
		fileListView = (ListView) findViewById(R.id.fileListView);
		canSelectDir = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);
		// By default only files can be chosen, and choosing folders must be enabled by the caller.
		canSelectFiles = getIntent().getBooleanExtra("CAN_SELECT_FILES", true);

		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				File file = files.get(position);
				// A tap on a folder always opens it. A tap on a file returns it only when files
				// may be chosen, and otherwise does nothing.
				if (file.isDirectory()) {
					showDirectory(file);
				} else if (canSelectFiles) {
					finishWithPath(file);
				}
			}
		});
		fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory() && canSelectDir) {
					finishWithPath(file);
					return true;
				}
				// Returning false leaves the long tap unhandled, so normal click handling is not
				// blocked.
				return false;
			}
		});
		showDirectory(Environment.getExternalStorageDirectory());
	}

	private void showDirectory(File directory) {
		files.clear();
		List<String> names = new ArrayList<String>();
		File parent = directory.getParentFile();
		// The filesystem root has no parent, so no "../" entry is added there.
		if (parent != null) {
			files.add(parent);
			names.add(PARENT);
		}
		// listFiles gives null for a folder that cannot be read, and then only the parent entry is
		// shown.
		File[] children = directory.listFiles();
		if (children != null) {
			// Folders first, then files, each by name
			Arrays.sort(children, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// A folder always sorts ahead of a file. Two entries of the same kind compare
					// by name ignoring case, so "b/" comes before "A.txt", and "a.txt" before
					// "B.txt".
					if (f1.isDirectory() != f2.isDirectory()) {
						return f1.isDirectory() ? -1 : 1;
					}
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			for (File child : children) {
				files.add(child);
				names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
			}
		}
		pathTextView.setText(directory.getAbsolutePath());
		fileListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
	}

	private void finishWithPath(File file) {
		// The launching intent is reused as the result, so the caller's extras come back along
		// with RESULT_PATH.
		Intent intent = getIntent();
		intent.putExtra("RESULT_PATH", file.getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}
}
