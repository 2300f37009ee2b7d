package app.notepad.listeners;

import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import ru.mivevan.notepad.MainActivity;

public final class RemoveShortcutListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MenuItem item;

    public RemoveShortcutListener(MainActivity activity, MenuItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // The item's intent action is the key stored in the shortcut list.
        String key = item.getIntent().getAction();
        ArrayList<String> favs = MainActivity.readList(activity.preferences);
        // Removes only the first match. A missing key leaves the list unchanged, but it is still
        // written and the shortcuts are still refreshed.
        favs.remove(key);
        MainActivity.writeList(activity.preferences, favs);
        activity.refreshShortcuts();
    }
}
