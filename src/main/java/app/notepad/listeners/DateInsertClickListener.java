/*
 * Stores the date format chosen in the dialog as a preference and has the receive fragment reload
 * its date controls.
 */
package app.notepad.listeners;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.ReceiveFragment;

public final class DateInsertClickListener implements DialogInterface.OnClickListener {
    public final ReceiveFragment fragment;
    public final TextInputEditText dateField;
    public final TextInputLayout layout;
    public final CheckBox checkBox;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        App app = fragment.app;
        // Stores 4 - which: the first item saves 4, the fifth saves 0.
        app.prefs.edit().putInt("SAVE_AS_FLD_DATE_FORMAT", 4 - which).apply();
        // SharedPreferences.apply updates the in-memory values at once, so the reload already sees
        // the new format.
        fragment.loadDateSettings(dateField, layout, checkBox);
    }

    public DateInsertClickListener(ReceiveFragment receiveFragment, TextInputEditText textInputEditText, TextInputLayout textInputLayout, CheckBox checkBox) {
        this.fragment = receiveFragment;
        this.dateField = textInputEditText;
        this.layout = textInputLayout;
        this.checkBox = checkBox;
    }
}
