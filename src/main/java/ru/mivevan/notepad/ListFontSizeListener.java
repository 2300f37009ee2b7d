/*
 * Receives the ratio confirmed in the font-size dialog, saves it as "listFontSizeRatio" in the app
 * preferences, and refreshes the matching settings summary.
 */
package ru.mivevan.notepad;

public final class ListFontSizeListener implements FontSizeDialog.FontSizeRatioListener {
    public final NotepadPrefsFragment settings;

    public ListFontSizeListener(NotepadPrefsFragment settings) {
        this.settings = settings;
    }

    @Override
    public final void onRatioChanged(float ratio) {
        settings.app.prefs.edit().putFloat("listFontSizeRatio", ratio).apply();
        settings.updateListFontSizeSummary(ratio);
    }
}
