/*
 * Opens the theme settings. A click starts SecondActivity with the ShowThemeSettings action from
 * the fragment's host activity and returns true to mark the click handled.
 */
package app.notepad.listeners;

import android.content.Intent;

import androidx.preference.Preference;

import ru.mivevan.notepad.NotepadPrefsFragment;
import ru.mivevan.notepad.SecondActivity;

public final class SettingsThemeClickListener implements Preference.OnPreferenceClickListener {

    public final NotepadPrefsFragment fragment;

    public SettingsThemeClickListener(NotepadPrefsFragment notepadPrefsFragment) {
        fragment = notepadPrefsFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // requireActivity throws if the fragment has no activity when the click arrives.
        Intent intent = new Intent(this.fragment.requireActivity(), SecondActivity.class);
        intent.setAction("ShowThemeSettings");

        fragment.requireActivity().startActivity(intent);
        return true;
    }
}
