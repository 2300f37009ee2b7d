/*
 * Receives the ratio confirmed in the font-size dialog, saves it as "noteFontSizeRatio" in the app
 * preferences, and refreshes the matching settings summary.
 */
package ru.mivevan.notepad;

public final class NoteFontSizeListener implements FontSizeDialog.FontSizeRatioListener {

    public final NotepadPrefsFragment settings;

    public NoteFontSizeListener(NotepadPrefsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final void onRatioChanged(float ratio) {
        settings.app.prefs.edit().putFloat("noteFontSizeRatio", ratio).apply();
        settings.updateNoteFontSizeSummary(ratio);
    }
}
