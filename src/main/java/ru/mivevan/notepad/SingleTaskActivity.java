package ru.mivevan.notepad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import storage.Note;
import util.FileUtils;

public class SingleTaskActivity extends SecondActivity {

	@Override
	public final void setupFromIntent(Intent intent, Bundle savedInstanceState) {
		String action = intent.getAction();
		String type = intent.getType();
		
		if (action.equals("WidgetOpenNote")) {
			// Open note from widget
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// The note name is stored under "WIDGET_NOTE_" plus the widget id, for example
			// WIDGET_NOTE_42 for widget 42.
			int widgetId = intent.getIntExtra("appWidgetID", 0);
			String noteName = sp.getString("WIDGET_NOTE_" + Integer.toString(widgetId), "");
			Note note = FileUtils.findByPath(app.dbFolder, noteName);
			
			// Folders are rejected as well as missing notes, because only a file can be opened in
			// the note fragment.
			if (note == null || note.isDirectory()) {
				// Incorrect widget Id. Open activity to configure widget
				setContentView(R.layout.activity_second_widget_config);
			} else {
				applyKeepScreenOn();
				setContentView(R.layout.activity_second_note);
				noteFragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.note_fragment_note);
				noteFragment.openFileUtf8(note);
			}
		} else if (action.equals("OpenNoteUri")) {
			// Open note by URI
			Uri uri = intent.getData();
			Note note = NotepadContentProvider.resolveNoteFile(this, uri);
			
			applyKeepScreenOn();
			// The note layout is inflated before the check, so the fragment exists even when the
			// activity then finishes with a toast.
			setContentView(R.layout.activity_second_note);
			noteFragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.note_fragment_note);
			
			if (note == null || note.isDirectory() || !note.isFile()) {
				UiUtils.showToast(this, getString(R.string.file_does_not_exists), Toast.LENGTH_SHORT);
				finish();
			} else {
				noteFragment.openFileUtf8(note);
			}
		} else if (
				(Intent.ACTION_SEND.equals(action) && type != null) ||
				(Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)) {
			// Shared content can only be received when the notes folder exists.
			if (null == app.dbFolder) {
				UiUtils.showToast(this, getString(R.string.directory_does_not_exists), Toast.LENGTH_SHORT);
				finish();
				return;
			}
			if ("text/plain".equals(type)) {
				// Plain text needs no extra handling here
			}
			setContentView(R.layout.activity_second_receive);
		} else {
			super.setupFromIntent(intent, savedInstanceState);
		}
	}
	
	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The fragments read the extras through getIntent(), so the new intent replaces the old.
		setIntent(intent);
		// The layouts' <fragment> tags make new fragments, so the old ones go first (pending edits
		// are saved as they pause); inflating one with the same id again would throw.
		for (androidx.fragment.app.Fragment f : getSupportFragmentManager().getFragments())
			getSupportFragmentManager().beginTransaction().remove(f).commitNow();
		setupFromIntent(getIntent(), null);
		setupActionBar();
	}

}
