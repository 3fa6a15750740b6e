/*
 * Lets the user browse external storage and pick one file, handed back as a file Uri in the result
 * Intent. show lists a folder into the parallel files list and adapter. A folder click calls show
 * again, and a file click finishes with RESULT_OK. Back climbs toward the storage root, then
 * finishes with RESULT_CANCELED.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Simple file browser from external storage: a folder opens, a file is returned as a file:// Uri. */
public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * root bounds back navigation; dir is the folder listed now.
	 */
	private File root, dir;
	/**
	 * Same order as the adapter rows, so a click position indexes straight into it.
	 */
	private final ArrayList<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
		root = Environment.getExternalStorageDirectory();
		show(root);
	}

	private void show(File folder) {
		dir = folder;
		setTitle(folder.getPath());
		File[] content = folder.listFiles();
		files.clear();
		adapter.clear();
		// An unreadable or non-folder entry leaves an empty list under the new title.
		if (content == null) return;
		// Folders come first, then names case-insensitively: [b.txt, Music, a.jpg] becomes [Music,
		// a.jpg, b.txt].
		Arrays.sort(content, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
				: a.getName().compareToIgnoreCase(b.getName()));
		for (File f : content) {
			if (f.getName().startsWith(".")) continue;
			files.add(f);
			adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = files.get(position);
		if (f.isDirectory()) show(f);
		else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(f)));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// From root/DCIM/Camera, back goes to DCIM, then to root, then cancels.
		if (!dir.equals(root) && dir.getParentFile() != null) show(dir.getParentFile());
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
