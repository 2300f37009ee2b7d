package ru.mivevan.notepad;

import android.content.Context;

public final class NewPasswordConfirmCallback implements UiUtils.InputCallback
{
    public NewPasswordConfirmCallback(Context context,App app,UiUtils.InputCallback callback)
    {
        Context=context;
        App=app;
        Callback=callback;
    }
    
    @Override public final void onResult(final String password)
    {
        UiUtils.showPasswordDialog(Context,R.string.enter_newPassword
        ,R.string.create_key_message2,new UiUtils.InputCallback()
        {@Override public final void onResult(String s)
            {if (password.equals(s))
                    {
                        String verifier;
                        try
                        {
                            FileCrypto.clearKeys();
                            FileCrypto.derivateKey(password);
                            verifier=FileCrypto.createVerifier(password);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // nothing is saved and no key is kept: the password is not set
                            FileCrypto.clearKeys();
                            UiUtils.showMessage(Context,R.string.operation_failed);
                            return;
                        }
                        App.encryptedPassword=verifier;
                        App.iniProperties.setProperty("EncrypedPassword",App.encryptedPassword);
                        App.iniProperties.setProperty("PasswordCreated",UiUtils.currentDateTime());
                        App.saveIni();
                        App.markBackupNeeded(Context);
                        if (Callback!=null)
                        {
                            Callback.onResult(password);
                        }
                    }
                    else {UiUtils.showMessage(Context,R.string.invalid_password);}
            }});
    }
    
    public final Context Context;
    public final UiUtils.InputCallback Callback;
    public final App App;
}
