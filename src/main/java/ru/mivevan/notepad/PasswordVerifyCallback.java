package ru.mivevan.notepad;

import android.app.Activity;

public final class PasswordVerifyCallback implements UiUtils.InputCallback
{
    public PasswordVerifyCallback(App app,Activity activity,UiUtils.InputCallback callback)
    {
        App=app;Activity=activity;Callback=callback;
    }
    
    @Override public final void onResult(final String s)
    {
        if (FileCrypto.checkPassword(s,App.encryptedPassword))
            {
                UiUtils.showProgressDialog(Activity);
                
                new Thread(new Runnable()
                    {
                        @Override public void run()
                        {
                            boolean ok=false;
                            try
                                {
                                    if (FileCrypto.decryptAll(Activity,App.dbFolder,null))
                                        {
                                            if (!FileCrypto.decryptAll(Activity,App.trashFolder,null))
                                                FileCrypto.deleteDecrypted(App.trashFolder);
                                            ok=true;
                                            App.encryptedPassword="";
                                            FileCrypto.clearKeys();
                                            App.iniProperties.setProperty("EncrypedPassword",App.encryptedPassword);
                                            App.iniProperties.setProperty("PasswordCreated",UiUtils.currentDateTime());
                                            App.saveIni();
                                        }
                                }
                                finally
                                {
                                    Activity.runOnUiThread(new OperationCompleteRunnable(PasswordVerifyCallback.this,ok));
                                }
                        }
                    }).start();
            }
            else UiUtils.showMessage(Activity,R.string.invalid_password);
    }
    
    public final App App;
    public final Activity Activity;
    public final UiUtils.InputCallback Callback;
}
