/*
 * Shows a checkbox for each label in app.labels so the user can choose which labels apply.
 * labelStates holds each label's state: 1 checked, 0 unchecked, -1 mixed. restoreCheckedLabels
 * fills it from a set before the dialog is shown, and collectCheckedLabels applies it back to a
 * set. The checkboxes report to CheckBoxStateListener, the neutral button starts the add-label
 * flow, and OK notifies the LabelsChangeListener. A label added from here starts checked.
 */
package ru.mivevan.notepad;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.notepad.listeners.ButtonCallbackListener;
import app.notepad.listeners.CheckBoxStateListener;
import app.notepad.listeners.TriStateCheckBox;

import java.util.TreeMap;
import java.util.TreeSet;

public final class LabelsDialog extends DialogFragment {
    /**
     * Used to build the views; null means the FragmentManager re-created this instance through the
     * no-argument constructor.
     */
    public Activity activity;
    public App app;
    public TreeMap<String, Integer> labelStates;
    public LabelsChangeListener listener;

    public LabelsDialog(Activity activity) {
        this.activity = activity;
        // The application object must be an App, or this cast throws.
        app = (App) activity.getApplicationContext();
        labelStates = new TreeMap<>();
    }

    /** Used by the FragmentManager when it re-creates the dialog, e.g. after a rotation. */
    public LabelsDialog() {
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created dialog has lost its caller's activity, states and listener, so it closes.
        if (activity == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }
    /**
     * Adds the labels whose state is 1 and removes those whose state is 0; mixed (-1) ones stay as
     * they are.
     * Every label in app.labels needs an entry in labelStates, or unboxing the missing value
     * throws.
     */
    public final void collectCheckedLabels(TreeSet<String> labels) {
        for (String l : app.labels) {
            int state = labelStates.get(l);
            if (state == 1) {
                labels.add(l);
            } else if (state == 0) {
                labels.remove(l);
            }
        }
    }
    /**
     * Gives every known label state 1 if it is in the set and 0 otherwise, so no label is left
     * mixed. Names in the set that are not in app.labels are ignored.
     */
    public final void restoreCheckedLabels(TreeSet<String> labels) {
        for (String l : app.labels) {
            int state = (labels.contains(l)) ? 1 : 0;
            labelStates.put(l, state);
        }
    }

    public final void showAddLabelDialog() {
        LabelsFragment.showAddLabelDialog(activity, false, new UiUtils.InputCallback() {
            @Override
            public void onResult(String text) {
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).rebuildLabelsMenu();
                }
                // The new label starts checked, and the listener is told at once, before OK.
                labelStates.put(text, 1);
                if (listener != null) {
                    listener.onLabelsChanged();
                }
            }
        });
    }

    @Override public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.labels));
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = UiUtils.dpToPx(requireContext(), 5);
        for (String s : app.labels) {
            TriStateCheckBox check = new TriStateCheckBox(activity);
            // Unboxing throws if the label has no entry, so labelStates must be filled before the
            // dialog is created.
            int state = labelStates.get(s);
            check.setState(state);
            // Three-state mode is turned on only for a label whose starting state is mixed (-1).
            check.setUseThreeState(check.getState() == -1);
            check.setText(s);
            check.setOnClickListener(new CheckBoxStateListener(this));
            check.setPadding(padding * 4, padding, padding, padding);
            check.setTextAppearance(activity, R.style.TextAppearance_AppCompat_Body1);
            check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            container.addView(check);
        }
        Resources res = activity.getResources();
        // Estimates density from horizontal dpi in units of 160, rounded; for example, 320 dpi
        // gives 2, so the padding becomes 48 px by 24 px.
        int density = Math.round(res.getDisplayMetrics().xdpi / 160.0F);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(container);
        container.setPadding(density * 24, density * 12, density * 24, density * 12);
        builder.setView(scroll);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton(R.string.add_label, new ButtonCallbackListener(this));
        // OK reads nothing from the checkboxes here; it only notifies the listener.
        builder.setPositiveButton(android.R.string.ok, new LabelsDialogOkListener(this));
        return builder.create();
    }

    /**
     * Notified when OK is pressed and when a label is added.
     */
    public interface LabelsChangeListener {
        void onLabelsChanged();
    }
}
