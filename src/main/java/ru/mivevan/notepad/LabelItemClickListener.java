package ru.mivevan.notepad;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/** A tap on a label row toggles its check, as the row's image does. */
public final class LabelItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;
        listView.setItemChecked(position, !listView.isItemChecked(position));
    }
}
