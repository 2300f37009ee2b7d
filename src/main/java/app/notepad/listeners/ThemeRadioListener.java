/*
 * Saves whether received text is inserted at the start of the note whenever the insert-position
 * radio choice changes.
 */
package app.notepad.listeners;

import android.widget.RadioGroup;

import ru.mivevan.notepad.R;
import ru.mivevan.notepad.ReceiveFragment;

public final class ThemeRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final ReceiveFragment fragment;
    public final RadioGroup group;

    public ThemeRadioListener(ReceiveFragment fragment, RadioGroup group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked button other than rbInsertToBegin saves false. loadInsertPosition then works
        // on the group held at construction, not the one passed in.
        fragment.app.prefs.edit().putBoolean(
                "SAVE_AS_FLD_INS_TO_START", checkedId == R.id.rbInsertToBegin).apply();
        fragment.loadInsertPosition(this.group);
    }
}
