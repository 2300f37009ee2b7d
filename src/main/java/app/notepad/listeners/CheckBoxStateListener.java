package app.notepad.listeners;

import android.view.View;

import ru.mivevan.notepad.LabelsDialog;

public final class CheckBoxStateListener implements View.OnClickListener {

    public final LabelsDialog owner;

    public CheckBoxStateListener(LabelsDialog owner) {
        this.owner = owner;
    }

    /** Track changes on labels' state change */
    @Override
    public void onClick(View view) {
        // Save label name and state
        TriStateCheckBox box = (TriStateCheckBox) view;
        // Keyed by label text, so labels with equal names share one entry and the last state wins.
        this.owner.labelStates.put(box.getText().toString(), box.getState());
    }
}
