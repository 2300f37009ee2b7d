/*
 * Builds the properties dialog for one or more selected notes and offers static helpers that open
 * the color picker or ask before encrypting or decrypting. show fills a vertical layout: an
 * editable name for a single file, a text block with location and counts, and tri-state hidden and
 * encrypted boxes that show a mixed state when the selection disagrees. The dialog's button
 * listeners receive this instance, so they can reach files, nameEdit and the checkboxes through
 * its public fields.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.notepad.listeners.BackgroundTaskDialogListener;
import app.notepad.listeners.CancelClickListener;
import app.notepad.listeners.DeleteFilesConfirmListener;
import app.notepad.listeners.DeleteFilesListener;
import app.notepad.listeners.DialogClickListener;
import app.notepad.listeners.MultiActionClickListener;
import app.notepad.listeners.MultiDialogClickListener;
import app.notepad.listeners.DecryptOrLinkListener;
import app.notepad.listeners.TriStateCheckBox;

import storage.Note;
import util.FileUtils;

public final class FilePropertiesDialog {

	public Activity activity;
	public ArrayList<Note> files;
	public EditText nameEdit;
	public TriStateCheckBox hiddenCheckBox;
	public TriStateCheckBox encryptedCheckBox;
	public SelectionActions callback;

	public static boolean showHiddenFilesHint = true;

	public FilePropertiesDialog(Activity activity, ArrayList<Note> files, SelectionActions callback) {
		this.files = files;
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * For a single file the picker is preselected with its color index; for several files -1
	 * leaves nothing selected. The palette argument is 8 when the theme name contains Rich and 5
	 * otherwise.
	 */
	public static void showColorDialog(Activity activity, ArrayList<Note> files, SelectionActions callback) {
		int selectedColorIdx;

		if (files.size() == 1)
			selectedColorIdx = FileUtils.getColorIndex(activity, files.get(0));
		else
			selectedColorIdx = -1;

		String themeName = ThemeHelper.selectedEntry.name;

		ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
		colorPickerDialog.setColors(FileUtils.getPalette(themeName.contains("Rich") ? 8 : 5));
		colorPickerDialog.selectedIndex = selectedColorIdx;
		colorPickerDialog.title = activity.getString(R.string.select_color);
		colorPickerDialog.message = activity.getString(R.string.default_color);
		colorPickerDialog.buttonListener = new DeleteFilesListener(files, activity, callback);
		colorPickerDialog.selectListener = new DeleteFilesConfirmListener(files, activity, callback);
		colorPickerDialog.show(activity);
	}

	/**
	 * A confirmation is shown only when at least one selected file is locked; a selection with no
	 * locked file returns without any dialog.
	 */
	public static void confirmDecrypt(Activity activity, ArrayList<Note> files, SelectionActions callback) {
		boolean encrypted = false;

		for (Note f : files) {
			if (App.isLocked(f)) {
				encrypted = true;
				break;
			}
		}

		if (!encrypted)
			return;

		UiUtils.showConfirmDialog(activity, R.string.unencrypt_query, new DecryptOrLinkListener(activity, files, callback, 0));
	}

	/**
	 * The mirror of confirmDecrypt: the dialog appears only if at least one selected file is not
	 * locked.
	 */
	public static void confirmEncrypt(Activity activity, ArrayList<Note> files, SelectionActions callback) {
		boolean decrypted = false;

		for (Note f : files) {
			if (!App.isLocked(f)) {
				decrypted = true;
				break;
			}
		}

		if (!decrypted)
			return;

		UiUtils.showConfirmDialog(activity, R.string.attention, R.string.encrypt_query, new BackgroundTaskDialogListener(activity, files, callback));
	}

	public final void show() {
		// file is null for a multi-selection, and that null is what leaves out the name editor
		// below.
		Note file = files.size() == 1 ? files.get(0) : null;
		// Converts 1 unit at 160 dpi into pixels from the horizontal dpi; for example, an xdpi of
		// 320 gives 2 and an xdpi of 420 rounds 2.625 to 3.
		int paddingPx = Math.round(1.0f * (activity.getResources().getDisplayMetrics().xdpi / 160.0f));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.properties));

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		if (file != null) { // single file
			// name
			nameEdit = new EditText(activity);
			nameEdit.setText(file.getName());

			// The raw name set just above is replaced by the first part that FileCrypto.splitName
			// returns.
			String[] parts = FileCrypto.splitName(file.getName(), file.isDirectory());
			nameEdit.setText(parts[0]);

			// The watcher is attached after the name is set, so the initial setText does not fire
			// it while hiddenCheckBox is still unassigned; later edits tick the box whenever the
			// name starts with a dot.
			nameEdit.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					hiddenCheckBox.setChecked(s.toString().startsWith("."));
				}
			});

			layout.addView(nameEdit);
		}

		TextView textView = new TextView(activity);
		Context context = activity;
		// Location always comes from the first file's parent, so a multi-selection is described by
		// that file's folder.
		Note infoFile = files.get(0);

		StringBuilder sb = new StringBuilder();
		sb.append(context.getString(R.string.location));
		sb.append("\n");
		sb.append(infoFile.parent.getUri().getPath());
		sb.append("\n\n");

		// With several files, only folder and file totals are shown; for example, 2 folders and 3
		// notes give Folders 2 and Files 3.
		if (files.size() > 1) {
			int foldersCount = 0;

			for (Note c : files) {
				if (c.isDirectory())
					foldersCount++;
			}

			sb.append(context.getString(R.string.folders));
			sb.append(foldersCount);
			sb.append("\n");
			sb.append(context.getString(R.string.files));
			sb.append(files.size() - foldersCount);
		} else {
			if (infoFile.isDirectory()) {
				sb.append(context.getString(R.string.number_of_subfolders));
				sb.append(FileUtils.countSubfolders(infoFile));
				sb.append("\n");
				sb.append(context.getString(R.string.number_of_files));
				sb.append(FileUtils.countFiles(infoFile));
				sb.append("\n");
			} else {
				if (App.isTextFile(infoFile)) {
					// Line and character counts are read from NoteFragment's static lineCount and
					// charCount just after countWords has run for this file.
					int nWords = NoteFragment.countWords(context, infoFile);

					sb.append(context.getString(R.string.number_of_lines));
					sb.append(NoteFragment.lineCount);
					sb.append("\n");

					sb.append(context.getString(R.string.number_of_words));
					sb.append(nWords);
					sb.append("\n");

					sb.append(context.getString(R.string.number_of_chars));
					sb.append(NoteFragment.charCount);
					sb.append("\n\n");
				}

				sb.append(context.getString(R.string.size));
				// The size is the raw length in bytes, with no unit scaling.
				sb.append(infoFile.length());
				sb.append(" ");
				sb.append(context.getString(R.string.bytes));
			}

			sb.append("\n");

			Date date = new Date(infoFile.lastModified());
			// SHORT style for both date and time, in the default locale.
			DateFormat dateFormat = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT);
			sb.append(context.getString(R.string.last_modified));
			sb.append(dateFormat.format(date));
		}

		textView.setText(sb.append("\n").toString());

		// The setTextAppearance(int) overload exists only from API 23; older versions need the
		// Context overload.
		if (UiUtils.isMarshmallowOrLater())
			textView.setTextAppearance(android.R.style.TextAppearance_Widget_TextView);
		else
			textView.setTextAppearance(activity, android.R.style.TextAppearance_Widget_TextView);

		layout.addView(textView);

		hiddenCheckBox = new TriStateCheckBox(activity);
		hiddenCheckBox.setText(R.string.hidden);
		Note firstFile = files.get(0);
		// Hidden means the decoded name starts with a dot, and the first file sets the reference
		// state.
		Boolean hidden = FileCrypto.decodeName(firstFile.getName(), firstFile.isDirectory()).startsWith(".");
		// 1 = checked, 0 = unchecked, -1 = mixed
		int checked = hidden ? 1 : 0;

		for (Note f : files) {
			// Any file that differs from the first one makes the state mixed; for example, .a and
			// b give -1.
			if (hidden != FileCrypto.decodeName(f.getName(), f.isDirectory()).startsWith(".")) {
				checked = -1;
				break;
			}
		}

		// Only a multi-selection allows the third state, so a single file's box is either checked
		// or unchecked.
		hiddenCheckBox.setUseThreeState(files.size() > 1);
		hiddenCheckBox.setState(checked);
		hiddenCheckBox.setOnClickListener(new MultiActionClickListener(this, 0));
		layout.addView(hiddenCheckBox);

		// The encrypted box is built only while FileCrypto is not locked; otherwise
		// encryptedCheckBox is not assigned by this call.
		if (!FileCrypto.isLocked()) {
			encryptedCheckBox = new TriStateCheckBox(activity);
			encryptedCheckBox.setText(R.string.encrypted);
			checked = App.isLocked(files.get(0)) ? 1 : 0;

			for (Note f : files) {
				// Compares each file's locked flag with the first file's; one mismatch turns the
				// state mixed.
				if ((checked == 1) != App.isLocked(f)) {
					checked = -1;
					break;
				}
			}

			encryptedCheckBox.setUseThreeState(files.size() > 1);
			encryptedCheckBox.setState(checked);
			layout.addView(encryptedCheckBox);
		}

		LinearLayout wrapper = new LinearLayout(activity);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.addView(layout);

		// wrapper is a LinearLayout, so addView gave layout LinearLayout.LayoutParams and this
		// cast holds. The margins are changed on that object and take effect at layout; with
		// paddingPx 2 they are 24 px on top and 48 px on each side.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		params.topMargin = 12 * paddingPx;
		params.leftMargin = 24 * paddingPx;
		params.rightMargin = 24 * paddingPx;

		builder.setView(wrapper);

		// The neutral button starts the color change, the negative button cancels, and the
		// positive button goes to DialogClickListener, all of them given this instance.
		builder.setNeutralButton(R.string.change_color, new MultiDialogClickListener(this, 2));
		builder.setNegativeButton(android.R.string.cancel, CancelClickListener.CANCEL);
		builder.setPositiveButton(android.R.string.ok, new DialogClickListener(this, 0));
		builder.show();
	}
}
