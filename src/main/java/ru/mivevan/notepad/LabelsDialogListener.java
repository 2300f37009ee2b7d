package ru.mivevan.notepad;

import android.content.Context;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;

import storage.Note;
import util.FileUtils;

/**
 * Applies the labels dialog to every checked file: a label in state 1 is added, 0 is removed and
 * -1 (mixed) keeps each file's own state. The labels are written to each file's properties file.
 */
public final class LabelsDialogListener implements LabelsDialog.LabelsChangeListener {
    public final ListFragment fragment;
    public final LabelsDialog dialog;
    public final ArrayList<Note> files;

    public LabelsDialogListener(ListFragment fragment, LabelsDialog dialog, ArrayList<Note> files) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.files = files;
    }

    @Override
    public final void onLabelsChanged() {
        Context context = dialog.activity;
        TreeSet<String> labels = new TreeSet<>();
        for (Note f : files) {
            LabelsFragment.readLabelsFromFile(context, f, labels);
            for (String l : dialog.app.labels) {
                int state = dialog.labelStates.get(l);
                if (state == 1) {
                    labels.add(l);
                } else if (state == 0) {
                    labels.remove(l);
                }
            }
            Properties properties = FileUtils.getNoteProperties(context, f);
            if (properties == null) {
                properties = new Properties();
            }
            LabelsFragment.writeLabels(properties, labels);
            FileUtils.saveProperties(context, f, properties);
        }
        fragment.refreshCurrentTab();
        App.markBackupNeeded(context);
    }
}
