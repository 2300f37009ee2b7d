/*
 * Handles one of two main-screen button clicks chosen by type: type 0 adds an item or a note, any
 * other type opens SecondActivity with the EditLabels action and closes the navigation drawer.
 */
package app.notepad.listeners;

import android.content.Intent;
import android.view.View;

import ru.mivevan.notepad.MainActivity;
import ru.mivevan.notepad.SecondActivity;

public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int type;

    public MainClickListener(MainActivity act, int type) {
        this.type = type;
        activity = act;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                // A fragment that adds its own item handles the button; otherwise a note is added.
                if (activity.currentFragment == null || !activity.currentFragment.addItem()) {
                    activity.addNote();
                }
                break;
            default:
                Intent intent = new Intent(activity, SecondActivity.class);
                // The action string is the only thing passed to SecondActivity; no extras are
                // added.
                intent.setAction("EditLabels");
                activity.startActivity(intent);
                activity.drawerLayout.close();
                break;
        }
    }
}
