package ru.mivevan.notepad;

/**
 * Compares the entered password with the stored config password. A match grants access; a mismatch
 * shows a warning.
 */
public final class PasswordListener implements UiUtils.InputCallback {
    public final MainActivity activity;

    public PasswordListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPasswordEntered(String password) {

        boolean valid = NoteFiles.checkPassword(password, activity.config.password);

        if(valid) {
            activity.grantAccess();
            UiUtils.showMessage(activity, R.string.access_granted);
        } else {
            UiUtils.showWarning(activity, R.string.invalid_password);
        }
    }
}
