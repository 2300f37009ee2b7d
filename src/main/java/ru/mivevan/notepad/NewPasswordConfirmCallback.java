/*
 * Second step of password creation: asks for the new password again and compares the two entries.
 * On a match it derives a fresh key, stores the verifier and creation time in the ini settings,
 * saves them, marks a backup as needed and passes the password to the next callback. A mismatch
 * only shows a message.
 */
package ru.mivevan.notepad;

import android.content.Context;

public final class NewPasswordConfirmCallback implements UiUtils.InputCallback
{
    public NewPasswordConfirmCallback(Context context,App app,UiUtils.InputCallback callback)
    {
        this.context=context;
        this.app=app;
        this.callback=callback;
    }
    
    @Override public final void onResult(final String password)
    {
        UiUtils.showPasswordDialog(context,R.string.enter_newPassword
        ,R.string.create_key_message2,new UiUtils.InputCallback()
        {@Override public final void onResult(String s)
            {if (password.equals(s))
                    {
                        String verifier;
                        try
                        {
                            // Clearing first forces derivateKey to generate a new salt and IV
                            // instead of reusing ones left from an earlier password.
                            FileCrypto.clearKeys();
                            FileCrypto.derivateKey(password);
                            verifier=FileCrypto.createVerifier(password);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // nothing is saved and no key is kept: the password is not set
                            FileCrypto.clearKeys();
                            UiUtils.showMessage(context,R.string.operation_failed);
                            return;
                        }
                        // Settings are written only after the key and verifier were made. A
                        // failure above returns before this point and leaves the stored password
                        // untouched.
                        app.encryptedPassword=verifier;
                        app.iniProperties.setProperty("EncrypedPassword",app.encryptedPassword);
                        app.iniProperties.setProperty("PasswordCreated",UiUtils.currentDateTime());
                        app.saveIni();
                        App.markBackupNeeded(context);
                        if (callback!=null)
                        {
                            // The next callback receives the plain password, not the verifier.
                            callback.onResult(password);
                        }
                    }
                    else {UiUtils.showMessage(context,R.string.invalid_password);}
            }});
    }
    
    public final Context context;
    public final UiUtils.InputCallback callback;
    public final App app;
}
