/*
 * Removes password protection. It checks the entered password against the stored verifier, and
 * checking loads the key. A background thread then decrypts the database folder and the trash.
 * Only when the database folder is fully decrypted are the stored password and key cleared and the
 * settings saved. The result is reported on the UI thread through OperationCompleteRunnable.
 */
package ru.mivevan.notepad;

import android.app.Activity;

public final class PasswordVerifyCallback implements UiUtils.InputCallback
{
    public PasswordVerifyCallback(App app,Activity activity,UiUtils.InputCallback callback)
    {
        this.app=app;this.activity=activity;this.callback=callback;
    }
    
    @Override public final void onResult(final String password)
    {
        // Besides checking, this leaves the derived key loaded, and the decryption below depends
        // on that key.
        if (FileCrypto.checkPassword(password,app.encryptedPassword))
            {
                UiUtils.showProgressDialog(activity);
                
                new Thread(new Runnable()
                    {
                        @Override public void run()
                        {
                            boolean ok=false;
                            try
                                {
                                    // If any database entry stays locked, ok remains false and the
                                    // password stays set, so the remaining files can still be
                                    // opened.
                                    if (FileCrypto.decryptAll(activity,app.dbFolder,null))
                                        {
                                            // Trash entries that can't be decrypted are deleted
                                            // instead of blocking the operation, since no key will
                                            // remain to open them.
                                            if (!FileCrypto.decryptAll(activity,app.trashFolder,null))
                                                FileCrypto.deleteLocked(app.trashFolder);
                                            ok=true;
                                            app.encryptedPassword="";
                                            FileCrypto.clearKeys();
                                            app.iniProperties.setProperty("EncrypedPassword",app.encryptedPassword);
                                            app.iniProperties.setProperty("PasswordCreated",UiUtils.currentDateTime());
                                            app.saveIni();
                                        }
                                }
                                finally
                                {
                                    // Runs in finally so the progress dialog is dismissed and a
                                    // result is shown even when decryption throws.
                                    activity.runOnUiThread(new OperationCompleteRunnable(PasswordVerifyCallback.this,ok));
                                }
                        }
                    }).start();
            }
            else UiUtils.showMessage(activity,R.string.invalid_password);
    }
    
    public final App app;
    public final Activity activity;
    public final UiUtils.InputCallback callback;
}
