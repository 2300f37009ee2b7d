/*
 * Stores the color a user picks for one home-screen widget, then rebinds the config screen,
 * redraws that widget and closes the picker.
 */
package app.notepad.listeners;

import android.content.SharedPreferences;

import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.WidgetConfigFragment;

public final class ColorPickedListener implements ColorPickerDialog.ColorSelectListener {

    public final WidgetConfigFragment fragment;

    /**
     * Index compared against the picked index, not the color value. Picking it removes the
     * per-widget key instead of storing a value.
     */
    public final int defaultColor;

    public ColorPickedListener(WidgetConfigFragment fragment, int defaultColor) {
        this.fragment = fragment;
        this.defaultColor = defaultColor;
    }

    @Override
    public void onColorSelected(ColorPickerDialog dialog, int color, int index) {
        // set/remove color in Preferences
        SharedPreferences.Editor edit = (index == this.defaultColor) ?
                fragment.prefs.edit().remove("WIDGET_THEME_COLOR_" + fragment.appWidgetId) :
                fragment.prefs.edit().putInt("WIDGET_THEME_COLOR_" + fragment.appWidgetId,
                        index);

        // apply() updates the in-memory preferences before returning, so bindColor and the widget
        // update that follow read the new value.
        edit.apply();
        fragment.bindColor();

        // update the widget
        WidgetUtils.updateWidget(fragment.requireContext(), fragment.appWidgetId);
        // hide the dialog
        dialog.dismiss();
    }
}
