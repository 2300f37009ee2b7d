/*
 * One click listener with two behaviours chosen by kind. With 0 it selects a swatch in a
 * ColorPickerDialog. With any other value it opens SecondActivity for editing queries and closes
 * the main drawer.
 */
package app.notepad.listeners;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

import ru.mivevan.notepad.ColorPickerDialog;
import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.SecondActivity;

public final class DispatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ColorPickerDialog colorPickerDialog = (ColorPickerDialog) target;
                Objects.requireNonNull(colorPickerDialog);
                // The clicked view's tag holds its index in the picker's grid.
                Integer num = (Integer) v.getTag();
                // The old swatch is invalidated before selectedIndex changes and the new one
                // after, so both redraw with the right selection state.
                if (colorPickerDialog.selectedIndex >= 0)
                    colorPickerDialog.grid.getChildAt(colorPickerDialog.selectedIndex).invalidate();
                int index = num.intValue();
                colorPickerDialog.selectedIndex = index;
                colorPickerDialog.grid.getChildAt(index).invalidate();

                ColorPickerDialog.ColorSelectListener selectListener = colorPickerDialog.selectListener;
                if (selectListener != null) {
                    int selected = colorPickerDialog.selectedIndex;
                    // Given a negative index, the listener gets color 0.
                    selectListener.onColorSelected(colorPickerDialog, selected >= 0 ? colorPickerDialog.colors[selected] : 0, selected);
                }
                break;
            }
            default: {
                MainActivity mainActivity = (MainActivity) target;
                // A null target fails here with a NullPointerException, not later inside
                // startActivity.
                Objects.requireNonNull(mainActivity);
                Intent intent = new Intent(mainActivity, SecondActivity.class);
                intent.setAction("EditQueries");
                mainActivity.startActivity(intent);
                mainActivity.drawerLayout.close();
            }
        }
    }

    public DispatchClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
