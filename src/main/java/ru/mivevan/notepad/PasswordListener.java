package ru.mivevan.notepad;

/**
 * Compares the entered password with the stored password verifier. A match unlocks the notes and
 * refreshes the list; a mismatch shows a warning.
 */
public final class PasswordListener implements UiUtils.InputCallback {
    public final MainActivity activity;

    public PasswordListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(String password) {

        if(FileCrypto.checkPassword(password, activity.app.encryptedPassword)) {
            activity.refreshFileList();
            UiUtils.showMessage(activity, R.string.access_granted);
        } else {
            UiUtils.showWarning(activity, R.string.invalid_password);
        }
    }
}
