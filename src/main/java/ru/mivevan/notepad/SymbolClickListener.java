/*
 * Handles a tap in the symbol picker. It moves the chosen symbol to the front of the
 * semicolon-separated recent list, caps that list at 60 characters, stores it both in memory and
 * in the default shared preferences, and inserts the symbol into the target EditText.
 */
package ru.mivevan.notepad;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import app.notepad.listeners.FolderNameConfirmCallback;

public final class SymbolClickListener implements android.widget.AdapterView.OnItemClickListener {

	public final SymbolDialogFragment dialog;

	public SymbolClickListener(SymbolDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a symbolTarget, the tap does nothing at all.
		if (dialog.symbolTarget != null) {
			String s = ((ArrayAdapter<String>) parent.getAdapter()).getItem(position);

			// move the chosen symbol to the front of the recent list
			StringBuilder builder = new StringBuilder();
			builder.append(s);

			// Any earlier copy of the symbol is skipped, so it appears only once; with s = b and
			// recent a, b, c, the list becomes b;a;c.
			for (String recent : SymbolDialogFragment.recentSymbols[0]) {
				if (!recent.equals(s)) {
					builder.append(";");
					builder.append(recent);
				}
			}

			String recentList = builder.toString();

			// The cut is made on characters, so the last entry may be left partly cut off.
			if (recentList.length() > 60)
				recentList = recentList.substring(0, 60);

			SymbolDialogFragment.recentSymbols[0] = recentList.split(";");
			PreferenceManager.getDefaultSharedPreferences(dialog.requireActivity()).edit()
					.putString("InsertSymbolDialog-recent", recentList)
					.apply();

			// The target must be a FolderNameConfirmCallback whose target is an EditText.
			EditText editText = (EditText) ((FolderNameConfirmCallback) dialog.symbolTarget).target;
			// The symbol is inserted at the selection start, and any selected text stays in place.
			editText.getText().insert(editText.getSelectionStart(), s);
			dialog.dismiss();
		}
	}
}
