package ru.mivevan.notepad;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import storage.Note;

/**
 * Changes the password: the old one is checked first, the new one is asked for twice, then every
 * locked note (notes folder and trash) is decrypted with the old key and the same notes are
 * encrypted again with the new key.
 */
public final class ReencryptTask implements UiUtils.InputCallback
{
    public ReencryptTask(App app,Activity activity,Context context,UiUtils.InputCallback callback)
    {
        this.app=app;this.activity=activity;this.context=context;this.callback=callback;
    }

    @Override public final void onResult(String oldPassword)
    {
        if (!FileCrypto.checkPassword(oldPassword,app.encryptedPassword))
        {
            UiUtils.showMessage(context,R.string.invalid_password);
            return;
        }
        UiUtils.showPasswordDialog(context,R.string.enter_newPassword,R.string.create_key_message,new UiUtils.InputCallback()
        {@Override public final void onResult(final String password)
            {
                UiUtils.showPasswordDialog(context,R.string.enter_newPassword,R.string.create_key_message2,new UiUtils.InputCallback()
                {@Override public final void onResult(String s)
                    {
                        if (password.equals(s)) reencrypt(password);
                        else UiUtils.showMessage(context,R.string.invalid_password);
                    }});
            }});
    }

    public final void reencrypt(final String password)
    {
        UiUtils.showProgressDialog(activity);
        new Thread(new Runnable()
            {
                @Override public void run()
                {
                    boolean ok=false;
                    try
                    {
                        // Decrypted with the old key; the lists keep the decrypted notes, each
                        // folder before its contents.
                        ArrayList<Note> notes=new ArrayList<>();
                        ArrayList<Note> trash=new ArrayList<>();
                        if (FileCrypto.decryptAll(context,app.dbFolder,notes))
                        {
                            if (!FileCrypto.decryptAll(context,app.trashFolder,trash))
                                FileCrypto.deleteLocked(app.trashFolder);
                            FileCrypto.clearKeys();
                            FileCrypto.derivateKey(password);
                            String verifier=FileCrypto.createVerifier(password);
                            // Listed children are encrypted before their folder is renamed.
                            FileCrypto.encryptList(context,notes,false);
                            FileCrypto.encryptList(context,trash,false);
                            app.encryptedPassword=verifier;
                            app.iniProperties.setProperty("EncrypedPassword",verifier);
                            app.iniProperties.setProperty("PasswordCreated",UiUtils.currentDateTime());
                            app.saveIni();
                            ok=true;
                        }
                    }
                    finally
                    {
                        activity.runOnUiThread(new NestedOperationCompleteRunnable(ReencryptTask.this,ok));
                    }
                }
            }).start();
    }

    public final App app;
    public final Activity activity;
    public final Context context;
    public final UiUtils.InputCallback callback;
}
