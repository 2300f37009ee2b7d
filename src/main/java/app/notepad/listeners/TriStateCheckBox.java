/*
 * Checkbox with three states: -1 indeterminate, 0 unchecked and 1 checked. isChecked and
 * setChecked go through state, and updateDrawable picks the matching icon.
 */
package app.notepad.listeners;

import android.content.Context;

import androidx.appcompat.widget.AppCompatCheckBox;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.R;

public final class TriStateCheckBox extends AppCompatCheckBox {
    public int getState() {
        return state; }

    @Override
    public final boolean isChecked() {
        // The indeterminate state -1 counts as not checked.
        return state == 1; }

    @Override
    public void setChecked(boolean checked) {
        setState(checked ? 1 : 0); }

    public void setState(int newState) {
        // Setting the current state again does not redraw.
        if (newState != state) {
            state = newState;
            updateDrawable();
        }
    }

    public void setUseThreeState(boolean enabled) { useThreeState = enabled; }

    // In three-state mode the state cycles -1 -> 0 -> 1 -> -1
    @Override
    public final void toggle() {
        if (useThreeState) {
            state = (state < 1) ? state + 1 : -1;
        } else {
            state = (state == 1) ? 0 : 1;
        }
        updateDrawable();
    }

    public final void updateDrawable() {
        // 0 shows the outline, 1 the check, and any other value the indeterminate icon.
        setButtonDrawable((state == 0) ? R.drawable.ic_check_box_outline : (state != 1) ? R.drawable.ic_check_box_indeterminate : R.drawable.ic_check_box_checked);
    }

    public TriStateCheckBox(Context context) {
        super(context, null);
        // New boxes start indeterminate, whichever mode is used later.
        state = -1;
        updateDrawable();
        int padding = UiUtils.dpToPx(getContext(), 5);
        setPadding(padding, padding, padding, padding);
    }

    public int state;
    public boolean useThreeState;
}
