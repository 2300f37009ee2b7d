package app.notepad.listeners;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.SecondActivity;

/**
 * kind 0 handles a colour cell click; any other kind opens SecondActivity with the EditQueries
 * action.
 */
public final class DispatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ColorPickerDialog colorPickerDialog = (ColorPickerDialog) target;
                Objects.requireNonNull(colorPickerDialog);
                // The cell's tag must be its Integer index in the grid.
                Integer num = (Integer) v.getTag();
                // A negative selectedIndex means no previous selection; otherwise the old cell is
                // redrawn, then the new one.
                if (colorPickerDialog.selectedIndex >= 0)
                    colorPickerDialog.grid.getChildAt(colorPickerDialog.selectedIndex).invalidate();
                int intValue = num.intValue();
                colorPickerDialog.selectedIndex = intValue;
                colorPickerDialog.grid.getChildAt(intValue).invalidate();

                ColorPickerDialog.ColorSelectListener selectListener = colorPickerDialog.selectListener;
                if (selectListener != null) {
                    int i2 = colorPickerDialog.selectedIndex;
                    selectListener.onColorSelected(colorPickerDialog, i2 >= 0 ? colorPickerDialog.colors[i2] : 0, i2);
                }
                break;
            }
            default: {
                MainActivity mainActivity = (MainActivity) target;
                Objects.requireNonNull(mainActivity);
                Intent intent = new Intent(mainActivity, SecondActivity.class);
                intent.setAction("EditQueries");
                mainActivity.startActivity(intent);
                mainActivity.drawerLayout.close();
            }
        }
    }

    public DispatchClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
