package ru.mivevan.notepad;

/**
 * Ignores the entered text and only refreshes the activity.
 */
public final class MainActivityCallback implements UiUtils.InputCallback {
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInput(String text) {
        activity.refresh();
    }
}
