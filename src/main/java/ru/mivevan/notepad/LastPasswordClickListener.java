package ru.mivevan.notepad;

import androidx.preference.Preference;

/**
 * Preference click handler that asks for the last password and then refreshes the key buttons.
 */
public final class LastPasswordClickListener implements Preference.e_2 {

	public final NotepadPrefsFragment settings;

	public LastPasswordClickListener(NotepadPrefsFragment settings) {
		this.settings = settings;
	}

	@Override
	public final boolean a(Preference preference) {
		final androidx.fragment.app.p_2 activity = settings.s();
		App app = settings.app;

		DialogUtils.showInputDialog(activity, R.string.enter_lastPassword, 0,
				new PasswordVerifyCallback(app, activity, new DialogUtils.StringCallback() {
			@Override
			public void onResult(String s) {
				// Runs when PasswordVerifyCallback passes a result on; the string itself is not
				// used.
				settings.updateKeyButtons();
			}
		}));

		return true;
	}
}
