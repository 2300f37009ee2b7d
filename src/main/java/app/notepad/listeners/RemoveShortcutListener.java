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
        // The item's intent action is the path stored in the recent list.
        String key = item.getIntent().getAction();
        ArrayList<String> recentList = MainActivity.loadRecentList(activity.app);
        // Removes only the first match. A missing key leaves the list unchanged, but it is still
        // written and the recent menu is still rebuilt.
        recentList.remove(key);
        MainActivity.saveRecentList(activity.app, recentList);
        activity.rebuildRecentMenu();
    }
}
