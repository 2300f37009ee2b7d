/*
 * Receives content shared into the app through send intents and offers to copy the shared files
 * into a folder or to add the shared subject and text to an existing note. onCreateView resolves
 * each stream URI into a Note with fileFromUri, shows a short preview of what arrived, loads the
 * saved target folder, note, date and position choices into the public fields and widgets, and
 * attaches listeners that receive this fragment. The static helpers do the actual work:
 * saveFileToFolder copies one file under a unique name, and saveToFile rebuilds a note through a
 * temporary file with writeHeader placing the new block before or after the old content. Each
 * successful save calls App.markBackupNeeded.
 */
package ru.mivevan.notepad;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import storage.Note;
import app.notepad.listeners.ActionClickListener;
import app.notepad.listeners.ChooseFileClickListener;
import app.notepad.listeners.DateFormatDialogFragment;
import app.notepad.listeners.FileCopyClickListener;
import app.notepad.listeners.SaveOptionClickListener;
import app.notepad.listeners.ShowDateFormatClickListener;
import app.notepad.listeners.ThemeRadioListener;
import app.notepad.listeners.ViewClickHandler;
import util.FileUtils;

/** Фрагмент для приёма внешних файлов (SEND / SEND_MULTIPLE) и сохранения в заметку или как отдельный файл. */
public class ReceiveFragment extends Fragment {

	public static final int DEFAULT_FLAG = 0;
	/**
	 * State filled by onCreateView and the load methods; every listener built in onCreateView is
	 * given a reference to this fragment.
	 */
	public App app;
	public Note singleFile;
	public String subject;
	public String text;
	public ArrayList<Note> selectedFiles;
	public Note folder;
	public Note note;
	public boolean insertDate;
	public int dateFormat;
	public boolean insertToStart;

