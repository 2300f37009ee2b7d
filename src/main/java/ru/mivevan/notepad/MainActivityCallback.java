package ru.mivevan.notepad;

/**
 * Ignores the entered text and only rebuilds the drawer's labels (after the drawer's add-label item).
 */
public final class MainActivityCallback implements UiUtils.InputCallback {
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String text) {
        activity.rebuildLabelsMenu();
    }
}
