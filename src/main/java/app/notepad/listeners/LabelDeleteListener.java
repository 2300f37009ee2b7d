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
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only the positive button deletes.
        if (i != -1)
            return;
        ArrayList arrayList = new ArrayList();
        SparseBooleanArray checkedItemPositions = fragment.listView.getCheckedItemPositions();
        Properties properties = fragment.app.iniProperties;
        // Names are collected first and removed afterwards, since removing while walking by
        // position would shift the indexes; a missing l<index> key yields "".
        for (int i2 = 0; i2 < fragment.app.labels.size(); i2++) {
            if (checkedItemPositions.get(i2, false))
                arrayList.add(properties.getProperty("l" + i2, ""));
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext())
            fragment.app.labels.remove((String) it.next());
        // Labels are saved and the list refreshed before the removed names are stripped from
        // files.
        LabelsFragment.saveLabels(fragment.app);
        fragment.app.saveIni();
        fragment.refreshLabelList();
        LabelsFragment labelsFragment = fragment;
        labelsFragment.removeLabelsFromFiles(labelsFragment.app.dbFolder, arrayList);
    }

    public LabelDeleteListener(LabelsFragment labelsFragment) {
        this.fragment = labelsFragment;
    }
}
