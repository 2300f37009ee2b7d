/*
 * Preference click handler that opens a password prompt for the last password and refreshes the
 * settings screen's key buttons through a nested callback.
 */
package ru.mivevan.notepad;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

public final class LastPasswordClickListener implements Preference.OnPreferenceClickListener {

	public final NotepadPrefsFragment settings;

	public LastPasswordClickListener(NotepadPrefsFragment settings) {
		this.settings = settings;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		final FragmentActivity activity = settings.requireActivity();
		App app = settings.app;

		// PasswordVerifyCallback receives the entered text; the inner callback it gets only calls
		// updateKeyButtons, whenever it is invoked.
		UiUtils.showPasswordDialog(activity, R.string.enter_lastPassword, 0,
				new PasswordVerifyCallback(app, activity, new UiUtils.InputCallback() {
			@Override
			public void onResult(String s) {
				settings.updateKeyButtons();
			}
		}));

		// Returning true marks the click as handled.
		return true;
	}
}
