package app.notepad.listeners;

import ru.mivevan.notepad.MainActivity;

/**
 * Runs one of two MainActivity actions, chosen by type.
 */
public final class MainActivityTask implements Runnable {
    public final int type;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only type 0 runs superRecreate. Every other value refreshes the views with
        // updateViews().
        switch (type) {
            case 0:
                MainActivity.superRecreate(activity);
                return;
            default:
                activity.updateViews();
                return;
        }
    }
}
