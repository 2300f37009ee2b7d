/*
 * On a long click asks the current fragment, if any, to create a folder; returning true consumes
 * the event so no normal click follows.
 */
package app.notepad.listeners;

import android.view.View;

import ru.mivevan.notepad.MainActivity;

public final class MainLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public MainLongClickListener(MainActivity act) {
        activity = act;
    }

    @Override
    public final boolean onLongClick(View view) {
        if (activity.currentFragment != null) activity.currentFragment.createFolder();
        return true;
    }
}
