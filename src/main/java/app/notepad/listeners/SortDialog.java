/*
 * Builds the sort dialog for a folder list: one of three sort keys, ascending order, folders
 * below, and, when showOwnSort is set, a check box for the owner's own sort mode. Each click
 * copies every control's state into the public fields, which the positive button hands on through
 * SortOkListener. Switching own mode off saves the current choices and shows the values stored in
 * the app preferences under the owner's keys; switching it back on restores the saved choices.
 */
package app.notepad.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ru.mivevan.notepad.App;
import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.FolderPagerFragment;
import ru.mivevan.notepad.R;

public final class SortDialog extends DialogFragment
        implements View.OnClickListener {
    /**
     * The radio group and the two setters below clear the other key flags when one is set.
     */
    public boolean sortByTitle = true;
    public boolean sortByTime = false;
    public boolean sortByTime2 = false;
    public boolean ascending;
    public boolean foldersBelow = false;
    /**
     * Becomes true once own mode has been switched off and the saved fields hold a snapshot; until
     * then switching own mode on restores nothing.
     */
    public boolean ownSortActive = false;
    public boolean ownSortMode;
    /**
     * Controls whether ownSortBox is created; onClick reads that box only when this is true, as it
     * is null otherwise.
     */
    public boolean showOwnSort = false;
    public FolderPagerFragment owner;
    public RadioButton titleRadio;
    public RadioButton timeRadio;
    public RadioButton time2Radio;
    public CheckBox ascendingBox;
    public CheckBox foldersBox;
    public CheckBox ownSortBox;
    public DialogInterface.OnClickListener dialogListener;
    /**
     * Snapshot taken when own mode is switched off, restored when it is switched back on.
     */
    public boolean savedByTitle;
    public boolean savedByTime;
    public boolean savedByTime2;
    public boolean savedAscending;
    public boolean savedFoldersBelow;

    public SortDialog(FolderPagerFragment owner) {
        this.owner = owner;
    }

    /** Used by the FragmentManager when it re-creates the dialog, e.g. after a rotation. */
    public SortDialog() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created dialog has lost its folder list and listener, so it closes.
        if (owner == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        RadioGroup layout = new RadioGroup(activity);
        root.addView(layout);
        titleRadio = new RadioButton(activity);
        titleRadio.setText(R.string.sort_by_title);
        titleRadio.setOnClickListener(this);
        layout.addView(titleRadio);
        timeRadio = new RadioButton(activity);
        timeRadio.setText(R.string.sort_by_time);
        timeRadio.setOnClickListener(this);
        layout.addView(timeRadio);
        time2Radio = new RadioButton(activity);
        time2Radio.setText(R.string.sort_by_time2);
        time2Radio.setOnClickListener(this);
        layout.addView(time2Radio);

        // Title wins over time, time over time2; with all three flags false, time2Radio is
        // checked.
        RadioButton defaultBtn = sortByTitle ? titleRadio
                : sortByTime ? timeRadio : time2Radio;
        // Adding the buttons to one RadioGroup makes them exclusive, so checking this one leaves
        // the others clear.
        defaultBtn.toggle();

        Space space = new Space(activity);
        root.addView(space);
        // Read after addView, once the LinearLayout has assigned the params.
        ViewGroup.LayoutParams layoutParams = space.getLayoutParams();
        layoutParams.height = UiUtils.dpToPx(activity, 12);

        foldersBox = new CheckBox(activity);
        foldersBox.setText(R.string.sort_folders_below);
        foldersBox.setChecked(foldersBelow);
        foldersBox.setOnClickListener(this);
        root.addView(foldersBox);

        ascendingBox = new CheckBox(activity);
        ascendingBox.setText(R.string.sort_ascending);
        ascendingBox.setChecked(ascending);
        ascendingBox.setOnClickListener(this);
        root.addView(ascendingBox);

        if (showOwnSort) {
            ownSortBox = new CheckBox(activity);
            ownSortBox.setText(R.string.own_sort_mode);
            ownSortBox.setChecked(ownSortMode);
            ownSortBox.setOnClickListener(this);
            root.addView(ownSortBox);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = getString(R.string.action_sort);
        builder.setTitle(title);
        builder.setNegativeButton(android.R.string.cancel, null);

        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.addView(root);
        // The root sits in a LinearLayout, so the cast matches; the margins change the params in
        // place before the first layout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                root.getLayoutParams();
        params.topMargin = UiUtils.dpToPx(activity, 12);
        params.leftMargin = UiUtils.dpToPx(activity, 32);
        params.rightMargin = UiUtils.dpToPx(activity, 32);
        builder.setView(frame);

        builder.setPositiveButton(android.R.string.ok, new SortOkListener(this));
        return builder.create();
    }

    /**
     * Enabling clears the other two keys; disabling leaves them as they are, so after
     * setSortByTime(false) with title already false no key is set and the dialog checks
     * time2Radio.
     */
    public final void setSortByTime(boolean enabled) {
        sortByTime = enabled;
        if (enabled) {
            sortByTitle = false;
            sortByTime2 = false;
        }
    }

    public final void setSortByTime2(boolean enabled) {
        sortByTime2 = enabled;
        if (enabled) {
            sortByTitle = false;
            sortByTime = false;
        }
    }

    @Override
    public final void onClick(View view) {
        // Every click rereads all controls, whichever view was clicked, so after any click the
        // fields match the dialog.
        sortByTitle = titleRadio.isChecked();
        sortByTime = timeRadio.isChecked();
        sortByTime2 = time2Radio.isChecked();
        ascending = ascendingBox.isChecked();
        foldersBelow = foldersBox.isChecked();
        if (showOwnSort) {
            ownSortMode = ownSortBox.isChecked();
            // Only a click on the own-mode box swaps the shown values.
            if (view == ownSortBox) {
                if (ownSortMode) {
                    // Own mode switched back on: restore the values saved when it was switched off
                    if (ownSortActive) {
                        titleRadio.setChecked(savedByTitle);
                        timeRadio.setChecked(savedByTime);
                        time2Radio.setChecked(savedByTime2);
                        ascendingBox.setChecked(savedAscending);
                        foldersBox.setChecked(savedFoldersBelow);
                    }
                } else {
                    // Own mode switched off: remember current values and show the global ones
                    ownSortActive = true;
                    savedByTitle = sortByTitle;
                    savedByTime = sortByTime;
                    savedByTime2 = sortByTime2;
                    savedAscending = ascending;
                    savedFoldersBelow = foldersBelow;
                    // The fallbacks below apply when the owner's key has no stored value.
                    App app = (App) requireContext().getApplicationContext();
                    titleRadio.setChecked(app.prefs
                            .getBoolean(owner.sortByTitleKey, true));
                    timeRadio.setChecked(app.prefs
                            .getBoolean(owner.sortByDateKey, false));
                    time2Radio.setChecked(app.prefs
                            .getBoolean(owner.sortByDate2Key, true));
                    ascendingBox.setChecked(app.prefs
                            .getBoolean(owner.sortAscendingKey, true));
                    foldersBox.setChecked(app.prefs
                            .getBoolean(owner.sortFoldersBelowKey, false));
                }
                // The setChecked calls above do not run this listener, so a second pass copies the
                // new control states into the fields; with a null view the own-mode branch is
                // skipped and the recursion stops.
                onClick(null);
            }
        }
    }
}
