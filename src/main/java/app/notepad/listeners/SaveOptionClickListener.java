/*
 * Saves whether the date should be inserted, taken from the checkbox, and reloads the receive
 * fragment's date controls.
 */
package app.notepad.listeners;

import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.ReceiveFragment;

public final class SaveOptionClickListener implements View.OnClickListener {
    public final ReceiveFragment fragment;
    public final CheckBox checkBox;
    public final TextInputEditText dateField;
    public final TextInputLayout layout;

    @Override
    public final void onClick(View v) {
        ReceiveFragment receiveFragment = fragment;
        CheckBox checkBox = this.checkBox;
        TextInputEditText textInputEditText = dateField;
        TextInputLayout textInputLayout = layout;

        App app = receiveFragment.app;
        // apply() updates the in-memory preference at once, so loadDateSettings on the next line
        // reads the new checkbox state.
        app.prefs.edit().putBoolean("SAVE_AS_FLD_INS_DATE", checkBox.isChecked()).apply();
        // Reloads with the same controls given to the constructor, so the field and layout follow
        // the checkbox.
        fragment.loadDateSettings(dateField, layout, checkBox);
    }

    public SaveOptionClickListener(ReceiveFragment receiveFragment, CheckBox checkBox, TextInputEditText textInputEditText, TextInputLayout textInputLayout) {
        this.fragment = receiveFragment;
        this.checkBox = checkBox;
        this.dateField = textInputEditText;
        this.layout = textInputLayout;
    }
}
