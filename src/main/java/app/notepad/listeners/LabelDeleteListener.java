/*
 * Deletes the labels checked in the labels list once the positive button is pressed. It saves the
 * label list and ini data, refreshes the list and strips the removed labels from files under
 * dbFolder.
 */
package app.notepad.listeners;

import android.content.DialogInterface;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import ru.mivevan.notepad.LabelsFragment;

public final class LabelDeleteListener implements DialogInterface.OnClickListener {
    public final LabelsFragment fragment;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE)
            return;
        // Names are collected first and removed afterwards, so removals cannot shift the positions
        // still being checked.
        ArrayList removed = new ArrayList();
        SparseBooleanArray checkedItemPositions = fragment.listView.getCheckedItemPositions();
        Properties properties = fragment.app.iniProperties;
        for (int i = 0; i < fragment.app.labels.size(); i++) {
            // The name for position i is read from ini property "l" + i. A missing key yields an
            // empty string.
            if (checkedItemPositions.get(i, false))
                removed.add(properties.getProperty("l" + i, ""));
        }
        Iterator it = removed.iterator();
        while (it.hasNext())
            fragment.app.labels.remove(it.next());
        LabelsFragment.saveLabels(fragment.app);
        fragment.app.saveIni();
        fragment.refreshLabelList();
        fragment.removeLabelsFromFiles(fragment.app.dbFolder, removed);
    }

    public LabelDeleteListener(LabelsFragment labelsFragment) {
        this.fragment = labelsFragment;
    }
}
