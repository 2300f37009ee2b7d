/*
 * Builds a dialog for choosing the list view mode and which details the list shows. The radio
 * buttons and check boxes are created in code from the current field values, and each click writes
 * the new state straight back into those fields. computeFlags packs the fields into one int.
 */
package app.notepad.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ru.mivevan.notepad.UiUtils;
import ru.mivevan.notepad.R;

public class ListViewModeDialog extends DialogFragment
        implements View.OnClickListener {
    /**
     * Index into the listViewMode array; also the low bits of computeFlags.
     */
    public int modeIndex;
    public boolean showDate = false;
    public boolean showSize = false;
    public boolean showHidden = true;
    public boolean showProtected = true;
    public boolean showThumbnail = true;
    public DialogInterface.OnClickListener clickListener;

    /**
     * Kept so onClick can match the clicked view against each box.
     */
    public CheckBox showDateBox;
    public CheckBox showSizeBox;
    public CheckBox showHiddenBox;
    public CheckBox showProtectedBox;
    public CheckBox showThumbnailBox;

    /**
     * Ors the flag bits onto modeIndex: modeIndex 2 with only showDate and showHidden set gives 2
     * | 0x100 | 0x200 = 0x302. A modeIndex up to 0xFF stays clear of the flag bits.
     */
    public final int computeFlags() {
        int res = modeIndex;
        if (showDate) res |= 0x0100;
        if (showSize) res |= 0x0400;
        if (showHidden) res |= 0x0200;
        if (showProtected) res |= 0x1000;
        if (showThumbnail) res |= 0x0800;
        return res;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.listview_mode);
        FragmentActivity activity = requireActivity();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        RadioGroup layout = new RadioGroup(activity);
        root.addView(layout);
        CharSequence modeNames[] = getResources()
                .getTextArray(R.array.listViewMode);
        for (int i = 0; i < modeNames.length; i++) {
            RadioButton btn = new RadioButton(activity);
            btn.setText(modeNames[i]);
            btn.setOnClickListener(this);
            layout.addView(btn);
            // Checks the saved mode; toggle does not fire the click listener, so modeIndex is
            // unchanged.
            if (i == modeIndex) btn.toggle();
            // The Integer tag is how onClick tells a mode button apart from the check boxes and
            // reads its index.
            btn.setTag(Integer.valueOf(i));
        }
        Space space = new Space(activity);
        root.addView(space);
        // The Space gets layout params only once added to its parent, so addView must come first;
        // otherwise getLayoutParams would be null.
        ViewGroup.LayoutParams layoutParams = space.getLayoutParams();
        layoutParams.height = UiUtils.dpToPx(activity, 12);

        showDateBox = new CheckBox(activity);
        showDateBox.setText(R.string.listViewShowDate);
        showDateBox.setChecked(showDate);
        showDateBox.setOnClickListener(this);
        root.addView(showDateBox);

        showSizeBox = new CheckBox(activity);
        showSizeBox.setText(R.string.listViewShowSize);
        showSizeBox.setChecked(showSize);
        showSizeBox.setOnClickListener(this);
        root.addView(showSizeBox);

        showHiddenBox = new CheckBox(activity);
        showHiddenBox.setText(R.string.listViewShowHiddenFiles);
        showHiddenBox.setChecked(showHidden);
        showHiddenBox.setOnClickListener(this);
        root.addView(showHiddenBox);

        showProtectedBox = new CheckBox(activity);
        showProtectedBox.setText(R.string.listViewShowProtectedFiles);
        showProtectedBox.setChecked(showProtected);
        showProtectedBox.setOnClickListener(this);
        root.addView(showProtectedBox);

        showThumbnailBox = new CheckBox(activity);
        showThumbnailBox.setText(R.string.listViewShowThumbnail);
        showThumbnailBox.setChecked(showThumbnail);
        showThumbnailBox.setOnClickListener(this);
        root.addView(showThumbnailBox);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(root);
        // ScrollView is a FrameLayout, so after addView the root carries FrameLayout params; the
        // margins are set on them in place before layout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root
                .getLayoutParams();
        params.topMargin = UiUtils.dpToPx(activity, 12);
        params.leftMargin = UiUtils.dpToPx(activity, 32);
        params.rightMargin = UiUtils.dpToPx(activity, 32);
        builder.setView(scrollView);

        // Cancel has no listener and only closes the dialog; field changes already made by clicks
        // are not undone.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogRelayListener(this));
        return builder.create();
    }

    @Override
    public final void onClick(View view) {
        // Check boxes are matched by identity first; any other view with a tag is one of the mode
        // radio buttons.
        if (view == showDateBox)
            showDate = showDateBox.isChecked();
        else if (view == showSizeBox)
            showSize = showSizeBox.isChecked();
        else if (view == showHiddenBox)
            showHidden = showHiddenBox.isChecked();
        else if (view == showProtectedBox)
            showProtected = showProtectedBox.isChecked();
        else if (view == showThumbnailBox)
            showThumbnail = showThumbnailBox.isChecked();
        else if (view.getTag() != null)
            modeIndex = (int) view.getTag();

    }
}
