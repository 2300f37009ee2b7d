/*
 * Preference change listener that copies the new boolean into a static flag chosen by mode: 1 sets
 * FileListFactory.useStandardLayout, and 2 or any other mode sets App.disableSwipe. It accepts
 * every change.
 */
package app.notepad.listeners;

import androidx.preference.Preference;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.FileListFactory;

public final class PreferenceValueListener implements Preference.OnPreferenceChangeListener {
    public static final PreferenceValueListener CENTER_LIST_ICONS_LISTENER = new PreferenceValueListener(1);
    public static final PreferenceValueListener DISABLE_SWIPE_LISTENER = new PreferenceValueListener(2);
    public final int mode;

    public PreferenceValueListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (mode) {
            case 1:
                // newValue must be a Boolean, or the cast throws ClassCastException.
                FileListFactory.useStandardLayout = (boolean) newValue;
                break;
            case 2:
            default:
                App.disableSwipe = (boolean) newValue;
                break;
        }
        return true;
    }
}
