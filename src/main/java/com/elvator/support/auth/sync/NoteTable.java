package com.elvator.support.auth.sync;

import android.net.Uri;

/**
 * Contract of the notepad app's note table (columns id, title, content, category, cdate, del ...).
 */
public class NoteTable {
	public static final String AUTHORITY = "com.elvator.notepad";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/note");
}
