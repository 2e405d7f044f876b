/*
 * Shows an Android dialog that lists the entries of a folder named after the app's package on
 * external storage. The constructor builds that path and loads the list right away, and
 * CreateDialog shows that same list. Picking an entry that exists on disk passes it to the
 * listener's DirectorySelected.
 */
package com.dalsalix.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileSelector
{
	private File mPath;
	private String mChosenFile;
	private String[] mFileList;

	private FileSelectorListener _listener;
	private Context _context;
	String _packageName = null;
	public boolean DirectoryView;

	public FileSelector(Context context, FileSelectorListener listener) {
		_context = context;
		_listener = listener;
		_packageName = context.getPackageName();
		// For example, a package named a.b gives the folder a.b directly under the external
		// storage root.
		mPath = new File(Environment.getExternalStorageDirectory() + "/" + _packageName);
		DirectoryView = false;
		loadFileList();
	}

	private void loadFileList() {
		try {
			// Creates the folder if it is missing; a SecurityException is only logged, and the
			// exists check below decides what happens next.
			mPath.mkdirs();
		}
		catch(SecurityException e) {
			Log.e(getClass().getName(), "Unable to access the sd card" + e.toString());
		}

		if (mPath.exists()) {
			mFileList = mPath.list();
		}
		// The list stays null when the path is not a readable directory, and that case falls
		// through to the placeholder.
		if (mFileList == null || mFileList.length == 0) {
			// A single placeholder entry; picking it reports nothing, as no such entry exists.
			mFileList = new String[]{"No Backup Detected"};
		}		
	}
	
	public Dialog CreateDialog()
	{
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);

		builder.setTitle("Choose the folder");
		// A guard for a list that was never loaded: it shows a dialog that has a title and no
		// items.
		if(mFileList == null) {
			Log.e(getClass().getName(), "Showing file picker before loading the file list");
			dialog = builder.create();
			return dialog;
		}
		builder.setItems(mFileList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Every existing pick goes to DirectorySelected, whether the entry is a file or a
				// folder.
				mChosenFile = mFileList[which];
				// which indexes the same array the dialog shows, so the chosen name maps back to a
				// path under mPath.
				if (new File(mPath + "/" + mChosenFile).exists())
					_listener.DirectorySelected(new File(mPath + "/" + mChosenFile));
			}
		});


		dialog = builder.create();

		return dialog;
	}

}
