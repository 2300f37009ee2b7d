/*
 * Opens a date-format dialog when clicked, built with the dateFormat string resource. The chosen
 * format goes to a DateInsertClickListener that shares this listener's fragment, input field,
 * layout and checkbox.
 */
package app.notepad.listeners;

import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ReceiveFragment;

public final class ShowDateFormatClickListener implements View.OnClickListener {
    public final ReceiveFragment fragment;
    public final TextInputEditText input;
    public final TextInputLayout layout;
    public final CheckBox checkBox;

    public ShowDateFormatClickListener(ReceiveFragment fragment, TextInputEditText input,
                                TextInputLayout layout, CheckBox checkBox) {
        this.fragment = fragment;
        this.input = input;
        this.layout = layout;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        DateFormatDialogFragment dialog = new DateFormatDialogFragment(R.string.dateFormat);
        dialog.clickListener = new DateInsertClickListener(fragment, input, layout, checkBox);
        // Shown through the parent fragment manager with an empty tag. A new dialog instance is
        // created on every click.
        dialog.show(fragment.getParentFragmentManager(), "");
    }
}