	/**
	 * Returns null for a null URI, for a file URI pointing inside the app's own data directory, or
	 * when every resolver fails; exceptions are printed, not thrown.
	 */
	public static Note fileFromUri(Context context, Uri uri) {
		Note f = null;

		if (uri != null) {
			String scheme = uri.getScheme().toLowerCase();

			if (scheme.equals(ContentResolver.SCHEME_FILE)) {
				// A file URI inside the app data directory is rejected outright, so the generic
				// Note.fromUri fallback below is never tried for it.
				if (isInAppDataDir(context, uri))
					return null;
				try {
					String path = Uri.decode(uri.toString());
					f = FileUtils.fromPath(context, path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// URIs from this app's own provider authority are resolved through
			// NotepadContentProvider; if that yields null, the fallback below still runs.
			if (scheme.equals(ContentResolver.SCHEME_CONTENT) && uri.getAuthority().equalsIgnoreCase("ru.mivevan.notepad.provider")) {
				f = NotepadContentProvider.resolveNoteFile(context, uri);
			}

			if (f == null) {
				try {
					f = Note.fromUri(context, uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return f;
	}

	/**
	 * Answers true whenever it cannot decide (no path, or canonicalisation fails), so callers
	 * reject the URI in doubt.
	 */
	private static boolean isInAppDataDir(Context context, Uri uri) {
		String path = uri.getPath();
		if (path == null)
			return true;
		try {
			// Canonical paths resolve ".." segments and symbolic links, so a path that only looks
			// outside the data directory is still compared by its real location.
			String target = new File(path).getCanonicalPath();
			String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
			// The separator keeps sibling directories from matching: with dataDir
			// "/data/data/pkg", the target "/data/data/pkg2/f" does not start with
			// "/data/data/pkg/" and is accepted.
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	@Override
	public final View onCreateView (LayoutInflater inflater,	ViewGroup container,
							  Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_receive, container, false);

		app = (App) requireActivity().getApplication();
		requireActivity().setTitle(R.string.receive_title);

		Intent intent = requireActivity().getIntent();
		String action = intent.getAction();
		subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		text = intent.getStringExtra(Intent.EXTRA_TEXT);

		// SEND_MULTIPLE fills selectedFiles and leaves singleFile null; every other action fills
		// singleFile (possibly null) and leaves selectedFiles null, which the text-file check
		// below relies on.
		if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris != null) {
				selectedFiles = new ArrayList<>();
				for (Uri u : uris) {
					Note f = fileFromUri(requireContext(), u);
					// URIs that cannot be resolved are dropped silently, so the list may be
					// shorter than the intent's stream list, or empty.
					if (f != null)
						selectedFiles.add(f);
				}
			}
		}
		else {
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			singleFile = fileFromUri(requireContext(), uri);
		}

		StringBuilder sbInfo = new StringBuilder();

		if ((subject != null) && !subject.isEmpty()) {
			sbInfo.append("SUBJECT:").append('\n');
			sbInfo.append(subject).append("\n\n");
		}

		if ((text != null) && !text.isEmpty()) {
			sbInfo.append("TEXT:").append('\n');
			// The preview shows at most 255 characters of the shared text; a 300-character text
			// shows its first 255 followed by an ellipsis.
			if (text.length() > 255)
				sbInfo.append(text.substring(0, 255)).append('…');
			else
				sbInfo.append(text);
			sbInfo.append("\n");
		}

		if (singleFile != null)
			sbInfo.append("FILE:").append('\n').append(singleFile.getName()).append("\n");

		if ((selectedFiles != null) && (selectedFiles.size() > 0)) {
			sbInfo.append("FILES:").append('\n');
			for (int i = 0; i < selectedFiles.size(); i++) {
				// Only indexes 0 to 5 are listed; with 8 files six names appear and the size check
				// below adds an ellipsis line.
				if (i > 5)
					break;
				sbInfo.append(selectedFiles.get(i).getName()).append('\n');
			}
			if (selectedFiles.size() > 6)
				sbInfo.append("…").append('\n');
			sbInfo.append("\n");
		}

		((TextView) v.findViewById(R.id.textView)).setText(sbInfo.toString());

		/* Folder enter*/
		TextInputEditText edFolder = v.findViewById(R.id.edFolder);
		TextInputLayout edFolderInputLayout = v.findViewById(R.id.edFolderInputLayout);
		// The folder field is filled before its listener is attached, while the note and date
		// fields are loaded after theirs.
		loadFolderSetting(edFolder);
		FileCopyClickListener edFolderClickListener = new FileCopyClickListener(this, edFolder);
		edFolder.setOnClickListener(edFolderClickListener);
		edFolderInputLayout.setEndIconOnClickListener(edFolderClickListener);

		/* Note for insert enter */
		TextInputEditText edNote = v.findViewById(R.id.edNote);
		TextInputLayout edNoteInputLayout = v.findViewById(R.id.edNoteInputLayout);
		Button btSaveToNote = v.findViewById(R.id.btSaveToNote);
		ChooseFileClickListener edNoteClickListener = new ChooseFileClickListener(this, edNote, btSaveToNote);
		edNote.setOnClickListener(edNoteClickListener);
		edNoteInputLayout.setEndIconOnClickListener(edNoteClickListener);
		loadNoteSetting(edNote, btSaveToNote);

		/* Date format enter*/
		TextInputEditText edDateFormat = v.findViewById(R.id.edFormatDate);
		TextInputLayout edDateFormatInputLayout = v.findViewById(R.id.edFormatDateInputLayout);
		CheckBox chInsertDate = v.findViewById(R.id.chInsertDate);
		ShowDateFormatClickListener edDateFormatClickListener = new ShowDateFormatClickListener(this, edDateFormat, edDateFormatInputLayout, chInsertDate);
		edDateFormat.setOnClickListener(edDateFormatClickListener);
		edDateFormatInputLayout.setEndIconOnClickListener(edDateFormatClickListener);
		chInsertDate.setOnClickListener(new SaveOptionClickListener(this, chInsertDate, edDateFormat, edDateFormatInputLayout));
		loadDateSettings(edDateFormat, edDateFormatInputLayout, chInsertDate);

		/* Position to insert enter */
		RadioGroup rgInsertPosition = v.findViewById(R.id.radioGroup);
		rgInsertPosition.setOnCheckedChangeListener(new ThemeRadioListener(this, rgInsertPosition));
		loadInsertPosition(rgInsertPosition);

		// Starts as true so that an empty selectedFiles list keeps the text options visible.
		boolean isTextFile = true;

		if (singleFile != null) {
			if (singleFile.getType() == null) {
				isTextFile = App.isTextFile(singleFile);
			}
			else {
				isTextFile = singleFile.getType().startsWith("text");
			}
		}
		else {
			if (selectedFiles != null) {
				// Every file must be text: the loop stops at the first file whose MIME type does
				// not start with "text", or, when it has no type, that App.isTextFile rejects.
				for (Note f : selectedFiles) {
					if (f.getType() != null) {
						isTextFile = f.getType().startsWith("text");
					}
					else {
						isTextFile = App.isTextFile(f);
					}
					if (!isTextFile)
						break;
				}
			}
			else {
				// With no resolved stream at all, the decision falls back to the MIME type
				// declared on the intent.
				String type = requireActivity().getIntent().getType();
				isTextFile = type.startsWith("text");
			}
		}

		if (!isTextFile) {
			// INVISIBLE hides the text options for binary content while keeping their space in the
			// layout.
			v.findViewById(R.id.llTextFileSetting).setVisibility(View.INVISIBLE);
		}

		/* Save button */
		v.findViewById(R.id.btSaveAsFile).setOnClickListener(new ViewClickHandler(this, 3));
		v.findViewById(R.id.btSaveToNote).setOnClickListener(new ActionClickListener(this, 1));

		return v;
	}

	public static void showSaveResult(Context context, Note file, Note toFolder) {
		if (saveFileToFolder(context, file, toFolder)) {
			String fmt = context.getString(R.string.file_received);
			UiUtils.showToast(context, String.format(fmt, file.getName()), Toast.LENGTH_SHORT);
		}
		else
			UiUtils.showToast(context, context.getString(R.string.operation_failed), Toast.LENGTH_SHORT);
	}

	/**
	 * Returns false for a null file, for a directory (directories are not copied), or when the
	 * copy fails; the name is made unique in the target from its base and extension parts first.
	 */
	public static boolean saveFileToFolder(Context context, Note file, Note target) {
		if (file != null) {
			String name = file.getName();
			String[] nameParts = FileUtils.splitFileName(name, file.isDirectory());
			name = FileUtils.uniqueFileName(target, nameParts[0], nameParts[1], file.isDirectory());

			if (!file.isDirectory()) {
				Note outFile = target.createFile("*/*", name);
				if (FileUtils.copyFile(context, file, outFile)) {
					App.markBackupNeeded(context);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The note's base name becomes the subject and its UTF-8 content the text added to toFile.
	 */
	public static boolean saveNoteToFile(Context context, Note note, Note toFile, boolean insStart, boolean insDate, int format) {
		String[] nameParts = FileUtils.getNameParts(note);
		return saveToFile(context, nameParts[0], NoteFragment.readFileUtf8(context, note), toFile, insStart, insDate, format);
	}

	public static boolean saveToFile(Context context, String subject, String text, Note toFile, boolean insStart, boolean insDate, int format) {
		// The note is rebuilt in a temporary file *.~tmp:
		// 1.Write the new header to temp file *.~tmp (when inserting at start).
		// 2.Append to temp file all data of original note (then the header, when inserting at end).
		// 3.Delete original note
		// 4.Rename temp file *.~tmp to this.

		try {
			String origName = toFile.getName();
			Note tmpFile;
			Note parent = toFile.parent;

			// Create temp file for writing
			String newName = origName + ".~tmp";
			// For "a.txt" the temporary file is "a.txt.~tmp" in the same parent; a leftover one is
			// deleted and recreated so stale bytes are never kept.
			tmpFile = parent.findFile(newName);
			if ((tmpFile == null) || !tmpFile.exists()) {
				tmpFile = parent.createFile("*/*", newName);
			}
			else {
				tmpFile.delete();
				tmpFile = parent.createFile("*/*", newName);
			}

			// Create stream to temp file
			try (OutputStream os = FileCrypto.openOutputStream(context, tmpFile)) {

				// At the start the order is header, "---", blank line, then the old content; at
				// the end it is old content, newline, "---", then the header.
				if (insStart) {
					writeHeader(os, subject, text, insDate, format);
					os.write("---\n\n".getBytes(StandardCharsets.UTF_8));
				}

                try (InputStream is = FileCrypto.openInputStream(context, toFile)) {
                    FileUtils.copyStream(is, os);
                }

				if (!insStart) {
					os.write("\n---\n".getBytes(StandardCharsets.UTF_8));
					writeHeader(os, subject, text, insDate, format);
				}
			}

			// The original is deleted only after the try-with-resources block has closed both
			// streams, so a failure while writing leaves it untouched and returns false.
			toFile.delete();
			// The temporary file takes over the original name, so the note keeps its location and
			// name.
			tmpFile.renameTo(origName);
			App.markBackupNeeded(context);
			return true;
		}

		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Each part is written only when present and ends with a newline; the date uses the stored
	 * format number passed as a string.
	 */
	public static void writeHeader(OutputStream os, String subject, String text, boolean insDate, int format) throws IOException {
		if (insDate) {
			os.write(DateFormatDialogFragment.formatDate(String.valueOf(format)).getBytes(StandardCharsets.UTF_8));
			os.write('\n');
		}
		if (subject != null) {
			os.write(subject.getBytes(StandardCharsets.UTF_8));
			os.write('\n');
		}
		if (text != null) {
			os.write(text.getBytes(StandardCharsets.UTF_8));
			os.write('\n');
		}
	}

	public final void loadDateSettings(TextInputEditText edDateFormat, TextInputLayout edDateFormatInputLayout, CheckBox chInsertDate) {
		// Defaults are format 4 and no date insertion; the format field and its layout are enabled
		// only while the checkbox is checked.
		dateFormat = app.prefs.getInt("SAVE_AS_FLD_DATE_FORMAT", 4);
		edDateFormat.setText(DateFormatDialogFragment.formatDate(String.valueOf(dateFormat)));
		insertDate = app.prefs.getBoolean("SAVE_AS_FLD_INS_DATE", false);
		chInsertDate.setChecked(insertDate);
		edDateFormat.setEnabled(insertDate);
		edDateFormatInputLayout.setEnabled(insertDate);
	}

	public final void loadFolderSetting(TextInputEditText edFolder) {
		// An empty stored path is passed to findByRelativePath as is; when the result is the
		// database root, the field shows the app title instead of a path.
		String folderRel = app.prefs.getString("SAVE_AS_FLD_FOLDER", "");
		folder = FileUtils.findByRelativePath(app.dbFolder, folderRel);
		CharSequence tmpPath = (folder == app.dbFolder) ? getString(R.string.app_title) : FileCrypto.getDisplayPath(folderRel);
		edFolder.setText(tmpPath);
	}

	public final void loadNoteSetting(TextInputEditText edNote, Button btSaveToNote) {
		String noteRel = app.prefs.getString("SAVE_AS_FLD_NOTE", "");
		note = FileUtils.findByRelativePath(app.dbFolder, noteRel);
		// A stored path that resolves to a directory does not count as a note, leaving the field
		// empty and the save-to-note button disabled.
		if(note.isDirectory())
			note = null;
		String tmpNotePath = note != null ? FileCrypto.getDisplayPath(noteRel) : "";
		edNote.setText(tmpNotePath);
		btSaveToNote.setEnabled(note != null);
	}

	public final void loadInsertPosition(RadioGroup rgInsertPosition) {
		// Without a stored choice, new content is added at the end of the note.
		insertToStart = app.prefs.getBoolean("SAVE_AS_FLD_INS_TO_START", false);
		if(insertToStart)
			rgInsertPosition.check(R.id.rbInsertToBegin);
		else
			rgInsertPosition.check(R.id.rbInsertToEnd);
	}

}
